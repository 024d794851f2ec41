package org.bukkit.event.entity;

import org.bukkit.entity.Player;

/** Stand-in for Paper's PlayerDeathEvent. */
public class PlayerDeathEvent extends EntityEvent {
    public PlayerDeathEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }

    public Player getPlayer() {
        return getEntity();
    }
}
