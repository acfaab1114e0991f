// Stand-in for Paper 1.21's org.bukkit.inventory.ItemFlag.
package org.bukkit.inventory;

/**
 * Only two flags exist here, while Bukkit's enum has more.
 */
public enum ItemFlag { HIDE_ENCHANTS, HIDE_ATTRIBUTES }
