package org.bukkit.block;

/** Stand-in for Paper's TileState: the state of a block entity. */
public class TileState extends BlockState {
}
