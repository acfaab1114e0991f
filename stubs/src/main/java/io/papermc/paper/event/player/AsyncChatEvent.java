// Stand-in for Paper 1.21's io.papermc.paper.event.player.AsyncChatEvent: a chat line; not cancelled, it goes to everyone.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent {
    private final Component originalMessage;
    private Component message;

    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.originalMessage = message;
        this.message = message;
    }

    public Component originalMessage() { return originalMessage; }
    public Component message() { return message; }
    public void message(Component message) { this.message = message; }
}
