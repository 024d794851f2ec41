package com.zalvatix.market.storage;

/** SQLite's PRAGMA synchronous values; MarketDatabase sends the constant name verbatim. */
public enum SQLiteSynchronousMode {
    OFF,
    NORMAL,
    FULL,
    EXTRA
}
