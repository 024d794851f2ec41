package com.zalvatix.market.storage;

/** Unchecked failure of a marketplace storage operation. */
public class MarketException extends RuntimeException {
    public MarketException(String message) {
        super(message);
    }

    public MarketException(String message, Throwable cause) {
        super(message, cause);
    }
}
