package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for Paper's PlayerQuitEvent. */
public class PlayerQuitEvent extends PlayerEvent {
    /**
     * Cancellable here, unlike Paper's.
     */
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
