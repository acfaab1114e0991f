/*
 * Models one pedestal in the world: its position and yaw, its visible parts (three stacked block
 * displays, a floating item with an amount label, a hologram, per-player text, an interaction
 * hitbox and items orbiting it), and its crafting, gameplay and loot settings. Each visible part
 * is tracked by a UUID field. The getOrCreate methods first resolve that UUID, then look nearby
 * for entities whose persistent data carries this pedestal's id, and spawn a new entity only when
 * neither finds one, removing any extra matches. spawnAll builds the full set in a fixed order,
 * and despawnAll removes it and nulls the ids. tickSpin advances a counter on each call to animate
 * the item and to rebuild the structure when a block display disappears. save and load write and
 * read every setting and most entity ids under fixed config keys, and cloneToLocation copies the
 * settings to a fresh id.
 */
package VelviNor.Logix.pedestals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Most setters below only change fields. On-screen changes come from spawnAll, from setEnabled
 * (which calls spawnAll or despawnAll), and from setDisplayItem and setBlocks, which update their
 * own displays.
 */
public class Pedestal {

    // ----------------------------------------------------------------
    // Persistent Constants
    // ----------------------------------------------------------------

    public static final NamespacedKey ENTITY_TAG = new NamespacedKey("pedestals", "spawned");
    /**
     * Holds the pedestal id as a string. Every lookup that adopts an existing entity requires this
     * value to equal id.toString(), which is how entities are matched back to their pedestal after
     * a restart.
     */
    private static final NamespacedKey OWNER_KEY = new NamespacedKey("pedestals", "owner_id");

    /**
     * Set to "true" on orbiting item displays and "false" on the main item display. The
     * main-display lookup accepts a missing value or "false", so an orbital is never adopted as
     * the main item.
     */
    private static final NamespacedKey ORBITAL_KEY = new NamespacedKey("pedestals", "is_orbital");

    /**
     * Final identity of the pedestal. It is written into OWNER_KEY on every spawned entity, so
     * changing it would orphan those entities.
     */
    private final UUID id;
    /**
     * World name plus coordinates form the base point. The Location-based constructor and moveTo
     * store the block centre (block x + 0.5, block y, block z + 0.5).
     */
    private String worldName;
    private double x;
    private double y;
    private double z;
    private String name;
    /**
     * MiniMessage markup. When non-null, updateHologram shows it in place of the item name.
     */
    private String customDisplayName;

    /**
     * Block states as strings, parsed with Bukkit.createBlockData each time a block display is
     * built. A null string leaves that display's block unchanged.
     */
    private String bottomBlockData;
    /**
     * Yaw is put into getBaseLocation and copied onto the three block displays when they are
     * placed.
     */
    private float yaw = 0f;
    private String pillarBlockData;
    private String topBlockData;

    /**
     * Ids of currently spawned entities, or null when none is known. All but hologramDisplayId are
     * written by save and read back by load.
     */
    private UUID bottomDisplayId;
    private UUID pillarDisplayId;
    private UUID topDisplayId;
    private UUID interactionId;
    private UUID rewardDisplayId;
    private UUID amountDisplayId;
    private UUID hologramDisplayId;

