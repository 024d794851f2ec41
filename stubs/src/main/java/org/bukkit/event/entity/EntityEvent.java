package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

/** Stand-in for Paper's EntityEvent: an event about one entity. The stand-in lets every one be cancelled. */
public abstract class EntityEvent extends CancellableEvent {
    private final Entity entity;

    protected EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
