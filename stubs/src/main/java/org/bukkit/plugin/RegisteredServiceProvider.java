package org.bukkit.plugin;

/** Stand-in for Paper's RegisteredServiceProvider. */
public record RegisteredServiceProvider<T>(Class<T> getService, T getProvider, Plugin getPlugin,
                                           ServicePriority getPriority) {
}
