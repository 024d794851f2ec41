package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Stand-in for Paper's EntityPortalEvent. */
public class EntityPortalEvent extends EntityEvent {
    public EntityPortalEvent(Entity entity) {
        super(entity);
    }
}
