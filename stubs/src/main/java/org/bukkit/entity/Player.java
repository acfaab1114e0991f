// Stand-in for Paper 1.21's org.bukkit.entity.Player: an online player of the stand-in server. His UUID
// comes from his name, as on an offline-mode server. Everything he receives is printed as one plain-text line.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Set<UUID> shown = new HashSet<>();
    private Inventory open;
    private ItemStack cursor;
    private boolean op;
    private boolean online = true;
    private int level;
    private float exp;
    private int totalExperience;

    public Player(Server server, String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.server = server;
        this.name = name;
        place(location);
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    /** A player who rejoins keeps his inventory, op and location; what he was shown is forgotten. */
    public void setOnline(boolean online) {
        this.online = online;
        shown.clear();
    }
    @Override public PlayerInventory getInventory() { return inventory; }

    public void receive(String text) { server.print("[" + name + "] " + text); }
    @Override public void sendMessage(String message) { receive(message); }
    @Override public void sendMessage(Component message) { receive(PlainTextComponentSerializer.plainText().serialize(message)); }

    @Override
    public void showTitle(Title title) {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        receive("title: " + plain.serialize(title.title()) + " | " + plain.serialize(title.subtitle()));
    }

    /**
     * The location, volume and pitch are ignored here; Paper plays the sound at that location with
     * them.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { receive("sound: " + sound.name()); }

    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public void setPermission(String node, boolean value) { permissions.put(node, value); }
    @Override public boolean hasPermission(String node) { return permissions.getOrDefault(node, op); }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }
    public void setExp(float exp) { this.exp = exp; }
    public int getTotalExperience() { return totalExperience; }
    public void setTotalExperience(int total) { this.totalExperience = total; }

    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack stack) { this.cursor = stack; }

    public InventoryView getOpenInventory() { return new InventoryView(this, open != null ? open : inventory, inventory); }

    /**
     * No InventoryOpenEvent is called here, so no listener can cancel the opening as it can in
     * Paper.
     */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        open = inventory;
        receive("opens: " + PlainTextComponentSerializer.plainText().serialize(inventory.title()));
        return getOpenInventory();
    }

    public void closeInventory() {
        if (open == null) return;
        InventoryView view = getOpenInventory();
        open = null;
        if (cursor != null) inventory.addItem(cursor).values().forEach(left -> getWorld().dropItemNaturally(getLocation(), left));
        cursor = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    public void showEntity(Plugin plugin, Entity entity) { shown.add(entity.getUniqueId()); }
    public boolean canSee(Entity entity) { return entity.isVisibleByDefault() || shown.contains(entity.getUniqueId()); }
}
