/*
 * Answers market queries by forwarding each call unchanged to a single MarketplaceService, so
 * paging rules, what an unknown key or id returns, and every result come from that service. The
 * class keeps no state of its own beyond that one reference, and adds no caching, filtering or
 * conversion.
 */
package com.zalvatix.market.api;

import com.zalvatix.market.domain.Order;
import com.zalvatix.market.domain.Page;
import com.zalvatix.market.domain.ProductDefinition;
import com.zalvatix.market.domain.ProductSummary;
import com.zalvatix.market.domain.Trade;
import com.zalvatix.market.storage.MarketplaceService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class DefaultMarketApi implements MarketApi {
    private final MarketplaceService market;

    public DefaultMarketApi(MarketplaceService market) {
        // Fails at construction, rather than on the first query, when no service is given.
        this.market = Objects.requireNonNull(market, "market");
    }

    @Override
    public Optional<ProductDefinition> product(String productKey) {
        return market.product(productKey);
    }

    @Override
    public Optional<ProductSummary> productSummary(String productKey) {
        return market.productSummary(productKey);
    }

    @Override
    public Optional<Order> order(UUID orderId) {
        return market.order(orderId);
    }

    @Override
    public Page<Order> orders(UUID playerId, int page, int pageSize) {
        return market.playerOrders(playerId, page, pageSize);
    }

    @Override
    public Page<Trade> tradeHistory(UUID playerId, int page, int pageSize) {
        return market.playerTradeHistory(playerId, page, pageSize);
    }

    @Override
    public long creditBalance(UUID playerId) {
        return market.creditBalance(playerId);
    }
}
