// Stand-in for Paper 1.21's org.bukkit.potion.PotionType: a few base potion types.
package org.bukkit.potion;

public enum PotionType { WATER, AWKWARD, MUNDANE, THICK, HEALING, NIGHT_VISION, STRENGTH, SWIFTNESS }
