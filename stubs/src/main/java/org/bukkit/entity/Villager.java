package org.bukkit.entity;

import org.bukkit.Location;

import java.util.UUID;

/** Stand-in for Paper's Villager. */
public class Villager extends LivingEntity {
    public Villager(UUID uniqueId, Location location) {
        super(uniqueId, location);
    }
}
