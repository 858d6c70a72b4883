// Stand-in for Drive's Query; Builder a_2: a(SortOrder) = setSortOrder, a(Filter) = addFilter
// (all filters must hold), a() = build.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.i;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final List<Filter> filters;
    private final SortOrder sortOrder;

    Query(List<Filter> filters, SortOrder sortOrder) {
        this.filters = filters;
        this.sortOrder = sortOrder;
    }

    /** The files that pass every filter, in the sort order. */
    public List<i> apply(List<i> files) {
        List<i> out = new ArrayList<>();
        next:
        for (i m : files) {
            for (Filter f : filters) {
                if (!f.matches(m)) continue next;
            }
            out.add(m);
        }
        if (sortOrder != null && sortOrder.order != null) out.sort(sortOrder.order);
        return out;
    }

    public static class a_2 {
        private final List<Filter> filters = new ArrayList<>();
        private SortOrder sortOrder;

        public a_2 a(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public a_2 a(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query a() {
            return new Query(new ArrayList<>(filters), sortOrder);
        }
    }
}