    public String getWorldName() {
        return worldName;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    // animation
    public enum AnimationType {NONE, BREATH, PULSE}

    /**
     * In this class only PULSE changes tickSpin; the up-and-down bob is governed separately by
     * breathingEnabled.
     */
    private AnimationType animationType = AnimationType.BREATH;

    /**
     * Ordered list of orbiting item displays. The display at index i shows loot entry i.
     */
    private final List<UUID> orbitalDisplayIds = new ArrayList<>();
    /**
     * Entries are removed by despawnExtraPillarSegments and round-tripped by save and load.
     * spawnExtraPillarSegments adds none, since pillar height comes from scaling.
     */
    private final List<UUID> extraPillarIds = new ArrayList<>();

    /**
     * Unlike reconcileOrbitals alone, this first sweeps away every owned orbital in range, so all
     * orbitals are spawned fresh from the current loot table.
     */
    public void spawnOrbitals() { despawnOrbitals(); reconcileOrbitals(); }

    // Reconciles orbit entities to the loot table size

    public void reconcileOrbitals() {
        // Orbitals exist only while random output is on and the loot table has entries. In any
        // other state all owned orbitals in range are removed.
        if (!isRandomOutputEnabled() || lootTable.isEmpty()) { despawnOrbitals(); return; }
        Location base = getBaseLocation();
        // With the world missing or the chunk unloaded nothing changes, so the tracked ids stay
        // until the chunk can be inspected.
        if (base == null || !base.isChunkLoaded()) return;
        World world = base.getWorld();
        // This centre and the scan box below must match despawnOrbitals so that each method finds
        // what the other spawned. With pedestalHeight 1 and itemYOffset 1.85 the centre is 2.85
        // above the base.
        Location center = base.clone().add(0, pedestalHeight + itemYOffset, 0);
        // A non-positive particleRadius falls back to 0.75. The scan reaches 3 blocks beyond the
        // radius horizontally and 2 vertically; radius 1.0 gives a half-width of 4.0.
        double radius = particleRadius > 0 ? particleRadius : 0.75;
        double scanRadius = radius + 3.0;
        // At most eight orbitals. A 3-entry table gives 3 and a 12-entry table gives 8.
        int desired = Math.min(8, lootTable.size());

        // Sync with actual entities in the world — reuse any that already exist
        orbitalDisplayIds.removeIf(uuid -> Bukkit.getEntity(uuid) == null);
        // Adopts owned orbitals found in range but missing from the list, for example persistent
        // ones reloaded with the chunk after a restart.
        for (Entity e : world.getNearbyEntities(center, scanRadius, 2, scanRadius)) {
            if (e instanceof ItemDisplay && isOwnedOrbital(e) && !orbitalDisplayIds.contains(e.getUniqueId())) {
                orbitalDisplayIds.add(e.getUniqueId());
            }
        }

        // Surplus entries are trimmed from the end of the list, and each trimmed entity is removed
        // from the world.
        while (orbitalDisplayIds.size() > desired) {
            UUID extra = orbitalDisplayIds.remove(orbitalDisplayIds.size() - 1);
            Entity e = Bukkit.getEntity(extra);
            if (e != null) e.remove();
        }

        while (orbitalDisplayIds.size() < desired) {
            // The index is the list's current length. That length stays below desired, which is at
            // most the table size, so the modulo never wraps. With 2 tracked and 5 entries the new
            // orbital shows entry 2.
            LootEntry entry = lootTable.get(orbitalDisplayIds.size() % lootTable.size());
            ItemDisplay display = (ItemDisplay) world.spawnEntity(center.clone(), EntityType.ITEM_DISPLAY);
            display.setItemStack(entry.item());
            // Uniform 0.4 scale with no translation or rotation, so each orbital is a small item
            // sitting exactly at the centre point.
            display.setTransformation(new Transformation(
                    new Vector3f(0, 0, 0), new AxisAngle4f(), new Vector3f(0.4f, 0.4f, 0.4f), new AxisAngle4f()
            ));
            // VERTICAL billboarding turns the item to face each viewer around the vertical axis
            // only.
            display.setBillboard(Display.Billboard.VERTICAL);
            display.getPersistentDataContainer().set(ENTITY_TAG, PersistentDataType.BYTE, (byte) 1);
            display.getPersistentDataContainer().set(OWNER_KEY, PersistentDataType.STRING, id.toString());
            display.getPersistentDataContainer().set(ORBITAL_KEY, PersistentDataType.STRING, "true");
            // Persistent, so it is saved with the chunk. The adoption scan above picks it back up
            // later instead of spawning a duplicate.
            display.setPersistent(true);
            orbitalDisplayIds.add(display.getUniqueId());
        }
    }

    /**
     * True only when the owner tag equals this pedestal's id and the orbital tag is exactly
     * "true". Main item displays carry "false" and are excluded.
     */
    private boolean isOwnedOrbital(Entity entity) {
        String owner = entity.getPersistentDataContainer().get(OWNER_KEY, PersistentDataType.STRING);
        String orbital = entity.getPersistentDataContainer().get(ORBITAL_KEY, PersistentDataType.STRING);
        return owner != null && owner.equals(id.toString()) && "true".equals(orbital);
    }


    /**
     * Removes every owned orbital inside the same box reconcileOrbitals uses, tracked or not, and
     * then clears the list. Entities outside the box are not touched, and the list is cleared even
     * when the world is missing.
     */
    public void despawnOrbitals() {
        // Sweep for any orbital entities owned by this pedestal within range, not just tracked ones
        Location base = getBaseLocation();
        if (base != null && base.getWorld() != null) {
            double radius = particleRadius > 0 ? particleRadius : 0.75;
            Location center = base.clone().add(0, pedestalHeight + itemYOffset, 0);
            double scanRadius = radius + 3.0;
            for (Entity e : base.getWorld().getNearbyEntities(center, scanRadius, 2, scanRadius)) {
                if (e instanceof ItemDisplay && isOwnedOrbital(e)) e.remove();
            }
        }
        orbitalDisplayIds.clear();
    }

    /**
     * Counts tickSpin calls that pass the enabled check. It drives breathing, pulsing, the X/Z
     * spin angle and the 40-call structure check. It is not saved, so it restarts at 0.
     */
    private int tickCount = 0;

    /**
     * Maps a player's UUID to the UUID of that player's private text display. The displays are
     * non-persistent and despawnAll clears the map.
     */
    private final Map<UUID, UUID> playerTextDisplays = new HashMap<>();



    /**
     * Held as a clone made in setDisplayItem. An amount above 1 adds the amount label.
     */
    private ItemStack displayItem;

    /**
     * Final. load and cloneToLocation clear it and refill its ingredients in place instead of
     * replacing it.
     */
    private final PedestalRecipe recipe = new PedestalRecipe();

    // Crafting settings
    private boolean enabled = true;
    /**
     * The setter clamps maxCrafts to 0 or more. craftsUsed is a plain counter that is saved, and
     * cloneToLocation resets it to 0.
     */
    private int maxCrafts = 0;
    private int craftsUsed = 0;
    private boolean announceCraft = false;
    private boolean resetOnCraft = true;
    private boolean showParticles = true;

    // Type
    private Type type = Type.STANDARD;

    // Display
    private float itemScale = 1.0f;
    /**
     * 1.85 is the reference value. computeItemDisplayY adds (itemYOffset - 1.85), so the default
     * adds nothing and 2.35 raises the item by 0.5. With hideBase the offset is used directly as
     * the height above the base.
     */
    private float itemYOffset = 1.85f;
    /**
     * On the Y axis this many degrees of yaw are added per tick, so 2.5 takes 144 ticks per turn.
     * On X and Z the angle is tickCount times this value.
     */
    private float rotationSpeed = 2.5f;
    private RotationAxis rotationAxis = RotationAxis.Y;
    private boolean breathingEnabled = true;
    private boolean shadowEnabled = true;



    // Structure
    private boolean hideBase = false;
    /**
     * Its scale factor (0.6, 1.0 or 1.4) multiplies every part width, height and overlap, and the
     * interaction width.
     */
    private PedestalSize pedestalSize = PedestalSize.MEDIUM;
    /**
     * Multiplies only the pillar's height. The setter clamps it to 1..5.
     */
    private int pedestalHeight = 1;

    // Visuals
    private boolean craftAnimationEnabled = true;
    private boolean particleRingEnabled = false;
    private String particleType = "DUST";
    /**
     * Stored and saved as a plain int.
     */
    private int particleColor = 0x778DA9;
    private float particleSpeed = 0.5f;
    /**
     * Besides its ring setting, this radius sizes the scan box used for orbitals.
     */
    private float particleRadius = 1.0f;

    // Gameplay
    private String permission = null;
    private int xpCost = 0;
    private XpCostMode xpCostMode = XpCostMode.LEVELS;
    private int cooldownSeconds = 0;
    private int globalCooldownSeconds = 0;
    private boolean discoveryEnabled = false;

    // Infusion pillars
    private final Set<UUID> infusionPillarIds = new HashSet<>();

    // Prerequisites
    private final Set<UUID> prerequisitePedestalIds = new HashSet<>();

    //Loot reward
    private final ArrayList<LootEntry> lootTable = new ArrayList<>();
    /**
     * Gates the orbitals in reconcileOrbitals and is saved under gameplay.randomOutput.
     */
    private boolean randomOutputEnabled = false;

    public enum Type {STANDARD, INFUSION}

    public enum XpCostMode {LEVELS, POINTS}


    /**
     * Coordinates are stored exactly as given, with no centring. The three block strings start as
     * quartz slab, pillar and slab, and every other setting takes its field default.
     */
    public Pedestal(UUID id, String worldName, double x, double y, double z) {
        this.id = id;
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;

        // Default
        this.bottomBlockData = "minecraft:smooth_quartz_slab[type=bottom]";
        this.pillarBlockData = "minecraft:quartz_pillar[axis=y]";
        this.topBlockData = "minecraft:smooth_quartz_slab[type=bottom]";
    }


    /**
     * Centres on the block: a block at (10, 64, -3) gives x 10.5, y 64, z -2.5. The location's
     * world must be non-null for getName.
     */
    public Pedestal(UUID id, Location baseLocation) {
        this(
                id,
                baseLocation.getWorld().getName(),
                baseLocation.getBlockX() + 0.5,
                baseLocation.getBlockY(),
                baseLocation.getBlockZ() + 0.5
        );
    }

    // --------- Basics ---------

    public UUID getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Returns the live set, so callers add and remove pillar ids directly.
     */
    public Set<UUID> getInfusionPillarIds() {
        return infusionPillarIds;
    }

    /**
     * Returns null while the named world is not loaded. A new Location is built on every call, so
     * callers may add() to it without changing the pedestal. Pitch is always 0.
     */
    public Location getBaseLocation() {
        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;
        return new Location(world, x, y, z, yaw, 0f);
    }

    public void setYaw(float yaw) { this.yaw = yaw; }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomDisplayName() {
        return customDisplayName;
    }

    public void setCustomDisplayName(String customDisplayName) {
        this.customDisplayName = customDisplayName;
    }

    // ─── Move ────────────────────────────────────────────────────────────────
    public void moveTo(Location newBase) {
        // Must run before the coordinates change: despawnAll uses the old base to clear the
        // barrier block and to sweep orbitals.
        despawnAll();
        this.worldName = newBase.getWorld().getName();
        // Same block-centring as the Location constructor, so a move inside one block lands on the
        // same point.
        this.x = newBase.getBlockX() + 0.5;
        this.y = newBase.getBlockY();
        this.z = newBase.getBlockZ() + 0.5;
        spawnAll();
    }

// recipe and item

    public PedestalRecipe getRecipe() {
        return recipe;
    }

    public ItemStack getDisplayItem() {
        return displayItem;
    }

    public void setDisplayItem(ItemStack displayItem) {
        // Stores a clone, so later edits to the caller's stack do not reach the display. null
        // clears the item.
        this.displayItem = (displayItem == null) ? null : displayItem.clone();
        // While disabled only the field changes. The next spawnAll picks it up.
        if (enabled) {
            ItemDisplay itemDisplay = getOrCreateItemDisplay();
            if (itemDisplay != null) {
                itemDisplay.setItemStack(this.displayItem);
            }
            updateAmountDisplay();
        }
    }

    /**
     * Shows the label only for amounts above 1. An amount of 16 shows "x16", and an amount of 1 or
     * no item removes the label and forgets its id.
     */
    private void updateAmountDisplay() {
        if (displayItem != null && displayItem.getAmount() > 1) {
            getOrCreateAmountDisplay();
        } else if (amountDisplayId != null) {
            removeEntityIfPresent(amountDisplayId);
            amountDisplayId = null;
        }
    }

    public void setBlocks(BlockData bottom, BlockData pillar, BlockData top) {
        // Each part is serialised with getAsString(true) into the same string form that
        // createBlockData reads back in getOrCreateBlockDisplay. A null part is stored as null.
        this.bottomBlockData = (bottom == null) ? null : bottom.getAsString(true);
        this.pillarBlockData = (pillar == null) ? null : pillar.getAsString(true);
        this.topBlockData = (top == null) ? null : top.getAsString(true);

        // getOrCreate already applies the stored string. The setBlock calls below then set the
        // given BlockData directly on the displays that came back.
        if (enabled) {
            BlockDisplay bottomDisplay = getOrCreateBlockDisplay(DisplayPart.BOTTOM);
            BlockDisplay pillarDisplay = getOrCreateBlockDisplay(DisplayPart.PILLAR);
            BlockDisplay topDisplay = getOrCreateBlockDisplay(DisplayPart.TOP);

            if (bottom != null && bottomDisplay != null) bottomDisplay.setBlock(bottom);
            if (pillar != null && pillarDisplay != null) pillarDisplay.setBlock(pillar);
            if (top != null && topDisplay != null) topDisplay.setBlock(top);
        }
    }

    public String getBottomBlockData() {
        return bottomBlockData;
    }

    public String getPillarBlockData() {
        return pillarBlockData;
    }

    public String getTopBlockData() {
        return topBlockData;
    }

    public UUID getBottomDisplayId() { return bottomDisplayId; }
    public UUID getPillarDisplayId() { return pillarDisplayId; }
    public UUID getTopDisplayId() { return topDisplayId; }
    public UUID getInteractionId() { return interactionId; }
    public UUID getRewardDisplayId() { return rewardDisplayId; }
    public UUID getAmountDisplayId() { return amountDisplayId; }


    public void spawnAll() {
        // A disabled pedestal ends up with nothing spawned, the same as despawnAll.
        if (!enabled) {
            despawnAll();
            return;
        }
        Location base = getBaseLocation();
        if (base != null) {
            if (!hideBase) {
                // A barrier at the base block gives the pedestal solid collision. When the base is
                // hidden, the block is cleared only if it is a barrier, so other blocks placed
                // there are kept.
                base.getBlock().setType(Material.BARRIER);
            } else if (base.getBlock().getType() == Material.BARRIER) {
                base.getBlock().setType(Material.AIR);
            }
        }
        if (!hideBase) {
            // Bottom, pillar, extra segments, then top. The top's placement comes from
            // computeTopOffset, not from the other displays, so this order is about creation only.
            getOrCreateBlockDisplay(DisplayPart.BOTTOM);
            getOrCreateBlockDisplay(DisplayPart.PILLAR);
            spawnExtraPillarSegments();
            getOrCreateBlockDisplay(DisplayPart.TOP);
        } else {
            // A hidden base removes the three block displays and nulls their ids, so tickSpin's
            // dead-display check, which needs non-null ids, has nothing to react to.
            removeEntityIfPresent(bottomDisplayId);
            removeEntityIfPresent(pillarDisplayId);
            removeEntityIfPresent(topDisplayId);
            despawnExtraPillarSegments();
            bottomDisplayId = pillarDisplayId = topDisplayId = null;
        }
        // The item display, amount label, interaction and orbitals are built whether or not the
        // base is hidden.
        getOrCreateItemDisplay();
        updateAmountDisplay();
        getOrCreateInteraction();
        reconcileOrbitals();
        updateAllPlayerText(); // refresh per-player text
        // The manager indexes this pedestal only after every id above is settled. The null checks
        // let spawnAll run before the plugin or manager is available.
        Pedestals pedestalsPlugin = Pedestals.getInstance();
        if (pedestalsPlugin != null && pedestalsPlugin.getPedestalManager() != null) {
            pedestalsPlugin.getPedestalManager().indexDisplays(this);
        }
    }


    // Single-part spawn helpers
    private void spawnBottom() {
        getOrCreateBlockDisplay(DisplayPart.BOTTOM);
    }

    private void spawnPillar() {
        getOrCreateBlockDisplay(DisplayPart.PILLAR);
    }

    private void spawnTop() {
        getOrCreateBlockDisplay(DisplayPart.TOP);
    }

    private void spawnRewardDisplay() {
        getOrCreateItemDisplay();
    }

    private void spawnAmountDisplay() {
        updateAmountDisplay();
    }

    private void spawnInteractionEntity() {
        getOrCreateInteraction();
    }

    private void spawnExtraPillarSegments() {
        despawnExtraPillarSegments(); // clear first
        // No actual entities spawned — the existing pillar BlockDisplay is scaled taller
    }

    private void despawnExtraPillarSegments() {
        for (UUID entityId : extraPillarIds) removeEntityIfPresent(entityId);
        extraPillarIds.clear();
    }

    /**
     * Height of the top part's bottom edge: bottom height plus pillar height minus a 0.05*sf
     * overlap. MEDIUM with height 1 gives 0.35 + 0.75 - 0.05 = 1.05. LARGE with height 2 gives
     * 0.49 + 2.1 - 0.07 = 2.52.
     */
    private double computeTopOffset() {
        float sf = pedestalSize.getScaleFactor();
        return getTargetHeight(DisplayPart.BOTTOM, sf)
                + getTargetHeight(DisplayPart.PILLAR, sf)
                - (0.05 * sf);
    }

    /**
     * World-space height each part should fill. Only the pillar grows with pedestalHeight. The
     * bottom and top stay 0.35 blocks at MEDIUM.
     */
    private double getTargetHeight(DisplayPart part, float sf) {
        return switch (part) {
            case BOTTOM -> 0.35 * sf;
            case PILLAR -> 0.75 * sf * pedestalHeight;
            case TOP -> 0.35 * sf;
        };
    }

    /**
     * Slabs count as half-height models, so their Y scale is doubled to reach the target height.
     * The match is a case-insensitive substring test for "slab", and null counts as a full block.
     */
    private double getModelHeight(String blockData) {
        if (blockData == null) return 1.0;
        if (blockData.toLowerCase().contains("slab")) return 0.5;
        return 1.0;
    }


    /**
     * Removes every tracked entity, sweeps orbitals, clears a barrier at the base and drops the
     * per-player texts. Nulling the ids afterwards makes the next getOrCreate scan or spawn
     * instead of resolving stale ids.
     */
    public void despawnAll() {
        removeEntityIfPresent(bottomDisplayId);
        removeEntityIfPresent(pillarDisplayId);
        removeEntityIfPresent(topDisplayId);
        removeEntityIfPresent(interactionId);
        removeEntityIfPresent(rewardDisplayId);
        removeEntityIfPresent(amountDisplayId);
        removeEntityIfPresent(hologramDisplayId);
        despawnExtraPillarSegments();
        despawnOrbitals();

        Location base = getBaseLocation();
        // Only a barrier is cleared. Any other block at the base is left in place.
        if (base != null && base.getBlock().getType() == Material.BARRIER) {
            base.getBlock().setType(Material.AIR);
        }

        bottomDisplayId = null;
        pillarDisplayId = null;
        topDisplayId = null;
        interactionId = null;
        rewardDisplayId = null;
        amountDisplayId = null;
        hologramDisplayId = null;


        // Per-player text displays are removed too and the map is emptied, so a later
        // updatePlayerText spawns new ones.
        for (UUID textId : playerTextDisplays.values()) {
            removeEntityIfPresent(textId);
        }
        playerTextDisplays.clear();
    }

    /**
     * Does nothing for a null id or an entity Bukkit cannot resolve, which includes entities in
     * unloaded chunks.
     */
    private void removeEntityIfPresent(UUID uuid) {
        if (uuid == null) return;
        Entity entity = Bukkit.getEntity(uuid);
        if (entity != null) entity.remove();
    }

    /**
     * Forgets and removes one player's private text display. It is a no-op when the player has
     * none.
     */
    public void removePlayerTextDisplay(UUID playerId) {
        if (playerId == null) return;
        UUID displayId = playerTextDisplays.remove(playerId);
        removeEntityIfPresent(displayId);
    }

    /**
     * The part name is stored under the display_part key, and the chunk scan uses it to tell the
     * three block displays apart.
     */
    private enum DisplayPart {
        BOTTOM, PILLAR, TOP
    }

    /**
     * Resolves or creates one block display, then places, scales and fills it. It returns null
     * when the world is missing, or when the chunk is unloaded and the tracked entity cannot be
     * resolved.
     */
    private BlockDisplay getOrCreateBlockDisplay(DisplayPart part) {
        Location base = getBaseLocation();
        if (base == null) return null;

        float sf = pedestalSize.getScaleFactor();
        // The bottom starts at the base, the pillar starts at the bottom's height minus the
        // overlap, and the top starts at computeTopOffset. At MEDIUM with height 1 these are 0,
        // 0.30 and 1.05.
        double yOffset = switch (part) {
            case BOTTOM -> 0.0;
            case PILLAR -> getTargetHeight(DisplayPart.BOTTOM, sf) - (0.05 * sf);
            case TOP -> computeTopOffset();
        };

        UUID currentId = switch (part) {
            case BOTTOM -> bottomDisplayId;
            case PILLAR -> pillarDisplayId;
            case TOP -> topDisplayId;
        };

        String blockDataString = switch (part) {
            case BOTTOM -> bottomBlockData;
            case PILLAR -> pillarBlockData;
            case TOP -> topBlockData;
        };

        BlockDisplay display = null;

        // When an id is known but not resolvable and the chunk is unloaded, nothing is spawned, so
        // no duplicate appears beside an entity that may come back with its chunk.
        if (currentId != null) {
            Entity entity = Bukkit.getEntity(currentId);
            if (entity instanceof BlockDisplay bd) {
                display = bd;
            } else if (!base.isChunkLoaded()) {
                return null;
            }
        }

        if (display == null) {
            if (!base.isChunkLoaded()) return null;

            List<Entity> candidates = new ArrayList<>();

            // Searches only the base chunk for block displays whose owner and part tags both
            // match, so a stale display from a previous run is adopted rather than duplicated.
            for (Entity e : base.getChunk().getEntities()) {
                if (e instanceof BlockDisplay) {
                    String owner = e.getPersistentDataContainer().get(OWNER_KEY, PersistentDataType.STRING);
                    String partTag = e.getPersistentDataContainer().get(new NamespacedKey("pedestals", "display_part"), PersistentDataType.STRING);

                    if (owner != null && owner.equals(id.toString()) && part.name().equals(partTag)) {
                        candidates.add(e);
                    }
                }
            }

            if (!candidates.isEmpty()) {
                // The first match is kept and recorded in the matching id field. Every other match
                // is removed, leaving one display per part.
                display = (BlockDisplay) candidates.get(0);
                display.getPersistentDataContainer().set(OWNER_KEY, PersistentDataType.STRING, id.toString());
                switch (part) {
                    case BOTTOM -> bottomDisplayId = display.getUniqueId();
                    case PILLAR -> pillarDisplayId = display.getUniqueId();
                    case TOP -> topDisplayId = display.getUniqueId();
                }
                // Block displays are positioned at the block corner (integer x and z). The
                // transformation's translation then centres the scaled model inside the block.
                Location targetLoc = new Location(base.getWorld(), base.getBlockX(), base.getBlockY() + yOffset, base.getBlockZ());
                if (display.getLocation().distanceSquared(targetLoc) > 0.001) {
                    display.teleport(targetLoc);
                }
                for (int i = 1; i < candidates.size(); i++) {
                    candidates.get(i).remove();
                }
            }
        }

        // Teleports only when the display is more than about 0.03 blocks away (squared distance
        // 0.001) or its yaw differs by more than 0.1 degrees.
        if (display != null && display.isValid()) {
            Location targetLoc = new Location(base.getWorld(), base.getBlockX(), base.getBlockY() + yOffset, base.getBlockZ());
            targetLoc.setYaw(base.getYaw()); // Apply Yaw
            if (display.getLocation().distanceSquared(targetLoc) > 0.001 || Math.abs(display.getLocation().getYaw() - targetLoc.getYaw()) > 0.1) {
                display.teleport(targetLoc);
            }
        }

        // Spawned at the block corner with the pedestal's yaw, tagged with owner and part so later
        // scans can find it, and fixed so it does not turn toward viewers.
        if (display == null) {
            Location spawnLoc = new Location(base.getWorld(), base.getBlockX(), base.getBlockY() + yOffset, base.getBlockZ());
            spawnLoc.setYaw(base.getYaw());
            display = (BlockDisplay) base.getWorld().spawnEntity(spawnLoc, EntityType.BLOCK_DISPLAY);

            display.getPersistentDataContainer().set(ENTITY_TAG, PersistentDataType.BYTE, (byte) 1);
            display.getPersistentDataContainer().set(OWNER_KEY, PersistentDataType.STRING, this.id.toString());
            display.getPersistentDataContainer().set(new NamespacedKey("pedestals", "display_part"), PersistentDataType.STRING, part.name());
            display.setBillboard(Display.Billboard.FIXED);

            switch (part) {
                case BOTTOM -> bottomDisplayId = display.getUniqueId();
                case PILLAR -> pillarDisplayId = display.getUniqueId();
                case TOP -> topDisplayId = display.getUniqueId();
            }
        }

        // The transformation is rebuilt on every call, so changes to size, height or block type
        // take effect on the next call.
        Transformation t = display.getTransformation();
        float targetY = (float) getTargetHeight(part, sf);
        float modelH = (float) switch (part) {
            case BOTTOM -> getModelHeight(bottomBlockData);
            case PILLAR -> getModelHeight(pillarBlockData);
            case TOP -> getModelHeight(topBlockData);
            default -> 1.0f;
        };

        // Target height divided by model height. A MEDIUM slab gives 0.35 / 0.5 = 0.7, and a full
        // pillar block at height 1 gives 0.75 / 1.0 = 0.75.
        float scaleY = targetY / modelH;

        if (part == DisplayPart.PILLAR) {
            // The pillar is 0.6*sf wide, offset by half the leftover width to centre it. MEDIUM
            // offsets by 0.2, and LARGE is 0.84 wide with an offset of 0.08.
            t.getScale().set(new Vector3f(0.6f * sf, scaleY, 0.6f * sf));
            t.getTranslation().set(new Vector3f((1 - 0.6f * sf) / 2f, 0f, (1 - 0.6f * sf) / 2f));
        } else if (part == DisplayPart.TOP) {
            // Slightly larger than pillar to cap it, but center it
            t.getScale().set(new Vector3f(0.8f * sf, scaleY, 0.8f * sf));
            // At MEDIUM the top is 0.8 wide with an offset of 0.1.
            t.getTranslation().set(new Vector3f((1 - 0.8f * sf) / 2f, 0f, (1 - 0.8f * sf) / 2f));
        } else {
            // BOTTOM = foundation — full footprint, centered and lifted by 0.01
            t.getScale().set(new Vector3f(1.0f * sf, scaleY, 1.0f * sf));
            // At MEDIUM the offset is 0. At LARGE the width is 1.4 and the offset is -0.2, so the
            // foundation overhangs the block on every side.
            t.getTranslation().set(new Vector3f((1 - 1.0f * sf) / 2f, 0.01f, (1 - 1.0f * sf) / 2f));
        }
        display.setTransformation(t);

        // Unparsable strings log a warning and show glass instead. The string itself is kept, so
        // each rebuild parses it again and warns again.
        if (blockDataString != null) {
            try {
                BlockData data = Bukkit.createBlockData(blockDataString);
                display.setBlock(data);
            } catch (Exception e) {
                Bukkit.getLogger().warning("[Pedestals] Invalid block data config for " + part + ": " + blockDataString);
                display.setBlock(Bukkit.createBlockData(Material.GLASS));
            }
        }

        return display;
    }

    /**
     * Resolves or creates the main floating item, then moves it, rescales it and sets its item.
     * tickSpin calls this on every tick, so the chunk scan runs only after the tracked id stops
     * resolving.
     */
    public ItemDisplay getOrCreateItemDisplay() {
        Location base = getBaseLocation();
        if (base == null) return null;

        ItemDisplay display = null;
        if (rewardDisplayId != null) {
            Entity entity = Bukkit.getEntity(rewardDisplayId);
            if (entity instanceof ItemDisplay itemDisplay) {
                display = itemDisplay;
            } else if (!base.isChunkLoaded()) {
                return null;
            }
        }

        // Computed before the lookup so an adopted, reused or new display is placed at the same
        // height.
        double displayY = computeItemDisplayY();

        if (display == null) {
            if (!base.isChunkLoaded()) return null;

            List<Entity> candidates = new ArrayList<>();
            for (Entity e : base.getChunk().getEntities()) {
                if (e instanceof ItemDisplay) {
                    String owner = e.getPersistentDataContainer().get(OWNER_KEY, PersistentDataType.STRING);
                    String orbital = e.getPersistentDataContainer().get(ORBITAL_KEY, PersistentDataType.STRING);

                    // Exclude orbitals from the main display lookup
                    if (owner != null && owner.equals(this.id.toString()) && (orbital == null || "false".equals(orbital))) {
                        // Owned, non-orbital matches are candidates. The first is kept and
                        // recorded, and the rest are removed.
                        candidates.add(e);
                    }
                }
            }

            if (!candidates.isEmpty()) {
                display = (ItemDisplay) candidates.get(0);
                display.getPersistentDataContainer().set(OWNER_KEY, PersistentDataType.STRING, this.id.toString());
                rewardDisplayId = display.getUniqueId();
                for (int i = 1; i < candidates.size(); i++) candidates.get(i).remove();
            }
        }

        if (display == null) {
            // Spawned at the centred base point plus displayY, unlike block displays, which sit at
            // the block corner.
            display = (ItemDisplay) base.getWorld().spawnEntity(base.clone().add(0, displayY, 0), EntityType.ITEM_DISPLAY);
            display.getPersistentDataContainer().set(ENTITY_TAG, PersistentDataType.BYTE, (byte) 1);
            display.getPersistentDataContainer().set(OWNER_KEY, PersistentDataType.STRING, this.id.toString());
            // Marked "false" so this display passes the main-item filter and fails isOwnedOrbital.
            display.getPersistentDataContainer().set(ORBITAL_KEY, PersistentDataType.STRING, "false");
            display.setBillboard(Display.Billboard.FIXED);
            display.setCustomNameVisible(false);
            rewardDisplayId = display.getUniqueId();
        }

        Location targetLoc = base.clone().add(0, displayY, 0);
        // Moves only when more than 0.1 blocks off. It carries over the current yaw and pitch so
        // the spin from tickSpin is not reset.
        if (display.getLocation().distanceSquared(targetLoc) > 0.01) {
            targetLoc.setYaw(display.getYaw());
            targetLoc.setPitch(display.getPitch());
            display.teleport(targetLoc);
        }


        // Block items are drawn at half size before itemScale is applied. A block with itemScale
        // 1.5 gives 0.75, and a non-block item gives 1.5.
        float baseScale = (displayItem != null && displayItem.getType().isBlock()) ? 0.5f : 1.0f;
        float finalScale = baseScale * itemScale;

        Transformation t = display.getTransformation();
        t.getScale().set(new Vector3f(finalScale, finalScale, finalScale));
        display.setTransformation(t);




        // The shadow is either 0.5 or off.
        display.setShadowRadius(shadowEnabled ? 0.5f : 0.0f);
        display.setItemStack(displayItem);
        return display;
    }

    /**
     * Height of the floating item above the base: the top part's upper surface, plus the offset's
     * difference from 1.85, plus 0.6*sf. MEDIUM with height 1 and default offset gives 1.05 + 0.35
     * + 0 + 0.6 = 2.0.
     */
    private double computeItemDisplayY() {
        if (hideBase) {
            return itemYOffset; // no structure: offset is taken directly from the base
        }
        float sf = pedestalSize.getScaleFactor();
        double topSurface = computeTopOffset() + getTargetHeight(DisplayPart.TOP, sf);
        return (float) (topSurface + (itemYOffset - 1.85) + (0.6 * sf));
    }

    /**
     * Returns null, and creates nothing, when the world is missing, there is no item or the amount
     * is 1 or less. Otherwise the label's text is rewritten with the current amount.
     */
    private TextDisplay getOrCreateAmountDisplay() {
        Location base = getBaseLocation();
        if (base == null || displayItem == null || displayItem.getAmount() <= 1) return null;

        TextDisplay display = null;
        if (amountDisplayId != null) {
            Entity entity = Bukkit.getEntity(amountDisplayId);
            if (entity instanceof TextDisplay td) {
                display = td;
            } else if (!base.isChunkLoaded()) {
                return null;
            }
        }

        double displayY = computeItemDisplayY();

        // Owned text displays tagged AMOUNT in the base chunk are adopted. The first is kept and
        // the rest removed, as with the other parts.
        if (display == null) {
            List<Entity> candidates = new ArrayList<>();
            for (Entity e : base.getChunk().getEntities()) {
                if (e instanceof TextDisplay) {
                    String owner = e.getPersistentDataContainer().get(OWNER_KEY, PersistentDataType.STRING);
                    String partTag = e.getPersistentDataContainer().get(new NamespacedKey("pedestals", "display_part"), PersistentDataType.STRING);

                    if (owner != null && owner.equals(id.toString()) && "AMOUNT".equals(partTag)) {
                        candidates.add(e);
                    }
                }
            }

            if (!candidates.isEmpty()) {
                display = (TextDisplay) candidates.get(0);
                display.getPersistentDataContainer().set(OWNER_KEY, PersistentDataType.STRING, id.toString());
                amountDisplayId = display.getUniqueId();
                for (int i = 1; i < candidates.size(); i++) candidates.get(i).remove();
            }
        }

        if (display == null) {
            // Spawned at the item's height. Its transformation shrinks and shifts it relative to
            // that point, and tickSpin later keeps it on the item's position.
            display = (TextDisplay) base.getWorld().spawnEntity(base.clone().add(0, displayY, 0), EntityType.TEXT_DISPLAY);
            display.getPersistentDataContainer().set(ENTITY_TAG, PersistentDataType.BYTE, (byte) 1);
            display.getPersistentDataContainer().set(OWNER_KEY, PersistentDataType.STRING, id.toString());
            display.getPersistentDataContainer().set(new NamespacedKey("pedestals", "display_part"), PersistentDataType.STRING, "AMOUNT");

            display.setBillboard(Display.Billboard.CENTER);
            display.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            display.setSeeThrough(false);
            display.setShadowed(true);
            display.setAlignment(TextDisplay.TextAlignment.CENTER);

            // Smaller label offset to the lower front of the item
            Transformation t = display.getTransformation();
            t.getScale().set(new Vector3f(0.7f, 0.7f, 0.7f));
            t.getTranslation().set(new Vector3f(0.4f, -0.40f, 0.10f));
            display.setTransformation(t);

            amountDisplayId = display.getUniqueId();
        }

        // Set on every call, so a changed stack amount appears the next time updateAmountDisplay
        // runs.
        display.text(Component.text("x" + displayItem.getAmount(), TextColor.color(255, 215, 0)).decorate(TextDecoration.BOLD));
        return display;
    }

    /**
     * Resolves or creates the hologram text above the pedestal and fills it through
     * updateHologram. Within this class it is reached only from updateHologram(null), and it
     * returns null while the pedestal is disabled.
     */
    private TextDisplay getOrCreateHologramDisplay() {
        Location base = getBaseLocation();
        if (base == null || !enabled) return null;

        TextDisplay display = null;

        if (hologramDisplayId != null) {
            Entity entity = Bukkit.getEntity(hologramDisplayId);
            if (entity instanceof TextDisplay td) {
                display = td;
            } else if (!base.isChunkLoaded()) {
                return null;
            }
        }


        if (display == null) {
            List<Entity> candidates = new ArrayList<>();
            for (Entity e : base.getChunk().getEntities()) {
                if (e instanceof TextDisplay) {
                    String owner = e.getPersistentDataContainer().get(OWNER_KEY, PersistentDataType.STRING);
                    String partTag = e.getPersistentDataContainer().get(new NamespacedKey("pedestals", "display_part"), PersistentDataType.STRING);

                    if (owner != null && owner.equals(id.toString()) && "HOLOGRAM".equals(partTag)) {
                        candidates.add(e);
                    }
                }
            }

            if (!candidates.isEmpty()) {
                display = (TextDisplay) candidates.get(0);
                hologramDisplayId = display.getUniqueId();
                for (int i = 1; i < candidates.size(); i++) candidates.get(i).remove();
            }
        }

        if (display == null) {
            // New holograms sit 2.2 above the top part's bottom edge, which is 3.25 at MEDIUM with
            // height 1. Existing ones are not moved.
            double displayY = computeTopOffset() + 2.20; // well above the top slab
            display = (TextDisplay) base.getWorld().spawnEntity(base.clone().add(0, displayY, 0), EntityType.TEXT_DISPLAY);
            display.getPersistentDataContainer().set(ENTITY_TAG, PersistentDataType.BYTE, (byte) 1);
            display.getPersistentDataContainer().set(OWNER_KEY, PersistentDataType.STRING, id.toString());
            display.getPersistentDataContainer().set(new NamespacedKey("pedestals", "display_part"), PersistentDataType.STRING, "HOLOGRAM");

            display.setBillboard(Display.Billboard.CENTER);
            display.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            display.setSeeThrough(false);
            display.setShadowed(true);
            display.setAlignment(TextDisplay.TextAlignment.CENTER);

            hologramDisplayId = display.getUniqueId();
        }

        // The display passed here is non-null, so updateHologram fills its text rather than
        // calling back into this method.
        updateHologram(display);
        return display;
    }

    /**
     * A null argument creates or finds the hologram, which then calls back here with a real
     * display. Otherwise the text is set from the current state.
     */
    public void updateHologram(TextDisplay display) {
        if (display == null) {
            getOrCreateHologramDisplay();
            return;
        }
        // With no item, the text is emptied and the view range shrunk to 0.01, which hides the
        // hologram without removing it.
        if (displayItem == null) {
            display.text(Component.empty());
            display.setViewRange(0.01f);
            return;
        }

        // Restores the view range that an empty pedestal shrinks, before new text is shown.
        display.setViewRange(1.0f);

        if (customDisplayName != null) {
            // Custom name replaces everything.
            display.text(MiniMessage.miniMessage().deserialize(customDisplayName));


            return;
        }

        // Item Name only
        String itemName = ItemUtils.getHumanName(displayItem);
        // Without a custom name, the text is the item's readable name from ItemUtils, tinted with
        // ColorPalette.MIST_VAPOR.
        Component text = Component.text(itemName, ColorPalette.MIST_VAPOR);

        display.text(text);
    }

    /**
     * One animation step. It does nothing while disabled, otherwise it counts the tick, may
     * rebuild the structure, then moves, spins and scales the item and keeps the amount label with
     * it.
     */
    public void tickSpin() {
        if (!enabled) return;

        tickCount++;

        // Every 40 ticks, respawn the structure if a base display has vanished
        if (tickCount % 40 == 0) {
            // Runs every 40 calls, and only when the chunk is loaded and the base is shown, so a
            // missing entity means it is gone rather than unloaded.
            Location base = getBaseLocation();
            if (base != null && base.isChunkLoaded() && !hideBase) {
                // A part counts as dead only when an id is recorded and no longer resolves. Parts
                // never spawned, with a null id, do not trigger a rebuild.
                boolean bottomDead = bottomDisplayId != null && Bukkit.getEntity(bottomDisplayId) == null;
                boolean pillarDead =
                        pillarDisplayId != null && Bukkit.getEntity(pillarDisplayId) == null;
                boolean topDead = topDisplayId != null && Bukkit.getEntity(topDisplayId) == null;

                if (bottomDead || pillarDead || topDead) {
                    // The rebuild replaces this tick's animation. Animation resumes on the next
                    // call.
                    spawnAll();
                    return;
                }
            }
        }

        // Besides returning the item, this call re-applies the unpulsed scale and the item stack
        // on every tick, so the pulse below never compounds.
        ItemDisplay display = getOrCreateItemDisplay();
        if (display == null) return;

        // A sine bob of ±0.05 blocks with a period of 2π/0.1, about 63 ticks. It is 0 when
        // breathing is off.
        double breathe = breathingEnabled ? Math.sin(tickCount * 0.1) * 0.05 : 0;
        double displayY = computeItemDisplayY();
        // getBaseLocation is non-null here, because getOrCreateItemDisplay returns a display only
        // after finding the world.
        Location loc = getBaseLocation().clone().add(0, displayY + breathe, 0);
        switch (rotationAxis) {
            case Y -> {
                // Spin about Y comes from adding rotationSpeed degrees to the entity's own yaw
                // each tick. A speed of 0 leaves the yaw unchanged.
                float newYaw = display.getYaw() + rotationSpeed;
                loc.setYaw(newYaw);
                loc.setPitch(display.getPitch());
                display.teleport(loc);
            }
            case X, Z -> {
                // Keep orientation locked while animating roll/spin via left rotation
                loc.setYaw(display.getYaw());
                loc.setPitch(display.getPitch());
                display.teleport(loc);
                if (rotationSpeed != 0f) {
                    // The angle comes from tickCount rather than being accumulated. With speed 2.5
                    // it is 90 degrees at tick 36, so missed ticks do not drift the rotation.
                    float angle = (float) Math.toRadians(tickCount * rotationSpeed);
                    Transformation t = display.getTransformation();
                    float ax = rotationAxis == RotationAxis.X ? 1f : 0f;
                    float az = rotationAxis == RotationAxis.Z ? 1f : 0f;
                    // The axis is (1, 0, 0) for X or (0, 0, 1) for Z, applied as the left
                    // rotation.
                    Quaternionf leftRot = new Quaternionf(new AxisAngle4f(angle, ax, 0f, az));
                    float baseScale = (displayItem != null && displayItem.getType().isBlock()) ? 0.5f : 1.0f;
                    float finalScale = baseScale * itemScale;
                    // Replaces the whole transformation, keeping only the translation. The scale
                    // is recomputed the same way getOrCreateItemDisplay does, and the right
                    // rotation is reset to identity.
                    display.setTransformation(new Transformation(
                            t.getTranslation(),
                            leftRot,
                            new Vector3f(finalScale, finalScale, finalScale),
                            new Quaternionf()
                    ));
                }
            }
        }

        // The amount label is teleported to the item's point, including the bob, so it moves with
        // the item.
        if (amountDisplayId != null) {
            Entity entity = Bukkit.getEntity(amountDisplayId);
            if (entity instanceof TextDisplay td) {
                td.teleport(loc);
            }
        }

        // PULSE swings the scale by ±5% with a period of about 31 ticks. It is applied last, so it
        // overrides the scale set by the X/Z branch.
        if (animationType == AnimationType.PULSE) {
            float pulse = (float) (1.0 + Math.sin(tickCount * 0.2) * 0.05);
            float baseScale = (displayItem != null && displayItem.getType().isBlock()) ? 0.5f : 1.0f;
            float finalScale = pulse * baseScale * itemScale;
            Transformation t = display.getTransformation();
            t.getScale().set(new Vector3f(finalScale, finalScale, finalScale));
            display.setTransformation(t);
        }
    }

    public AnimationType getAnimationType() {
        return animationType;
    }

    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    /**
     * Draws one particle on a path from just above the top part toward the given eye position.
     * Progress repeats every 20 ticks, so tick 25 gives 0.25 of the way.
     */
    public void spawnVortexParticles(Location targetEye, int tick) {
        Location base = getBaseLocation().add(0, computeTopOffset() + 0.5, 0);
        double progress = (tick % 20) / 20.0;

        // Lerp to eye height
        double x = base.getX() + (targetEye.getX() - base.getX()) * progress;
        double y = base.getY() + (targetEye.getY() - base.getY()) * progress;
        double z = base.getZ() + (targetEye.getZ() - base.getZ()) * progress;

        // Orbit outside of the item
        double angle = tick * 0.5;
        double offsetRadius = 0.3 * (1.0 - progress); // Orbit radius shrinks as the particle approaches the target
        x += Math.cos(angle) * offsetRadius;
        z += Math.sin(angle) * offsetRadius;

        Location particleLoc = new Location(base.getWorld(), x, y, z);
        // END_ROD for a bright core particle
        try {
            // Failures are swallowed so that a particle problem does not stop the caller's loop.
            base.getWorld().spawnParticle(Particle.END_ROD, particleLoc, 1, 0, 0, 0, 0);
        } catch (Exception ignored) {
        }
    }

    public void triggerLightning() {
        // Strikes a lightning effect at the top part's bottom edge. strikeLightningEffect is the
        // visual-only form of lightning.
        Location base = getBaseLocation().add(0, computeTopOffset(), 0);
        base.getWorld().strikeLightningEffect(base);
    }

    /**
     * Resolves or creates the clickable hitbox at the base point and sizes it to the structure.
     * Unlike the display lookups, it adopts owned Interaction entities from a box around the base
     * rather than from the whole chunk.
     */
    private Interaction getOrCreateInteraction() {
        Location base = getBaseLocation();
        if (base == null) return null;

        Interaction entity = (interactionId != null) ? (Interaction) Bukkit.getEntity(interactionId) : null;

        // When a recorded id fails to resolve and the chunk is unloaded, nothing is spawned, which
        // avoids a duplicate when the chunk returns.
        if (entity == null && interactionId != null && !base.isChunkLoaded()) {
            return null;
        }

        if (entity == null) {
            List<Entity> candidates = new ArrayList<>();
            for (Entity e : base.getWorld().getNearbyEntities(base, 1, 2, 1)) {
                if (e instanceof Interaction) {
                    String owner = e.getPersistentDataContainer().get(OWNER_KEY, PersistentDataType.STRING);
                    if (owner != null && owner.equals(id.toString())) {
                        candidates.add(e);
                    }
                }
            }

            if (!candidates.isEmpty()) {
                entity = (Interaction) candidates.get(0);
                interactionId = entity.getUniqueId();
                entity.getPersistentDataContainer().set(OWNER_KEY, PersistentDataType.STRING, id.toString());
                for (int j = 1; j < candidates.size(); j++) candidates.get(j).remove();
            }
        }

        if (entity == null) {
            entity = (Interaction) base.getWorld().spawnEntity(base, EntityType.INTERACTION);
            entity.getPersistentDataContainer().set(ENTITY_TAG, PersistentDataType.BYTE, (byte) 1);
            entity.getPersistentDataContainer().set(OWNER_KEY, PersistentDataType.STRING, id.toString());
            interactionId = entity.getUniqueId();
        }

        float sf = pedestalSize.getScaleFactor();
        // Width follows the size factor. Height reaches half a size-scaled block above the top
        // part's bottom edge plus 0.5, which is 1.05 + 0.5 + 0.5 = 2.05 at MEDIUM with height 1.
        entity.setInteractionWidth(1.0f * sf);
        entity.setInteractionHeight((float) (computeTopOffset() + (0.5 * sf) + 0.5));

        return entity;
    }


    /**
     * Asks the plugin's manager to refresh this pedestal for each online player. The manager must
     * exist, since this call does not check for null.
     */
    public void updateAllPlayerText() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Pedestals.getInstance().getPedestalManager().updateSinglePedestalForPlayer(this, player);
        }
    }

    /**
     * Creates or reuses this player's private text display, places it above the structure and sets
     * the given component. Only the component is shown.
     */
    public void updatePlayerText(Player player, String text, Component component) {
        Location base = getBaseLocation();
        if (base == null) return;

        UUID textId = playerTextDisplays.get(player.getUniqueId());
        TextDisplay display = null;

        if (textId != null) {
            Entity e = Bukkit.getEntity(textId);
            if (e instanceof TextDisplay td) {
                display = td;
            }
        }

        // Safety: check if entity is still valid in the world
        if (display != null && !display.isValid()) {
            display = null;
        }

        // A new display is needed when none is recorded or the recorded entity no longer resolves
        // or is invalid.
        if (display == null) {
            // Per-player text display, visible only to this player
            display = (TextDisplay) base.getWorld().spawnEntity(
                    base.clone().add(0, 2.5, 0),
                    EntityType.TEXT_DISPLAY
            );

            // Vertically locked: follows camera yaw with fixed pitch
            display.setBillboard(Display.Billboard.VERTICAL);
            display.setSeeThrough(true); // Allows reading through terrain
            display.setShadowed(true);

            display.getPersistentDataContainer().set(ENTITY_TAG, PersistentDataType.BYTE, (byte) 1);
            display.getPersistentDataContainer().set(OWNER_KEY, PersistentDataType.STRING, id.toString());
            display.getPersistentDataContainer().set(new NamespacedKey("pedestals", "display_part"), PersistentDataType.STRING, "PLAYER_TEXT");

            // Non-persistent, so these texts are not saved with the chunk. They live only in the
            // map and in the loaded world.
            display.setPersistent(false);
            display.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            display.setAlignment(TextDisplay.TextAlignment.CENTER);
            // Hidden from everyone by default, then shown only to this player through showEntity
            // with the plugin instance.
            display.setVisibleByDefault(false);

            playerTextDisplays.put(player.getUniqueId(), display.getUniqueId());
            player.showEntity(Pedestals.getInstance(), display);
        }

        // Position above the top of the pedestal
        float sf = pedestalSize.getScaleFactor();
        // Placed 0.5*sf plus 1.2 above the top part's bottom edge, which is 1.05 + 0.5 + 1.2 =
        // 2.75 at MEDIUM. New displays spawn at 2.5 and are moved here at once.
        double displayY = computeTopOffset() + (0.5 * sf) + 1.2;
        Location targetLoc = base.clone().add(0, displayY, 0);

        if (display.getLocation().distanceSquared(targetLoc) > 0.01) {
            display.teleport(targetLoc);
        }

        display.text(component);
        // Shown again on every update, so the display stays visible to this player after it has
        // been hidden.
        player.showEntity(Pedestals.getInstance(), display);
    }

