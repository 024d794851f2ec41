/*
 * Holds the chatting player and a system signed message built from the raw text.
 */
package io.papermc.paper.event.player;

import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** Stand-in for Paper's AsyncChatEvent: fired off the main thread for each chat line. */
public class AsyncChatEvent extends CancellableEvent {
    private final Player player;
    private final SignedMessage signedMessage;

    public AsyncChatEvent(Player player, String text) {
        this.player = player;
        this.signedMessage = SignedMessage.system(text, Component.text(text));
    }

    public Player getPlayer() {
        return player;
    }

    public SignedMessage signedMessage() {
        return signedMessage;
    }
}
