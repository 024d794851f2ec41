package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;
import org.bukkit.block.Container;

/** Stand-in for Paper's BlockStateMeta: the meta of a container block item, whose state is a Container. */
public class BlockStateMeta extends ItemMeta {
    public BlockState getBlockState() {
        return new Container();
    }

    @Override
    public BlockStateMeta clone() {
        return (BlockStateMeta) super.clone();
    }
}
