package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** Stand-in for Paper's Block: a position in a world and the material the world holds there. */
public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.typeAt(x, y, z);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return new Block(world, x + dx, y + dy, z + dz);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public BlockData getBlockData() {
        return new BlockData(getType());
    }

    public BlockState getState(boolean useSnapshot) {
        return switch (getType()) {
            case CHEST, TRAPPED_CHEST, BARREL, HOPPER, SHULKER_BOX -> new Container();
            // An oak sign gives a plain TileState here, not the Sign state Bukkit returns.
            case OAK_SIGN -> new TileState();
            default -> new BlockState();
        };
    }
}
