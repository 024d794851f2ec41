package com.zalvatix.market.internal.sqlite.util;

import java.util.function.Supplier;

/**
 Generic logger interface for the embedded SQLite driver's debug and error messages.
 */
public interface Logger {
    /**
     * Messages are Suppliers, so the text is only built if an implementation asks for it.
     */
    void trace(final Supplier<String> message);

    void info(final Supplier<String> message);

    void warn(final Supplier<String> message);

    void error(final Supplier<String> message, Throwable error);
}
