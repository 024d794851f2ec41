package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for Paper's PlayerJoinEvent. */
public class PlayerJoinEvent extends PlayerEvent {
    /**
     * Cancellable here, unlike Paper's.
     */
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
