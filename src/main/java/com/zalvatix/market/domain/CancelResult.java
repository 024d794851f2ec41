package com.zalvatix.market.domain;

/**
 * Groups the order from a cancel with the cash credit and the item-return delivery that came with
 * it.
 */
public record CancelResult(Order order, long cashCredit, Delivery itemReturn) {
}
