// Stand-in for Paper 1.21's org.bukkit.entity.HumanEntity: an entity with an inventory.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends Entity implements InventoryHolder {
    protected HumanEntity(UUID id) { super(id); }

    @Override
    public abstract PlayerInventory getInventory();
}
