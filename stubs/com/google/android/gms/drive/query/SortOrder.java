// Stand-in for Drive's SortOrder; Builder a_2: a(field) = addSortAscending, a() = build.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.i;

import java.util.Comparator;

public class SortOrder {
    final Comparator<i> order;

    SortOrder(Comparator<i> order) {
        this.order = order;
    }

    public static class a_2 {
        private Comparator<i> order;

        public a_2 a(c field) {
            order = order == null ? field.order : order.thenComparing(field.order);
            return this;
        }

        public SortOrder a() {
            return new SortOrder(order);
        }
    }
}
