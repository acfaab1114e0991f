// Stand-in for Paper 1.21's org.bukkit.event.inventory.InventoryClickEvent: a click on a raw slot of a view;
// raw slots after the top inventory are the player's slots 0-35.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends CancellableEvent {
    private final InventoryView view;
    private final int rawSlot;
    private final boolean right;
    private final boolean shift;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean right, boolean shift) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.right = right;
        this.shift = shift;
    }

    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public boolean isRightClick() { return right; }
    public boolean isLeftClick() { return !right; }
    public boolean isShiftClick() { return shift; }

    private boolean inTop() { return rawSlot < view.getTopInventory().getSize(); }

    public Inventory getClickedInventory() { return inTop() ? view.getTopInventory() : view.getBottomInventory(); }
    /**
     * Raw slots past the top map straight to player slots 0-35 here; in Paper the first 27 map to
     * slots 9-35 and the last 9 to the hotbar 0-8.
     */
    public int getSlot() { return inTop() ? rawSlot : rawSlot - view.getTopInventory().getSize(); }
    public ItemStack getCurrentItem() { return getClickedInventory().getItem(getSlot()); }
}
