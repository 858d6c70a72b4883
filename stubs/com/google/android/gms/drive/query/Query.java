// Stand-in for Drive's Query and its Builder (all filters must hold).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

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
    public List<Metadata> apply(List<Metadata> files) {
        List<Metadata> out = new ArrayList<>();
        next:
        for (Metadata m : files) {
            for (Filter f : filters) {
                if (!f.matches(m)) continue next;
            }
            out.add(m);
        }
        if (sortOrder != null && sortOrder.order != null) out.sort(sortOrder.order);
        return out;
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();
        private SortOrder sortOrder;

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(new ArrayList<>(filters), sortOrder);
        }
    }
}
