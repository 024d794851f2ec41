package com.zalvatix.market.domain;

/**
 * The five kinds of operation an ExternalOperation records.
 */
public enum OperationType {
    FUND_BUY,
    ESCROW_SELL,
    CANCEL_ORDER,
    CLAIM_CREDIT,
    CLAIM_DELIVERY
}
