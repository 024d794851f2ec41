package com.zalvatix.market;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Console;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: the stand-in server's console with the plug-in enabled from plugin.yml, its output captured. */
final class MarketServer implements AutoCloseable {
    final Path folder;
    final Console console;
    private final List<String> output = new CopyOnWriteArrayList<>();

    /** Edits are pairs of config.yml text and its replacement, applied to the shipped config. */
    MarketServer(Path folder, String... edits) {
        this.folder = folder;
        writeConfig(folder, edits);
        console = new Console(folder.toFile());
        console.server().setOutput(output::add);
    }

    static void writeConfig(Path folder, String... edits) {
        try (InputStream shipped = MarketServer.class.getClassLoader().getResourceAsStream("config.yml")) {
            String config = new String(shipped.readAllBytes(), StandardCharsets.UTF_8);
            for (int i = 0; i < edits.length; i += 2) {
                if (!config.contains(edits[i])) throw new IllegalArgumentException("config has no " + edits[i]);
                config = config.replace(edits[i], edits[i + 1]);
            }
            Files.createDirectories(folder.resolve("Market"));
            Files.writeString(folder.resolve("Market/config.yml"), config);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** Runs console lines and returns what they printed. */
    List<String> run(String... lines) {
        int from = output.size();
        for (String line : lines) console.run(line);
        return new ArrayList<>(output.subList(from, output.size()));
    }

    /** Runs the lines and returns their output as one text. */
    String text(String... lines) {
        return String.join("\n", run(lines));
    }

    Player player(String name) {
        return console.server().getPlayerExact(name);
    }

    JavaPlugin loaded() {
        return (JavaPlugin) console.server().getPluginManager().getPlugin("Market");
    }

    /** How many items of the material the player holds in the inventory's storage slots. */
    int count(String name, Material material) {
        int total = 0;
        for (ItemStack item : player(name).getInventory().getStorageContents()) {
            if (item != null && item.getType() == material) total += item.getAmount();
        }
        return total;
    }

    /** Two players with money; the seller has 10 diamonds on a resting sell offer of 5 at 10.00. */
    void sellerAndBuyer() {
        run("join alice", "join bob", "money alice 1000", "money bob 1000",
                "alice give DIAMOND 10", "alice /sell diamond 5 10", "alice click 30");
    }

    @Override
    public void close() {
        console.stop();
    }
}
