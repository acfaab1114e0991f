/*
 * Builds chat components from MiniMessage strings read from the plugin config, falling back to
 * built-in defaults when a key is absent. The success, info, warn and error helpers place the text
 * into a {message} placeholder and then parse, and send puts the configured prefix in front of any
 * component before delivering it.
 */
package VelviNor.Logix.pedestals;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;

public final class MessageUtil {
    
    private MessageUtil() {}

    private static Component getPrefix() {
        // The prefix is read and parsed again on every send rather than cached.
        String prefix = Pedestals.getInstance().getConfig().getString("messages.prefix", "<bold><#E0E1DD>PEDESTALS <#1B263B>◆ </bold>");
        return parse(prefix);
    }

    public static void send(CommandSender sender, Component message) {
        sender.sendMessage(Component.empty().append(getPrefix()).append(message));
    }

    public static Component success(String text) {
        String format = Pedestals.getInstance().getConfig().getString("messages.success", "<#778DA9>{message}");
        // The text is spliced in before parsing, so any MiniMessage tags inside it are interpreted
        // as well.
        return parse(format.replace("{message}", text));
    }

    public static Component info(String text) {
        String format = Pedestals.getInstance().getConfig().getString("messages.info", "<#415A77>{message}");
        return parse(format.replace("{message}", text));
    }

    public static Component warn(String text) {
        // This one reads the "messages.warning" key, not "messages.warn".
        String format = Pedestals.getInstance().getConfig().getString("messages.warning", "<#8D99AE>{message}");
        return parse(format.replace("{message}", text));
    }

    public static Component error(String text) {
        String format = Pedestals.getInstance().getConfig().getString("messages.error", "<#D90429>{message}");
        return parse(format.replace("{message}", text));
    }

    public static Component parse(String miniMessage) {
        return MiniMessage.miniMessage().deserialize(miniMessage);
    }
}
