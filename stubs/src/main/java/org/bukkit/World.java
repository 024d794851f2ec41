package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.ItemStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/** Stand-in for Paper's World: flat stone below y 64, air above, and the entities in it. */
public final class World {
    private final String name;
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    public Material typeAt(int x, int y, int z) {
        return y < 64 ? Material.STONE : Material.AIR;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** Creates the entity, runs the initializer, then adds it to the world. Only villagers can be spawned. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> initializer) {
        // Bukkit spawns any spawnable entity class; this stub throws IllegalArgumentException for
        // every type but Villager.
        if (type != Villager.class) throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        T entity = type.cast(new Villager(UUID.randomUUID(), location));
        initializer.accept(entity);
        entities.add(entity);
        return entity;
    }

    public Item dropItem(Location location, ItemStack item) {
        Item dropped = new Item(UUID.randomUUID(), location, item.clone());
        entities.add(dropped);
        return dropped;
    }

    public <T> Collection<T> getEntitiesByClass(Class<T> type) {
        return entities.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }
}
