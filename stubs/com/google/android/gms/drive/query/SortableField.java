// Stand-in for Drive's SortableField: MODIFIED_DATE and TITLE.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.Comparator;

public final class SortableField {
    public static final SortableField MODIFIED_DATE = new SortableField(true);
    public static final SortableField TITLE = new SortableField(false);
    final Comparator<Metadata> order;

    private SortableField(boolean byModified) {
        order = byModified
                ? Comparator.comparingLong((Metadata m) -> m.getModifiedDate().getTime())
                : Comparator.comparing((Metadata m) -> m.getTitle(), Comparator.nullsFirst(Comparator.<String>naturalOrder()));
    }
}
