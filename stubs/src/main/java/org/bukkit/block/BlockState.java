package org.bukkit.block;

/** Stand-in for Paper's BlockState. */
public class BlockState {
}
