/*
 * Keeps at most one pending text prompt per player, keyed by UUID, and answers it from the
 * player's next chat message or from a sign editor that exists only on the client. ask and askSign
 * first drop any earlier prompt, then store the new one, schedule its expiry and close the
 * inventory. The chat and sign handlers remove the prompt and pass its text to the consumer on the
 * main thread through the scheduler. Every removal after an event or timeout uses remove(id,
 * prompt), so a late task or event cannot discard a newer prompt. Quitting drops the prompt
 * without calling its consumer.
 */
package com.zalvatix.market.ui;

import io.papermc.paper.event.packet.UncheckedSignChangeEvent;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.math.BlockPosition;
import io.papermc.paper.math.Position;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.TileState;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/** Collects one GUI-initiated text input per player, via chat or a client-side sign editor. */
public final class ChatPromptManager implements Listener {
	/**
	 * Turns sign line components into plain strings before the numeric check.
	 */
	private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();

	private final Plugin plugin;
	/**
	 * Timeout in server ticks, at 20 ticks per second.
	 */
	private final long timeoutTicks;
	/**
	 * A concurrent map is needed because onChat runs on the asynchronous chat thread while the
	 * other methods run on the main thread.
	 */
	private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

	public ChatPromptManager(Plugin plugin) {
		// Default timeout of 60 seconds, which is 1200 ticks.
		this(plugin, 60L);
	}

	public ChatPromptManager(Plugin plugin, long timeoutSeconds) {
		this.plugin = plugin;
		// The upper bound keeps timeoutSeconds * 20 within a long. For example, 30 seconds becomes
		// 600 ticks.
		if (timeoutSeconds < 1L || timeoutSeconds > Long.MAX_VALUE / 20L)
			throw new IllegalArgumentException("prompt timeout must be positive");
		timeoutTicks = timeoutSeconds * 20L;
	}

	/**
	 * Closes the current GUI and waits for chat input. The prompt is discarded
	 * once the configured timeout expires.
	 */
	public void ask(Player player, Component message, Consumer<String> response) {
		// The replaced prompt's expiry task later finds a different object under this key and does
		// nothing.
		cancel(player.getUniqueId());
		var prompt = new ChatPrompt(response);
		prompts.put(player.getUniqueId(), prompt);
		scheduleExpiry(player.getUniqueId(), prompt);
		player.closeInventory();
		player.sendMessage(message);
		player.sendMessage(Component.text("Type 'cancel' to return to the market."));
	}

	/** Opens a temporary sign editor and responds with the first all-numeric line, or an empty string. */
	public void askSign(Player player, Component message, Consumer<String> response) {
		cancel(player.getUniqueId());
		// The temporary sign sits two blocks above the player's feet.
		var signLocation = player.getLocation().getBlock().getRelative(0, 2, 0).getLocation();
		// Stores block coordinates in the same form the sign event reports, so onSignChange can
		// compare positions with equals.
		var signPosition = Position.block(signLocation);
		var prompt = new SignPrompt(signPosition, response);
		prompts.put(player.getUniqueId(), prompt);
		scheduleExpiry(player.getUniqueId(), prompt);
		player.closeInventory();
		player.sendMessage(message);
		// Open the editor on the next tick, after the inventory has closed. The sign
		// exists only on the client.
		plugin.getServer().getScheduler().runTask(plugin, () -> {
			// The prompt may be cancelled, answered, timed out or replaced before this tick, or
			// the player may have left. In any of those cases no editor is opened.
			var currentPrompt = prompts.get(player.getUniqueId());
			if (!player.isOnline() || !(currentPrompt instanceof SignPrompt currentSign)
					|| !currentSign.position().equals(signPosition))
				return;
			// A fake block change shows the client an oak sign at that spot. Lines three and four
			// are prefilled, leaving the first two lines for input.
			player.sendBlockChange(signLocation, Bukkit.createBlockData(Material.OAK_SIGN));
			player.sendSignChange(signLocation, List.of(
					Component.empty(),
					Component.empty(),
					Component.text("^^^^^^^^^^^^^^^"),
					Component.text("Enter amount")));
			player.openVirtualSign(signPosition, Side.FRONT);
		});
	}

