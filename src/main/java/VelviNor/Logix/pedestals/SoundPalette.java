package VelviNor.Logix.pedestals;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Centralized sound conventions so the plugin behaves consistently.
 */
public final class SoundPalette {

    /**
     * Holds only constants and static helpers, so it is not instantiable.
     */
    private SoundPalette() {}

    // Crafting
    public static final Sound CRAFT_SUCCESS = Sound.BLOCK_AMETHYST_BLOCK_CHIME;
    public static final Sound INTERACT_GENERAL = Sound.BLOCK_NOTE_BLOCK_XYLOPHONE;
    public static final Sound MISSING_ITEMS = Sound.BLOCK_NOTE_BLOCK_BASS;
    public static final Sound ERROR = Sound.ENTITY_VILLAGER_NO;
    public static final Sound LIMIT_REACHED = Sound.BLOCK_ANVIL_LAND;

    // UI
    public static final Sound UI_CLICK = Sound.UI_BUTTON_CLICK;
    public static final Sound INFUSION_START = Sound.BLOCK_BEACON_ACTIVATE;
    public static final Sound CHALLENGE_COMPLETE = Sound.UI_TOAST_CHALLENGE_COMPLETE;

    /**
     * Play a sound to the player for feedback, with a subtle random pitch variation.
     */
    public static void play(Player player, Sound sound, float volume) {
        // A null player or sound makes this a no-op.
        if (player == null || sound == null) return;
        // Math.random is in [0, 1), so the pitch runs from 0.95 up to just under 1.05.
        float pitch = 0.95f + (float) (Math.random() * 0.10); // slight humanizing variation
        // Played at the player's own location and heard only by that player.
        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    /**
     * Uses the exact pitch given, without random variation.
     */
    public static void play(Player player, Sound sound, float volume, float pitch) {
        if (player == null || sound == null) return;
        player.playSound(player.getLocation(), sound, volume, pitch);
    }
}
