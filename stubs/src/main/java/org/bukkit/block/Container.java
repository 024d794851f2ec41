package org.bukkit.block;

/** Stand-in for Paper's Container: a block entity holding an inventory. */
public class Container extends TileState {
}