// save/load

    public void save(ConfigurationSection section) {
        // Keys are fixed and must match those read in load. Settings are written flat or under
        // display, structure, visuals and gameplay.
        section.set("world", worldName);
        section.set("x", x);
        section.set("y", y);
        section.set("z", z);
        section.set("yaw", yaw);
        section.set("name", name);
        section.set("customDisplayName", customDisplayName);


        section.set("blocks.bottom", bottomBlockData);
        section.set("blocks.pillar", pillarBlockData);
        section.set("blocks.top", topBlockData);

        // The ItemStack is stored through the config's built-in item serialisation and read back
        // with getItemStack.
        section.set("displayItem", displayItem);

        // Crafting Settings
        section.set("enabled", enabled);
        section.set("maxCrafts", maxCrafts);
        section.set("craftsUsed", craftsUsed);
        section.set("announceCraft", announceCraft);
        section.set("resetOnCraft", resetOnCraft);
        section.set("showParticles", showParticles);

        // Display Settings
        section.set("display.itemScale", itemScale);
        section.set("display.itemYOffset", itemYOffset);
        section.set("display.rotationSpeed", rotationSpeed);
        section.set("display.rotationAxis", rotationAxis.name());
        section.set("display.breathingEnabled", breathingEnabled);
        section.set("display.shadowEnabled", shadowEnabled);
        section.set("display.animationType", animationType.name());


        // Structure Settings
        section.set("structure.hideBase", hideBase);
        section.set("structure.pedestalSize", pedestalSize.name());
        section.set("structure.pedestalHeight", pedestalHeight);

        // Visual Settings
        section.set("visuals.craftAnimation", craftAnimationEnabled);
        section.set("visuals.particleRing.enabled", particleRingEnabled);
        section.set("visuals.particleRing.type", particleType);
        section.set("visuals.particleRing.color", particleColor);
        section.set("visuals.particleRing.speed", particleSpeed);
        section.set("visuals.particleRing.radius", particleRadius);

        // Gameplay & Logic
        section.set("gameplay.permission", permission);
        section.set("gameplay.xpCost", xpCost);
        section.set("gameplay.xpCostMode", xpCostMode.name());
        section.set("gameplay.cooldownSeconds", cooldownSeconds);
        section.set("gameplay.globalCooldownSeconds", globalCooldownSeconds);
        section.set("gameplay.discoveryEnabled", discoveryEnabled);


        // Entity ids are written only when present, so a despawned pedestal saves none. The
        // hologram id and the per-player text ids are not saved.
        if (bottomDisplayId != null) section.set("entities.bottom", bottomDisplayId.toString());
        if (pillarDisplayId != null) section.set("entities.pillar", pillarDisplayId.toString());
        if (topDisplayId != null) section.set("entities.top", topDisplayId.toString());
        if (interactionId != null) section.set("entities.interaction", interactionId.toString());
        if (rewardDisplayId != null) section.set("entities.reward", rewardDisplayId.toString());
        if (amountDisplayId != null) section.set("entities.amount", amountDisplayId.toString());
        if (!extraPillarIds.isEmpty()) {
            section.set("entities.extraPillars", extraPillarIds.stream().map(UUID::toString).toList());
        }
        if (!orbitalDisplayIds.isEmpty()) {
            section.set("entities.orbitals", orbitalDisplayIds.stream().map(UUID::toString).toList());
        }

        // Type & Infusion
        section.set("type", type.name());
        if (!infusionPillarIds.isEmpty()) {
            List<String> pillars = infusionPillarIds.stream().map(UUID::toString).toList();
            section.set("infusion-pillars", pillars);
        }

        if (!prerequisitePedestalIds.isEmpty()) {
            List<String> prereqs = prerequisitePedestalIds.stream().map(UUID::toString).toList();
            section.set("gameplay.prerequisites", prereqs);
        }

        // Loot table reward
        section.set("gameplay.randomOutput", randomOutputEnabled);
        // Each loot entry becomes a map with item, weight, min and max. load casts these back, so
        // their types must survive the round trip.
        if (!lootTable.isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (LootEntry entry : lootTable) {
                Map<String, Object> map = new HashMap<>();
                map.put("item", entry.item());
                map.put("weight", entry.weight());
                map.put("min", entry.min());
                map.put("max", entry.max());
                list.add(map);
            }
            section.set("gameplay.lootTable", list);
        }

        // Recipe data goes into a freshly created recipe subsection that PedestalRecipe writes
        // itself.
        ConfigurationSection recipeSection = section.createSection("recipe");
        recipe.save(recipeSection);
    }

    public static void cleanupStrayEntities(World world) {
    }

    /**
     * Rebuilds a pedestal from a saved section. Missing keys fall back to the same defaults the
     * fields use, and no entities are spawned.
     */
    public static Pedestal load(UUID id, ConfigurationSection section) {
        String world = section.getString("world");
        double x = section.getDouble("x");
        double y = section.getDouble("y");
        double z = section.getDouble("z");
        float yaw = (float) section.getDouble("yaw", 0.0);

        // The constructor's quartz block defaults are overwritten just below. A missing blocks key
        // therefore becomes null, which leaves that display's block unset.
        Pedestal pedestal = new Pedestal(id, world, x, y, z);
        pedestal.yaw = yaw;

        pedestal.name = section.getString("name", null);
        pedestal.customDisplayName = section.getString("customDisplayName", null);

        pedestal.bottomBlockData = section.getString("blocks.bottom");
        pedestal.pillarBlockData = section.getString("blocks.pillar");
        pedestal.topBlockData = section.getString("blocks.top");


        pedestal.displayItem = section.getItemStack("displayItem");

        // Crafting Settings
        pedestal.enabled = section.getBoolean("enabled", true);
        pedestal.maxCrafts = section.getInt("maxCrafts", 0);
        pedestal.craftsUsed = section.getInt("craftsUsed", 0);
        pedestal.announceCraft = section.getBoolean("announceCraft", false);
        pedestal.resetOnCraft = section.getBoolean("resetOnCraft", true);
        pedestal.showParticles = section.getBoolean("showParticles", true);

        // Display Settings
        pedestal.itemScale = (float) section.getDouble("display.itemScale", 1.0);
        pedestal.itemYOffset = (float) section.getDouble("display.itemYOffset", 1.85);
        pedestal.rotationSpeed = (float) section.getDouble("display.rotationSpeed", 2.5);
        try {
            // An unknown enum name falls back to the default here, and the same pattern repeats
            // for the animation, size and XP mode.
            pedestal.rotationAxis = RotationAxis.valueOf(section.getString("display.rotationAxis", "Y"));
        } catch (IllegalArgumentException ignored) {
            pedestal.rotationAxis = RotationAxis.Y;
        }
        pedestal.breathingEnabled = section.getBoolean("display.breathingEnabled", true);
        pedestal.shadowEnabled = section.getBoolean("display.shadowEnabled", true);
        try {
            pedestal.animationType = AnimationType.valueOf(section.getString("display.animationType", "BREATH"));
        } catch (IllegalArgumentException ignored) {
            pedestal.animationType = AnimationType.BREATH;
        }

        // Structure Settings
        pedestal.hideBase = section.getBoolean("structure.hideBase", false);
        try {
            pedestal.pedestalSize = PedestalSize.valueOf(section.getString("structure.pedestalSize", "MEDIUM"));
        } catch (IllegalArgumentException ignored) {
            pedestal.pedestalSize = PedestalSize.MEDIUM;
        }
        // Read without the 1..5 clamp applied by setPedestalHeight.
        pedestal.pedestalHeight = section.getInt("structure.pedestalHeight", 1);

        // Visual Settings
        pedestal.craftAnimationEnabled = section.getBoolean("visuals.craftAnimation", true);
        pedestal.particleRingEnabled = section.getBoolean("visuals.particleRing.enabled", false);
        pedestal.particleType = section.getString("visuals.particleRing.type", "DUST");
        pedestal.particleColor = section.getInt("visuals.particleRing.color", 0x778DA9);
        pedestal.particleSpeed = (float) section.getDouble("visuals.particleRing.speed", 0.5);
        pedestal.particleRadius = (float) section.getDouble("visuals.particleRing.radius", 1.0);

        // Gameplay & Logic
        pedestal.permission = section.getString("gameplay.permission", null);
        pedestal.xpCost = section.getInt("gameplay.xpCost", 0);
        try {
            pedestal.xpCostMode = XpCostMode.valueOf(section.getString("gameplay.xpCostMode", "LEVELS"));
        } catch (IllegalArgumentException ignored) {
            pedestal.xpCostMode = XpCostMode.LEVELS;
        }
        pedestal.cooldownSeconds = section.getInt("gameplay.cooldownSeconds", 0);
        pedestal.globalCooldownSeconds = section.getInt("gameplay.globalCooldownSeconds", 0);
        pedestal.discoveryEnabled = section.getBoolean("gameplay.discoveryEnabled", false);

        if (section.contains("gameplay.prerequisites")) {
            // Malformed ids in the prerequisite list are skipped one by one.
            for (String uuidStr : section.getStringList("gameplay.prerequisites")) {
                try {
                    pedestal.prerequisitePedestalIds.add(UUID.fromString(uuidStr));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // Loot table reward
        pedestal.randomOutputEnabled = section.getBoolean("gameplay.randomOutput", false);
        if (section.contains("gameplay.lootTable")) {
            List<Map<?, ?>> mapList = section.getMapList("gameplay.lootTable");
            for (Map<?, ?> map : mapList) {
                try {
                    ItemStack item = (ItemStack) map.get("item");
                    // Each value is cast straight to its type. A value of another type, such as a
                    // non-int number, throws, and that whole entry is skipped.
                    int weight = (int) map.get("weight");
                    int min = (int) map.get("min");
                    int max = (int) map.get("max");
                    pedestal.lootTable.add(new LootEntry(item, weight, min, max));
                } catch (Exception ignored) {
                }
            }
        }

        // Unlike the prerequisite list, these ids are parsed without a catch, so a malformed id
        // throws IllegalArgumentException out of load.
        if (section.contains("entities.bottom"))
            pedestal.bottomDisplayId = UUID.fromString(section.getString("entities.bottom"));
        if (section.contains("entities.pillar"))
            pedestal.pillarDisplayId = UUID.fromString(section.getString("entities.pillar"));
        if (section.contains("entities.top"))
            pedestal.topDisplayId = UUID.fromString(section.getString("entities.top"));
        if (section.contains("entities.interaction"))
            pedestal.interactionId = UUID.fromString(section.getString("entities.interaction"));
        if (section.contains("entities.reward"))
            pedestal.rewardDisplayId = UUID.fromString(section.getString("entities.reward"));
        if (section.contains("entities.amount"))
            pedestal.amountDisplayId = UUID.fromString(section.getString("entities.amount"));
        if (section.contains("entities.extraPillars")) {
            for (String s : section.getStringList("entities.extraPillars"))
                pedestal.extraPillarIds.add(UUID.fromString(s));
        }
        if (section.contains("entities.orbitals")) {
            for (String s : section.getStringList("entities.orbitals"))
                pedestal.orbitalDisplayIds.add(UUID.fromString(s));
        }

        // Type & Infusion
        pedestal.type = Type.valueOf(section.getString("type", "STANDARD"));
        if (section.contains("infusion-pillars")) {
            section.getStringList("infusion-pillars").forEach(s -> pedestal.infusionPillarIds.add(UUID.fromString(s)));
        }

        ConfigurationSection recipeSection = section.getConfigurationSection("recipe");
        PedestalRecipe loadedRecipe = PedestalRecipe.load(recipeSection);
        // The recipe field is final, so the loaded ingredients are copied into the existing recipe
        // after it is cleared.
        pedestal.recipe.clear();
        pedestal.recipe.getIngredients().addAll(loadedRecipe.getIngredients());

        return pedestal;
    }

// Crafting and display settings

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enabling spawns everything at once, and disabling removes it all, including the barrier
     * block.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) spawnAll();
        else despawnAll();
    }



    public int getMaxCrafts() {
        return maxCrafts;
    }

    public void setMaxCrafts(int maxCrafts) {
        // Negative values become 0.
        this.maxCrafts = Math.max(0, maxCrafts);
    }

    public int getCraftsUsed() {
        return craftsUsed;
    }

    public void setCraftsUsed(int craftsUsed) {
        this.craftsUsed = craftsUsed;
    }


    /**
     * Adds one with no upper check against maxCrafts.
     */
    public void incrementCraftsUsed() {
        this.craftsUsed += 1;
    }

    public boolean isAnnounceCraft() {
        return announceCraft;
    }

    public void setAnnounceCraft(boolean announceCraft) {
        this.announceCraft = announceCraft;
    }

    public boolean isResetOnCraft() {
        return resetOnCraft;
    }

    public void setResetOnCraft(boolean resetOnCraft) {
        this.resetOnCraft = resetOnCraft;
    }

    public boolean isShowParticles() {
        return showParticles;
    }

    public void setShowParticles(boolean showParticles) {
        this.showParticles = showParticles;
    }


    public float getItemScale() {
        return itemScale;
    }

    public void setItemScale(float itemScale) {
        // Clamped to 0.1..3.0; for example, 5 becomes 3.0 and 0 becomes 0.1.
        this.itemScale = Math.max(0.1f, Math.min(3.0f, itemScale));
    }

    public float getItemYOffset() {
        return itemYOffset;
    }

    public void setItemYOffset(float itemYOffset) {
        this.itemYOffset = itemYOffset;
    }

    public float getRotationSpeed() {
        return rotationSpeed;
    }

    public void setRotationSpeed(float rotationSpeed) {
        this.rotationSpeed = rotationSpeed;
    }

    public RotationAxis getRotationAxis() {
        return rotationAxis;
    }

    public void setRotationAxis(RotationAxis rotationAxis) {
        this.rotationAxis = rotationAxis;
    }

    public boolean isBreathingEnabled() {
        return breathingEnabled;
    }

    public void setBreathingEnabled(boolean breathingEnabled) {
        this.breathingEnabled = breathingEnabled;
    }

    public boolean isShadowEnabled() {
        return shadowEnabled;
    }

    public void setShadowEnabled(boolean shadowEnabled) {
        this.shadowEnabled = shadowEnabled;
    }

    // Block data
    public void setBottomBlockData(String bottomBlockData) {
        // These setters only store the string. Displays change on the next
        // getOrCreateBlockDisplay, for example through spawnAll.
        this.bottomBlockData = bottomBlockData;
    }

    public void setPillarBlockData(String pillarBlockData) {
        this.pillarBlockData = pillarBlockData;
    }

    public void setTopBlockData(String topBlockData) {
        this.topBlockData = topBlockData;
    }

    public boolean isHideBase() {
        return hideBase;
    }

    public void setHideBase(boolean hideBase) {
        // Changes nothing in the world until spawnAll runs, which then removes or rebuilds the
        // base and barrier.
        this.hideBase = hideBase;
    }

    public PedestalSize getPedestalSize() {
        return pedestalSize;
    }

    public void setPedestalSize(PedestalSize pedestalSize) {
        this.pedestalSize = pedestalSize;
    }

    public int getPedestalHeight() {
        return pedestalHeight;
    }

    public void setPedestalHeight(int pedestalHeight) {
        // Clamped to 1..5, so 0 becomes 1 and 9 becomes 5.
        this.pedestalHeight = Math.max(1, Math.min(5, pedestalHeight));
    }

    public boolean isCraftAnimationEnabled() {
        return craftAnimationEnabled;
    }

    public void setCraftAnimationEnabled(boolean craftAnimationEnabled) {
        this.craftAnimationEnabled = craftAnimationEnabled;
    }

    public boolean isParticleRingEnabled() {
        return particleRingEnabled;
    }

    public void setParticleRingEnabled(boolean particleRingEnabled) {
        this.particleRingEnabled = particleRingEnabled;
    }

    public String getParticleType() {
        return particleType;
    }

    public void setParticleType(String particleType) {
        this.particleType = particleType;
    }

    public int getParticleColor() {
        return particleColor;
    }

    public void setParticleColor(int particleColor) {
        this.particleColor = particleColor;
    }

    public float getParticleSpeed() {
        return particleSpeed;
    }

    public void setParticleSpeed(float particleSpeed) {
        this.particleSpeed = particleSpeed;
    }

    public float getParticleRadius() {
        return particleRadius;
    }

    public void setParticleRadius(float particleRadius) {
        this.particleRadius = particleRadius;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        // Blank and null both mean no permission is set.
        this.permission = (permission == null || permission.isBlank()) ? null : permission;
    }

    public int getXpCost() {
        return xpCost;
    }

    public void setXpCost(int xpCost) {
        // Negative costs become 0, as do negative cooldowns in the two setters below.
        this.xpCost = Math.max(0, xpCost);
    }

    public XpCostMode getXpCostMode() {
        return xpCostMode;
    }

    public void setXpCostMode(XpCostMode xpCostMode) {
        this.xpCostMode = xpCostMode;
    }

    public int getCooldownSeconds() {
        return cooldownSeconds;
    }

    public void setCooldownSeconds(int cooldownSeconds) {
        this.cooldownSeconds = Math.max(0, cooldownSeconds);
    }

    public int getGlobalCooldownSeconds() {
        return globalCooldownSeconds;
    }

    public void setGlobalCooldownSeconds(int globalCooldownSeconds) {
        this.globalCooldownSeconds = Math.max(0, globalCooldownSeconds);
    }

    public boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public void setDiscoveryEnabled(boolean discoveryEnabled) {
        this.discoveryEnabled = discoveryEnabled;
    }


    public enum RotationAxis {Y, X, Z}

    /**
     * Each size carries the factor that scales every structure dimension. SMALL is 0.6, MEDIUM 1.0
     * and LARGE 1.4.
     */
    public enum PedestalSize {
        SMALL(0.6f), MEDIUM(1.0f), LARGE(1.4f);
        private final float scaleFactor;

        PedestalSize(float scaleFactor) {
            this.scaleFactor = scaleFactor;
        }

        public float getScaleFactor() {
            return scaleFactor;
        }
    }

    /**
     * Returns the live list, so outside changes affect reconcileOrbitals and save.
     */
    public List<UUID> getOrbitalDisplayIds() {
        return orbitalDisplayIds;
    }

    public List<UUID> getExtraPillarIds() {
        return extraPillarIds;
    }

    public Set<UUID> getPrerequisitePedestalIds() {
        return prerequisitePedestalIds;
    }

    /**
     * This class only stores, copies and serialises these values, and never interprets weight, min
     * or max itself.
     */
    public record LootEntry(ItemStack item, int weight, int min, int max) {
    }

    public List<LootEntry> getLootTable() {
        return lootTable;
    }

    public boolean isRandomOutputEnabled() {
        return randomOutputEnabled;
    }

    public void setRandomOutputEnabled(boolean enabled) {
        this.randomOutputEnabled = enabled;
    }


    /**
     * Builds an unspawned copy at the target block with a new random id. It copies settings,
     * recipe, prerequisites and loot, but not the name, custom display name, infusion pillars or
     * any entity ids. spawnAll must run for the copy to appear.
     */
    public Pedestal cloneToLocation(Location target) {
        Pedestal copy = new Pedestal(UUID.randomUUID(), target);
        copy.name = null;
        copy.bottomBlockData = this.bottomBlockData;
        copy.pillarBlockData = this.pillarBlockData;
        copy.topBlockData = this.topBlockData;
        // The item is cloned so the two pedestals never share one stack.
        copy.displayItem = (this.displayItem != null) ? this.displayItem.clone() : null;

        copy.enabled = this.enabled;
        copy.maxCrafts = this.maxCrafts;
        copy.craftsUsed = 0; // new pedestal starts fresh
        copy.announceCraft = this.announceCraft;
        copy.resetOnCraft = this.resetOnCraft;
        copy.showParticles = this.showParticles;
        copy.type = this.type;

        copy.itemScale = this.itemScale;
        copy.itemYOffset = this.itemYOffset;
        copy.rotationSpeed = this.rotationSpeed;
        copy.rotationAxis = this.rotationAxis;
        copy.breathingEnabled = this.breathingEnabled;
        copy.shadowEnabled = this.shadowEnabled;
        copy.animationType = this.animationType;
        copy.yaw = this.yaw;

        copy.hideBase = this.hideBase;
        copy.pedestalSize = this.pedestalSize;
        copy.pedestalHeight = this.pedestalHeight;

        copy.craftAnimationEnabled = this.craftAnimationEnabled;
        copy.particleRingEnabled = this.particleRingEnabled;
        copy.particleType = this.particleType;
        copy.particleColor = this.particleColor;
        copy.particleSpeed = this.particleSpeed;
        copy.particleRadius = this.particleRadius;

        copy.permission = this.permission;
        copy.xpCost = this.xpCost;
        copy.xpCostMode = this.xpCostMode;
        copy.cooldownSeconds = this.cooldownSeconds;
        copy.globalCooldownSeconds = this.globalCooldownSeconds;
        copy.discoveryEnabled = this.discoveryEnabled;

        copy.recipe.clear();
        for (PedestalRecipe.Ingredient ing : this.recipe.getIngredients()) {
            // Each ingredient template is cloned, so editing the copy's recipe leaves the source's
            // untouched.
            copy.recipe.addIngredient(ing.template().clone(), ing.amount());
        }

        copy.prerequisitePedestalIds.addAll(this.prerequisitePedestalIds);

        copy.randomOutputEnabled = this.randomOutputEnabled;
        for (LootEntry entry : this.lootTable) {
            // Loot items are cloned too, while weight, min and max are copied as values.
            copy.lootTable.add(new LootEntry(
                    entry.item().clone(), entry.weight(), entry.min(), entry.max()));
        }
        return copy;
    }

}
