// Stand-in for Paper 1.21's org.bukkit.entity.EntityType: the types the plug-in spawns, items, players,
// and a few creatures for spawners.
package org.bukkit.entity;

public enum EntityType {
    ITEM_DISPLAY(ItemDisplay.class), BLOCK_DISPLAY(BlockDisplay.class), TEXT_DISPLAY(TextDisplay.class),
    INTERACTION(Interaction.class), ITEM(Item.class), PLAYER(Player.class),
    ZOMBIE(null), SKELETON(null), SPIDER(null), BLAZE(null), PIG(null);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) { this.entityClass = entityClass; }

    public Class<? extends Entity> getEntityClass() { return entityClass; }

    static EntityType of(Class<?> type) {
        for (EntityType t : values()) if (t.entityClass == type) return t;
        return null;
    }
}
