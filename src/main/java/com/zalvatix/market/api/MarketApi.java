/*
 * Declares the query surface for products, orders, trade history and credit balances. Lookups by
 * key or id return an Optional, while per-player listings take a page number and page size and
 * return a Page.
 */
package com.zalvatix.market.api;

import com.zalvatix.market.domain.Order;
import com.zalvatix.market.domain.Page;
import com.zalvatix.market.domain.ProductDefinition;
import com.zalvatix.market.domain.ProductSummary;
import com.zalvatix.market.domain.Trade;

import java.util.Optional;
import java.util.UUID;

public interface MarketApi {
    Optional<ProductDefinition> product(String productKey);

    Optional<ProductSummary> productSummary(String productKey);

    Optional<Order> order(UUID orderId);

    Page<Order> orders(UUID playerId, int page, int pageSize);

    Page<Trade> tradeHistory(UUID playerId, int page, int pageSize);

    long creditBalance(UUID playerId);
}
