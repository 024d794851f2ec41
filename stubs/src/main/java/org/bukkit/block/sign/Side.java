package org.bukkit.block.sign;

/** Stand-in for Paper's sign Side. */
public enum Side {
    FRONT,
    BACK
}
