/*
 * Checked exception that carries only a message, with no cause.
 */
package com.zalvatix.market.internal.sqlite;

public class FileException extends Exception {
    public FileException(final String message) {
        super(message);
    }
}
