package org.bukkit;

/** Stand-in for Paper's SoundCategory: the constants this plug-in uses. */
public enum SoundCategory {
    MASTER
}
