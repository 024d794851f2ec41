package org.bukkit;

/** Stand-in for Paper's Statistic: the constants this plug-in uses. */
public enum Statistic {
    USE_ITEM, PICKUP, BREAK_ITEM, MINE_BLOCK
}
