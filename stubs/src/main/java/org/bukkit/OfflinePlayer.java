package org.bukkit;

import java.util.UUID;

/** Stand-in for Paper's OfflinePlayer: a player known to the server, online or not. */
public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean hasPlayedBefore();

    boolean isOnline();

    int getStatistic(Statistic statistic, Material material);
}
