package org.bukkit.entity;

import io.papermc.paper.math.BlockPosition;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Statistic;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Paper's Player. Messages are kept and handed to the server's output; client-only
 * effects (block changes, sounds) have no client to reach, and the sign editor's position is kept
 * for the console's sign answer.
 */
public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private final String name;
    private boolean online;
    private boolean op;
    private boolean playedBefore;
    private final List<Component> messages = new ArrayList<>();
    private final Map<String, Integer> statistics = new HashMap<>();
    private BlockPosition openSign;

    public Player(UUID uniqueId, String name, Location location) {
        super(uniqueId, location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        if (this.online && !online) playedBefore = true;
        this.online = online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Operators get every permission here; Paper honours attachments and operator-excluding
        // defaults.
        return op || Bukkit.getServer().defaultPermission(permission);
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        Bukkit.getServer().output(name + ": " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Everything this player was sent, oldest first. */
    public List<Component> messages() {
        return List.copyOf(messages);
    }

    @Override
    public int getStatistic(Statistic statistic, Material material) {
        // Only MINE_BLOCK is checked; Paper also rejects untyped statistics and item statistics
        // given non-items.
        if (statistic == Statistic.MINE_BLOCK && !material.isBlock()) {
            throw new IllegalArgumentException("MINE_BLOCK needs a block");
        }
        return statistics.getOrDefault(statistic + ":" + material, 0);
    }

    public void setStatistic(Statistic statistic, Material material, int value) {
        statistics.put(statistic + ":" + material, value);
    }

    /**
     * This and the next three do nothing; Paper sends each to the client.
     */
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
    }

    public void sendBlockChange(Location location, BlockData data) {
    }

    public void sendSignChange(Location location, List<Component> lines) {
    }

    public void sendBlockUpdate(Location location, TileState state) {
    }

    public void openVirtualSign(BlockPosition position, Side side) {
        // The side is ignored and nothing opens; Paper shows the player a sign editor.
        openSign = position;
    }

    /** The position of the sign editor last opened for this player, or null. */
    public BlockPosition openSign() {
        return openSign;
    }
}
