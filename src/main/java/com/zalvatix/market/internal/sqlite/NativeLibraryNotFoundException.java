/*
 * Checked exception that carries only a message, with no cause.
 */
package com.zalvatix.market.internal.sqlite;

public class NativeLibraryNotFoundException extends Exception {
    public NativeLibraryNotFoundException(final String message) {
        super(message);
    }
}
