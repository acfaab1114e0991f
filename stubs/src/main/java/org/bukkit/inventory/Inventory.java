// Stand-in for Paper 1.21's org.bukkit.inventory.Inventory: a chest-style inventory with a holder, size and title.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public Component title() { return title; }
    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    public ItemStack[] getContents() { return items.clone(); }

    public void setContents(ItemStack[] contents) {
        // Entries past the inventory's size are silently dropped here; Bukkit throws
        // IllegalArgumentException when the array is longer than the inventory.
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    /** Adds the stacks, filling similar stacks up to their max first; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i].clone();
            int max = stack.getMaxStackSize();
            for (int s = 0; s < items.length && stack.getAmount() > 0; s++) {
                if (items[s] != null && items[s].isSimilar(stack) && items[s].getAmount() < max) {
                    int move = Math.min(max - items[s].getAmount(), stack.getAmount());
                    items[s].setAmount(items[s].getAmount() + move);
                    stack.setAmount(stack.getAmount() - move);
                }
            }
            for (int s = 0; s < items.length && stack.getAmount() > 0; s++) {
                if (items[s] == null) {
                    int move = Math.min(max, stack.getAmount());
                    items[s] = stack.clone();
                    items[s].setAmount(move);
                    stack.setAmount(stack.getAmount() - move);
                }
            }
            if (stack.getAmount() > 0) leftover.put(i, stack);
        }
        return leftover;
    }
}
