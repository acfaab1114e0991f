/*
 * Exposes pedestal data to PlaceholderAPI under the pedestals identifier: the total pedestal
 * count, craft counts for a named pedestal, and the requesting player's remaining cooldown on a
 * named pedestal.
 */
package VelviNor.Logix.pedestals;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class PedestalsExpansion extends PlaceholderExpansion {
    private final Pedestals plugin;

    public PedestalsExpansion(Pedestals plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() { return "pedestals"; }

    @Override
    public @NotNull String getAuthor() { return "examplemaker"; }

    @Override
    public @NotNull String getVersion() { return plugin.getDescription().getVersion(); }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override
    public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        PedestalManager manager = plugin.getPedestalManager();
        if (manager == null) return "";

        if (params.equalsIgnoreCase("total")) {
            return String.valueOf(manager.getPedestals().size());
        }

        // Prefixes are matched case-insensitively, but the name is cut from the original params,
        // so crafts_Altar looks up Altar with its case kept.
        String lower = params.toLowerCase(Locale.ROOT);

        // crafts_<pedestal name>
        if (lower.startsWith("crafts_")) {
            String name = params.substring("crafts_".length());
            Pedestal pedestal = manager.findByName(name);
            return pedestal == null ? "0" : String.valueOf(pedestal.getCraftsUsed());
        }

        if (lower.startsWith("cooldown_")) {
            String name = params.substring("cooldown_".length());
            Pedestal pedestal = manager.findByName(name);
            // Offline players and unknown pedestals both report 0.
            if (pedestal == null || !(player instanceof Player online)) return "0";
            return String.valueOf(manager.getRemainingCooldown(online, pedestal));
        }

        // Null tells PlaceholderAPI the placeholder is not handled here.
        return null;
    }
}
