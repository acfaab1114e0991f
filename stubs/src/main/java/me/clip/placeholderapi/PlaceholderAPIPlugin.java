// Stand-in for the PlaceholderAPI plug-in: loaded as the plug-in "PlaceholderAPI" (stubs/papi/plugin.yml),
// it offers the real plug-in's `/papi parse me <text>`.
package me.clip.placeholderapi;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike PlaceholderAPI, handles only `/papi parse me <text>` sent by a player; anything else gets
 * one usage line.
 */
public class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        getCommand("papi").setExecutor(this::onCommand);
    }

    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }

    private boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse") || !args[1].equalsIgnoreCase("me")
                || !(sender instanceof Player player)) {
            sender.sendMessage("Usage: /papi parse me <text>");
            return true;
        }
        sender.sendMessage(PlaceholderAPI.setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
