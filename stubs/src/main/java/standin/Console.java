package standin;

import io.papermc.paper.event.packet.UncheckedSignChangeEvent;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.ServicePriority;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The stand-in server's console: loads the plug-in named by plugin.yml on the class path and reads
 * one action a line from standard input, acting as the players. After each line the server ticks
 * until the work that line started has finished. Everything a player is sent is printed with the
 * player's name in front.
 */
public final class Console {
    private final Server server = new Server();
    private final MemoryEconomy economy = new MemoryEconomy();

    public Console(File pluginsFolder) {
        server.getServicesManager().register(Economy.class, economy, null, ServicePriority.Normal);
        server.loadPlugin(pluginsFolder);
        server.settle();
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File(args.length > 0 ? args[0] : "server-data"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (!console.run(line.strip())) break;
        }
        console.stop();
    }

    public Server server() {
        return server;
    }

    public MemoryEconomy economy() {
        return economy;
    }

    public void stop() {
        server.getOnlinePlayers().forEach(server::quit);
        server.shutdown();
    }

    /** Runs one console line; false after stop. */
    public boolean run(String line) {
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "stop" -> {
                    return false;
                }
                case "join" -> server.join(words[1]);
                case "op" -> player(words[1]).setOp(true);
                case "quit" -> server.quit(player(words[1]));
                case "money" -> economy.setBalance(player(words[1]).getUniqueId(), Double.parseDouble(words[2]));
                case "wait" -> server.advance(Double.parseDouble(words[1]));
                case "entities" -> server.getWorld().getEntities().forEach(entity -> server.output(describe(entity)));
                default -> act(player(words[0]), words, line);
            }
        } catch (RuntimeException failure) {
            server.output("! " + line + ": " + failure);
        }
        server.settle();
        return true;
    }

    private void act(Player player, String[] words, String line) {
        String rest = line.substring(words[0].length()).strip();
        if (rest.startsWith("/")) {
            server.dispatchCommand(player, rest);
            return;
        }
        switch (words[1]) {
            case "balance" -> server.output(player.getName() + " has " + economy.format(economy.getBalance(player)));
            case "give" -> give(player, item(words));
            case "hold" -> player.getInventory().setItemInMainHand(item(words));
            case "inventory" -> show(player.getName() + "'s inventory", player.getInventory());
            case "show" -> {
                Inventory top = player.getOpenInventory().getTopInventory();
                if (top.title() == null) server.output(player.getName() + " has no menu open");
                else show(player.getName() + " sees " + plain(top.title()), top);
            }
            case "click" -> click(player, Integer.parseInt(words[2]), words.length > 3 ? words[3] : "left");
            case "close" -> player.closeInventory();
            case "chat" -> chat(player, rest.substring("chat".length()).strip());
            case "sign" -> sign(player, rest.substring("sign".length()).strip());
            case "die" -> {
                // Nothing follows the event here, where a real server then drops the event's drop
                // list and broadcasts its death message.
                server.getPluginManager().callEvent(new PlayerDeathEvent(player));
                player.closeInventory();
            }
            case "interact" -> {
                Entity entity = server.getEntity(UUID.fromString(words[2]));
                if (entity == null) throw new IllegalArgumentException("no entity " + words[2]);
                server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND));
            }
            default -> throw new IllegalArgumentException("unknown action " + words[1]);
        }
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null || !player.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** MATERIAL [AMOUNT] [ENCHANTMENT=LEVEL,...] from words[2] on. */
    private static ItemStack item(String[] words) {
        Material material = Material.matchMaterial(words[2]);
        if (material == null || material.isAir()) throw new IllegalArgumentException("unknown material " + words[2]);
        ItemStack item = new ItemStack(material, words.length > 3 ? Integer.parseInt(words[3]) : 1);
        if (words.length > 4) {
            ItemMeta meta = item.getItemMeta();
            for (String entry : words[4].split(",")) {
                String[] parts = entry.split("=");
                Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.fromString(parts[0]));
                if (enchantment == null) throw new IllegalArgumentException("unknown enchantment " + parts[0]);
                int level = Integer.parseInt(parts[1]);
                if (meta instanceof EnchantmentStorageMeta storage) storage.addStoredEnchant(enchantment, level, true);
                else meta.addEnchant(enchantment, level, true);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /** The player picks the item up from the ground, as when it is dropped at their feet. */
    private void give(Player player, ItemStack item) {
        Item dropped = new Item(UUID.randomUUID(), player.getLocation(), item);
        EntityPickupItemEvent pickup = new EntityPickupItemEvent(player, dropped);
        server.getPluginManager().callEvent(pickup);
        if (pickup.isCancelled()) return;
        Map<Integer, ItemStack> left = player.getInventory().addItem(item);
        left.values().forEach(stack -> player.getWorld().dropItem(player.getLocation(), stack));
    }

    private void click(Player player, int rawSlot, String kind) {
        ClickType click = switch (kind.toLowerCase(Locale.ROOT)) {
            case "right" -> ClickType.RIGHT;
            case "shift", "shift-left" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            case "middle" -> ClickType.MIDDLE;
            default -> ClickType.LEFT;
        };
        // Only the event is fired and no item moves afterwards, where a real server applies the
        // click unless a listener cancels it.
        server.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(), rawSlot, click));
    }

    private void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, text);
        fireAsync(event);
        // The original text goes to everyone, where Paper renders the event's message, as
        // listeners left it, to the event's viewers only.
        if (!event.isCancelled()) server.broadcast(Component.text("<" + player.getName() + "> " + text));
    }

    private void sign(Player player, String text) {
        if (player.openSign() == null) throw new IllegalArgumentException(player.getName() + " has no sign open");
        fireAsync(new UncheckedSignChangeEvent(player, player.openSign(),
                List.of(Component.text(text), Component.empty(), Component.empty(), Component.empty())));
    }

    /** Fires the event on a thread other than the main thread, as the network thread would. */
    private void fireAsync(Event event) {
        Thread thread = new Thread(() -> server.getPluginManager().callEvent(event), "stand-in-network");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void show(String heading, Inventory inventory) {
        server.output(heading + ":");
        inventory.filledSlots().forEach((slot, item) -> server.output("  [" + slot + "] " + describe(item)));
    }

    public static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.displayName() != null && !plain(meta.displayName()).isEmpty()) text.append(" '").append(plain(meta.displayName())).append("'");
        if (!item.getEnchantments().isEmpty()) text.append(" ").append(enchantments(item.getEnchantments()));
        if (meta instanceof EnchantmentStorageMeta storage && storage.hasStoredEnchants()) {
            text.append(" ").append(enchantments(storage.getStoredEnchants()));
        }
        if (meta != null && meta.lore() != null) {
            meta.lore().forEach(line -> text.append(" | ").append(plain(line)));
        }
        return text.toString();
    }

    private static String enchantments(Map<Enchantment, Integer> enchantments) {
        return enchantments.entrySet().stream().map(entry -> entry.getKey().getKey().getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }

    private static String describe(Entity entity) {
        String name = entity.customName() == null ? "" : " '" + plain(entity.customName()) + "'";
        String kind = entity instanceof Item item ? "item " + describe(item.getItemStack()) : entity.getClass().getSimpleName();
        return entity.getUniqueId() + " " + kind + name + " at " + entity.getLocation();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
