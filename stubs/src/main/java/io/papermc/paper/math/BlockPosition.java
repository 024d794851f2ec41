package io.papermc.paper.math;

import org.bukkit.Location;
import org.bukkit.World;

/** Stand-in for Paper's BlockPosition: whole-block coordinates, compared by value. */
public record BlockPosition(int blockX, int blockY, int blockZ) {
    public Location toLocation(World world) {
        return new Location(world, blockX, blockY, blockZ);
    }
}
