package com.zalvatix.market.domain;

import java.util.List;

/**
 * One page of results together with the total item count across all pages.
 */
public record Page<T>(List<T> items, int page, int pageSize, long totalItems) {
    public Page {
        items = List.copyOf(items);
        if (page < 0 || pageSize < 1 || totalItems < 0) throw new IllegalArgumentException("invalid page");
    }

    public int totalPages() {
        // Rounds up, so 25 items at a page size of 10 gives 3 pages, and 0 items gives 0; pageSize
        // is at least 1, so there is no division by zero.
        return (int) Math.ceil((double) totalItems / pageSize);
    }
}
