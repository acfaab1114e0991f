// Stand-in for Paper 1.21's org.bukkit.inventory.PlayerInventory: 36 slots, a held hotbar slot and an off hand.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    private int heldSlot;
    private ItemStack offHand;

    /**
     * Only 36 slots here, with the off hand kept apart; Bukkit's player inventory has 41, with
     * armour and the off hand inside it.
     */
    public PlayerInventory(HumanEntity owner) { super(owner, 36, Component.text("Inventory")); }

    public int getHeldItemSlot() { return heldSlot; }
    public void setHeldItemSlot(int slot) { this.heldSlot = slot; }

    public ItemStack getItemInMainHand() {
        ItemStack stack = getItem(heldSlot);
        return stack == null ? new ItemStack(Material.AIR) : stack;
    }

    public void setItemInMainHand(ItemStack stack) { setItem(heldSlot, stack); }
    public ItemStack getItemInOffHand() { return offHand == null ? new ItemStack(Material.AIR) : offHand; }
    public void setItemInOffHand(ItemStack stack) { offHand = stack == null || stack.getType().isAir() ? null : stack.clone(); }
}
