// Stand-in for Drive's SortableField: c = MODIFIED_DATE, e = TITLE.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.i;

import java.util.Comparator;

public final class c {
    public static final c c = new c(true);
    public static final c e = new c(false);
    final Comparator<i> order;

    private c(boolean byModified) {
        order = byModified
                ? Comparator.comparingLong((i m) -> m.c().getTime())
                : Comparator.comparing((i m) -> m.d(), Comparator.nullsFirst(Comparator.<String>naturalOrder()));
    }
}
