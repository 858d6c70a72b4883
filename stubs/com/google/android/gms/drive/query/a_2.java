// Stand-in for Drive's Filters: a(field, value) = eq, a(filter) = not.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.i;

public final class a_2 {
    private a_2() {
    }

    public static Filter a(final b_2 field, final String value) {
        return new Filter() {
            @Override
            public boolean matches(i metadata) {
                return value != null && value.equals(field.of(metadata));
            }
        };
    }

    public static Filter a(final Filter filter) {
        return new Filter() {
            @Override
            public boolean matches(i metadata) {
                return !filter.matches(metadata);
            }
        };
    }
}
