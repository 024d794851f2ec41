package org.bukkit;

/** Stand-in for Paper's UnsafeValues: the item data version of this stand-in server. */
public final class UnsafeValues {
    public int getDataVersion() {
        return 4189;
    }
}
