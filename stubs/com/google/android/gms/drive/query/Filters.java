// Stand-in for Drive's Filters: eq and not.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Filters {
    private Filters() {
    }

    public static Filter eq(final SearchableField field, final String value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return value != null && value.equals(field.of(metadata));
            }
        };
    }

    public static Filter not(final Filter filter) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return !filter.matches(metadata);
            }
        };
    }
}
