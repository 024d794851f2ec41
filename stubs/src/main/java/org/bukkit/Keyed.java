package org.bukkit;

/** Stand-in for Paper's Keyed: anything with a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
