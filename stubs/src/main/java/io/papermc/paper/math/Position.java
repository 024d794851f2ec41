/*
 * Floors locations to block coordinates.
 */
package io.papermc.paper.math;

import org.bukkit.Location;

/** Stand-in for Paper's Position factory. */
public final class Position {
    private Position() {
    }

    public static BlockPosition block(Location location) {
        return new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