	public void cancel(UUID playerId) {
		// Removes without calling the consumer, so the caller gets no answer.
		prompts.remove(playerId);
	}

	public boolean hasPrompt(UUID playerId) {
		return prompts.containsKey(playerId);
	}

	private void scheduleExpiry(UUID playerId, Prompt prompt) {
		plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
			// This succeeds only while this exact prompt is still pending, so a prompt already
			// answered or replaced is left alone.
			if (!prompts.remove(playerId, prompt))
				return;
			var player = plugin.getServer().getPlayer(playerId);
			if (player == null || !player.isOnline())
				return;
			// Sign prompts also resend the real block so the fake sign disappears on timeout.
			if (prompt instanceof SignPrompt signPrompt)
				restoreBlock(player, signPrompt.position());
			player.sendMessage(Component.text("Market input timed out. Open the market to try again."));
		}, timeoutTicks);
	}

	/** Captures the next chat message for a pending chat prompt and cancels it. */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onChat(AsyncChatEvent event) {
		var prompt = prompts.get(event.getPlayer().getUniqueId());
		// The get and the conditional remove can race with another thread. If the remove fails,
		// the message goes through as normal chat.
		if (!(prompt instanceof ChatPrompt chatPrompt) || !prompts.remove(event.getPlayer().getUniqueId(), prompt))
			return;
		// Cancelling keeps the answer from being broadcast.
		event.setCancelled(true);
		var response = event.signedMessage().message().strip();
		// The consumer runs on the main thread, because this event fires off it.
		plugin.getServer().getScheduler().runTask(plugin, () -> chatPrompt.response().accept(response));
	}

	/** Captures the quantity from a temporary sign that was never placed in the world. */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onSignChange(UncheckedSignChangeEvent event) {
		var prompt = prompts.get(event.getPlayer().getUniqueId());
		// The position check stops an edit of some other sign from consuming the prompt.
		if (!(prompt instanceof SignPrompt signPrompt) || !signPrompt.position().equals(event.getEditedBlockPosition())
				|| !prompts.remove(event.getPlayer().getUniqueId(), prompt))
			return;
		event.setCancelled(true);
		// Takes the first line whose stripped plain text is only ASCII digits. For example, lines
		// "", " 64 ", "^^^", "Enter amount" give "64". "1,000" or "-5" never match, and with no
		// digit line the answer is "".
		var response = event.lines().stream()
				.map(PLAIN_TEXT::serialize)
				.map(String::strip)
				.filter(line -> line.matches("[0-9]+"))
				.findFirst()
				.orElse("");
		// The real block is restored before the consumer runs.
		plugin.getServer().getScheduler().runTask(plugin, () -> {
			restoreBlock(event.getPlayer(), signPrompt.position());
			signPrompt.response().accept(response);
		});
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		prompts.remove(event.getPlayer().getUniqueId());
	}

	/**
	 * Resends the server's actual block data at that position, and its tile state when the real
	 * block has one, so the client replaces the fake sign.
	 */
	private static void restoreBlock(Player player, BlockPosition position) {
		var location = position.toLocation(player.getWorld());
		player.sendBlockChange(location, location.getBlock().getBlockData());
		if (location.getBlock().getState(false) instanceof TileState tileState)
			player.sendBlockUpdate(location, tileState);
	}

	/**
	 * Sealed, so ChatPrompt and SignPrompt are the only prompt kinds the instanceof checks must
	 * handle.
	 */
	private sealed interface Prompt {
	}

	private record ChatPrompt(Consumer<String> response) implements Prompt {
	}

	private record SignPrompt(BlockPosition position, Consumer<String> response) implements Prompt {
	}
}
