package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Stand-in for the Paper server, in memory: one flat world, players who join and quit, a main thread
 * that ticks the scheduler, plug-ins loaded from plugin.yml on the class path, and their commands.
 * The thread that creates it is the main thread.
 */
public final class Server {
    private final Logger logger = Logger.getLogger("Server");
    private final Thread mainThread = Thread.currentThread();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final AsyncScheduler asyncScheduler = new AsyncScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final UnsafeValues unsafe = new UnsafeValues();
    private final World world = new World("world");
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private Consumer<String> output = System.out::println;

    public Server() {
        Bukkit.setServer(this);
    }

    public void setOutput(Consumer<String> output) {
        this.output = Objects.requireNonNull(output);
    }

    /** Prints a line of what the server shows: messages players receive, command feedback. */
    public void output(String line) {
        output.accept(line);
    }

    public Logger getLogger() {
        return logger;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public UnsafeValues getUnsafe() {
        return unsafe;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    public World getWorld() {
        return world;
    }

    public Player getPlayer(UUID id) {
        Player player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayerExact(String name) {
        // Unlike Bukkit, which finds only online players, this can also return a player who has
        // quit, since quit players stay in the map.
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst()
                .orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(OfflinePlayer[]::new);
    }

    /** Never null: a player the server has not seen is an offline player who never played. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player known = players.get(id);
        return known != null ? known : new Player(id, null, world.getSpawnLocation());
    }

    public Entity getEntity(UUID id) {
        return world.getEntities().stream().filter(entity -> entity.getUniqueId().equals(id)).findFirst()
                .orElse(null);
    }

    public int broadcast(Component message) {
        // Every online player gets the message here; Bukkit sends it only to holders of the
        // bukkit.broadcast.user permission and to the console.
        Collection<Player> online = getOnlinePlayers();
        online.forEach(player -> player.sendMessage(message));
        return online.size();
    }

    public BlockData createBlockData(Material material) {
        return new BlockData(material);
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Bad inventory size " + size);
        return new Inventory(holder, size, title);
    }

    /** True when the plug-ins' plugin.yml gives this permission to players who are not operators. */
    public boolean defaultPermission(String permission) {
        String value = permissionDefaults.get(permission);
        // Only the exact words "true" and "not op" count as granted here, while Bukkit also reads
        // spellings such as "notop" and "!op" as not-op.
        return "true".equals(value) || "not op".equals(value);
    }

    /** Joins a player by name (offline-mode id) and fires PlayerJoinEvent. */
    public Player join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = players.computeIfAbsent(id, ignored -> new Player(id, name, world.getSpawnLocation()));
        if (player.isOnline()) return player;
        player.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        if (!player.isOnline()) return;
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.setOnline(false);
    }

    /**
     * Creates the main class named in plugin.yml on the class path, registers its commands and
     * permission defaults, and enables it with a data folder under pluginsFolder.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File pluginsFolder) {
        Map<String, Object> description;
        try (Reader reader = new InputStreamReader(Objects.requireNonNull(
                Server.class.getClassLoader().getResourceAsStream("plugin.yml"), "plugin.yml"),
                StandardCharsets.UTF_8)) {
            description = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")))
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot create " + description.get("main"), failure);
        }
        Map<String, PluginCommand> own = new HashMap<>();
        Map<String, Object> commandSection = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        commandSection.forEach((command, value) -> {
            Map<String, Object> settings = value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
            List<String> aliases = settings.get("aliases") instanceof List<?> list
                    ? list.stream().map(String::valueOf).toList() : List.of();
            Object permission = settings.get("permission");
            PluginCommand registered = new PluginCommand(command,
                    String.valueOf(settings.getOrDefault("usage", "")),
                    permission == null ? null : permission.toString(), plugin);
            own.put(command, registered);
            commands.put(command.toLowerCase(Locale.ROOT), registered);
            aliases.forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), registered));
        });
        Map<String, Object> permissions = (Map<String, Object>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((permission, value) -> permissionDefaults.put(permission,
                String.valueOf(value instanceof Map<?, ?> map && map.get("default") != null ? map.get("default") : "op")
                        .toLowerCase(Locale.ROOT)));
        plugin.init(this, name, new File(pluginsFolder, name), own);
        pluginManager.addPlugin(plugin);
        plugin.onLoad();
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Runs a command line such as "/market inbox" as the player; false when no such command exists. */
    public boolean dispatchCommand(Player sender, String line) {
        String[] words = line.strip().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command."));
            return true;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        boolean handled = command.getExecutor() != null && command.getExecutor().onCommand(sender, command, words[0], args);
        if (!handled && !command.getUsage().isEmpty()) {
            sender.sendMessage(Component.text(command.getUsage().replace("<command>", words[0])));
        }
        return true;
    }

    public void tick() {
        scheduler.tick(logger);
    }

    /**
     * Ticks until no task is due and no background work is running, so that work started by the
     * last action, and the main-thread tasks it queues, has finished. Bounded at 30 seconds.
     */
    public void settle() {
        long deadline = System.nanoTime() + 30_000_000_000L;
        int quiet = 0;
        while (quiet < 4 && System.nanoTime() < deadline) {
            tick();
            if (scheduler.hasDueTask() || asyncScheduler.isBusy()) {
                quiet = 0;
            } else {
                quiet++;
                sleep(40);
            }
        }
    }

    /** Lets time pass at twenty ticks a second. */
    public void advance(double seconds) {
        long ticks = Math.round(seconds * 20);
        for (long tick = 0; tick < ticks; tick++) {
            tick();
            sleep(50);
        }
        settle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Disables every plug-in, newest first. */
    public void shutdown() {
        List<Plugin> loaded = new ArrayList<>(pluginManager.getPlugins());
        java.util.Collections.reverse(loaded);
        loaded.forEach(pluginManager::disablePlugin);
    }
}
