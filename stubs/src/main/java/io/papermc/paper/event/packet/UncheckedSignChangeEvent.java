/*
 * Carries the editing player, the block position and an unmodifiable copy of the sign lines.
 */
package io.papermc.paper.event.packet;

import io.papermc.paper.math.BlockPosition;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

import java.util.List;

/** Stand-in for Paper's UncheckedSignChangeEvent: the lines a client sent back from a sign editor. */
public class UncheckedSignChangeEvent extends CancellableEvent {
    private final Player player;
    private final BlockPosition position;
    private final List<Component> lines;

    public UncheckedSignChangeEvent(Player player, BlockPosition position, List<Component> lines) {
        this.player = player;
        this.position = position;
        this.lines = List.copyOf(lines);
    }

    public Player getPlayer() {
        return player;
    }

    public BlockPosition getEditedBlockPosition() {
        return position;
    }

    public List<Component> lines() {
        return lines;
    }
}
