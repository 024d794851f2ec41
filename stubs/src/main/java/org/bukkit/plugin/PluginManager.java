package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Stand-in for Paper's PluginManager: keeps the loaded plug-ins and calls the @EventHandler methods
 * of registered listeners whose parameter accepts the event, by priority, honouring ignoreCancelled.
 */
public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public synchronized List<Plugin> getPlugins() {
        return List.copyOf(plugins.values());
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin java) java.setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin java && java.isEnabled()) {
            java.setEnabled(false);
            plugin.getServer().getScheduler().cancelTasks(plugin);
            plugin.getServer().getServicesManager().unregisterAll(plugin);
            synchronized (this) {
                handlers.removeIf(handler -> handler.plugin() == plugin);
            }
        }
    }

    /**
     * Unlike Paper, this takes a plug-in that is not enabled and finds only public handler
     * methods, which getMethods gives; Paper also finds private ones.
     */
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, settings));
        }
    }

    /**
     * There is no thread check here, where Paper throws when an async event is fired on the main
     * thread or a synchronous one off it.
     */
    public void callEvent(Event event) {
        List<Handler> matching;
        synchronized (this) {
            matching = handlers.stream()
                    .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                    .sorted(Comparator.comparing(handler -> handler.settings().priority()))
                    .toList();
        }
        for (Handler handler : matching) {
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable
                    && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException failure) {
                handler.plugin().getLogger().log(Level.SEVERE,
                        "Could not pass " + event.getEventName() + " to " + handler.plugin().getName(),
                        failure.getCause());
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }
}
