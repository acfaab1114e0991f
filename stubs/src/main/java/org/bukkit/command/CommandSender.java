// Stand-in for Paper 1.21's org.bukkit.command.CommandSender: an Adventure audience with a name and permissions.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String node);
}
