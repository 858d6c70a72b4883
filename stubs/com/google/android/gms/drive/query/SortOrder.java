// Stand-in for Drive's SortOrder and its Builder.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.Comparator;

public class SortOrder {
    final Comparator<Metadata> order;

    SortOrder(Comparator<Metadata> order) {
        this.order = order;
    }

    public static class Builder {
        private Comparator<Metadata> order;

        public Builder addSortAscending(SortableField field) {
            order = order == null ? field.order : order.thenComparing(field.order);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(order);
        }
    }
}
