// Stand-in for Paper 1.21's org.bukkit.event.player.PlayerSwapHandItemsEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerSwapHandItemsEvent extends PlayerEvent {
    /**
     * Holds no hand items here, unlike Paper.
     */
    public PlayerSwapHandItemsEvent(Player player) { super(player); }
}
