/*
 * Turns an ItemStack into a short readable label for chat and menus. getHumanName tries its cases
 * in a fixed order: a custom display name wins, then potions, enchanted books and creature
 * spawners get labels built from their meta, and anything else falls back to the material name.
 * The private helpers build those labels from enum or key names through formatEnumName, which
 * title-cases underscore-separated words, and toRoman renders enchantment levels.
 */
package VelviNor.Logix.pedestals;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

public class ItemUtils {
    public static String getHumanName(ItemStack item) {
        // Null and air items both read as "Air", so callers can pass an empty slot without a null
        // check.
        if (item == null || item.getType().isAir()) return "Air";

        ItemMeta meta = item.getItemMeta();
        
        if (meta != null && meta.hasDisplayName()) {
            // The display name is flattened to plain text, so colors and formatting from the
            // custom name are dropped.
            return PlainTextComponentSerializer.plainText().serialize(meta.displayName());
        }

        // Matched by meta type rather than material, so splash and lingering potions land here
        // too; getPotionName then picks the prefix from the material.
        if (meta instanceof PotionMeta pMeta) {
            return getPotionName(item.getType(), pMeta);
        }

        if (item.getType() == Material.ENCHANTED_BOOK && meta instanceof EnchantmentStorageMeta esm) {
            return getEnchantedBookName(esm);
        }

        if (item.getType() == Material.SPAWNER && meta instanceof BlockStateMeta bsm) {
            if (bsm.getBlockState() instanceof CreatureSpawner spawner) {
                // A spawner with no mob type set falls through to the material name, giving just
                // "Spawner".
                if (spawner.getSpawnedType() != null) {
                    return formatEnumName(spawner.getSpawnedType().name()) + " Spawner";
                }
            }
        }

        return formatEnumName(item.getType().name());
    }

    private static String getPotionName(Material m, PotionMeta meta) {
        PotionType type = meta.getBasePotionType();
        // A missing base type reads as "Unknown", so the label ends as "Potion of Unknown" rather
        // than failing.
        String effectName = (type == null) ? "Unknown" : formatEnumName(type.name());
        String prefix = "Potion";
        if (m == Material.SPLASH_POTION) prefix = "Splash Potion";
        else if (m == Material.LINGERING_POTION) prefix = "Lingering Potion";

        // Water, awkward, mundane and thick bases return early with their own wording; any other
        // type, e.g. SPEED on SPLASH_POTION, reaches the last line as "Splash Potion of Speed".
        if (type == PotionType.WATER) {
            if (m == Material.SPLASH_POTION) return "Splash Water Bottle";
            if (m == Material.LINGERING_POTION) return "Lingering Water Bottle";
            return "Water Bottle";
        }
        
        if (type == PotionType.AWKWARD) return "Awkward " + prefix;
        if (type == PotionType.MUNDANE) return "Mundane " + prefix;
        if (type == PotionType.THICK) return "Thick " + prefix;

        return prefix + " of " + effectName;
    }

    private static String getEnchantedBookName(EnchantmentStorageMeta meta) {
        if (meta.getStoredEnchants().isEmpty()) return "Enchanted Book";

        if (meta.getStoredEnchants().size() == 1) {
            Map.Entry<Enchantment, Integer> entry = meta.getStoredEnchants().entrySet().iterator().next();
            String enchantName = getEnchantmentName(entry.getKey());
            String level = toRoman(entry.getValue());
            return enchantName + " " + level + " Book";
        }

        // With several stored enchants, only the first from the map's iterator is named and "(+)"
        // marks the rest, e.g. sharpness 5 plus others gives "Sharpness V Book (+)".
        Map.Entry<Enchantment, Integer> firstEntry = meta.getStoredEnchants().entrySet().iterator().next();
        String enchantName = getEnchantmentName(firstEntry.getKey());
        String level = toRoman(firstEntry.getValue());
        return enchantName + " " + level + " Book (+)";
    }

    private static String getEnchantmentName(Enchantment enchant) {
        // Uses the path of the namespaced key, so "fire_aspect" becomes "Fire Aspect".
        String key = enchant.getKey().getKey();
        return formatEnumName(key);
    }

    public static String formatEnumName(String name) {
        if (name == null) return "";
        // Lower-cases, splits on underscores and capitalises each word, so "DIAMOND_SWORD" gives
        // "Diamond Sword"; pieces left empty by doubled underscores become empty words between the
        // spaces.
        return Arrays.stream(name.toLowerCase().split("_"))
                .map(s -> s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1))
                .collect(Collectors.joining(" "));
    }

    private static String toRoman(int number) {
        // Levels of 0 or below, and above 10, come back as plain digits, e.g. 0 gives "0" and 12
        // gives "12".
        if (number <= 0) return String.valueOf(number);
        return switch (number) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            case 10 -> "X";
            default -> String.valueOf(number);
        };
    }
}
