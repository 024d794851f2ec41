package org.bukkit.block.data;

import org.bukkit.Material;

/** Stand-in for Paper's BlockData: only the block's material. */
public record BlockData(Material getMaterial) {
}
