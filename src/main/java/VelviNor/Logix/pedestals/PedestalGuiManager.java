/*
 * Builds and handles the chest-style menus used to edit pedestals: a three-page main editor,
 * block, recipe, infusion, display, particle, prerequisite, loot-table and template screens, plus
 * a pedestal directory and a global craft log. Each screen is an inventory whose holder is a
 * GuiContext record. The record carries the screen type, the pedestal being edited, the page and,
 * for list screens, a slot-to-UUID map that is filled while the screen is drawn. onInventoryClick
 * cancels every click in these inventories and routes it by type to a handler, which changes the
 * Pedestal, usually saves through PedestalManager when the pedestal is registered, and redraws by
 * calling the matching open method. onInventoryClose writes recipe grids back and saves registered
 * pedestals; one tick later it despawns an unregistered pedestal unless the player has moved on to
 * another of these screens.
 */
package VelviNor.Logix.pedestals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Handles the GUI lifecycle for editing pedestals and opening the pedestal list.
 * GUIs are identified by a GuiContext holder instead of fragile title-based detection.
 */
public class PedestalGuiManager implements Listener {

    // Slots for special controls in pedestal editor
    private static final int BACK_SLOT = 18;
    private static final int DELETE_SLOT = 17;
    private static final int SAVE_RECIPE_SLOT = 26;
    /**
     * Last slot of the 54-slot craft log: openCraftLog puts the Close button here and
     * handleCraftLogClick closes the view when it is clicked.
     */
    private static final int CLOSE_SLOT = 53;

    /**
     * Used only as the owner of the one-tick task scheduled in onInventoryClose.
     */
    private final Pedestals plugin;
    /**
     * Supplies the pedestal collection, registration state, saving, templates, the craft log and
     * the chat-input waiting maps that the screens use.
     */
    private final PedestalManager manager;

    // --- InventoryHolder-based GUI detection ---
    private enum GuiType {
        /**
         * One constant per screen. The holder's type decides which handler onInventoryClick calls,
         * and RECIPE also makes onInventoryClose write the grid back into the pedestal's recipe.
         */
        MAIN, BLOCKS, RECIPE, LIST, INFUSION, DISPLAY_SETTINGS,
        PARTICLE_RING, CRAFT_LOG, PREREQUISITES, LOOT_TABLE, TEMPLATE_LIST
    }

    // Marks an inventory as one of these GUIs; no backing inventory is kept.
    private record GuiContext(GuiType type, Pedestal pedestal, int page, Map<Integer, UUID> listMapping)
            implements InventoryHolder {
        /**
         * Nothing in this class calls this. Screens are recognised by an instanceof check on
         * Inventory.getHolder(), and the record's fields carry what the next click needs.
         */
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Keeps both references for the lifetime of the listener; the instance must also be registered
     * as a Bukkit listener for the two event handlers to run.
     */
    public PedestalGuiManager(Pedestals plugin, PedestalManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    /**
     * Opens page 0, the core configuration page; every Back button in the sub-screens comes back
     * through here.
     */
    public void openMainEditor(Player player, Pedestal pedestal) {
        openMainEditor(player, pedestal, 0);
    }

    /**
     * Draws one of three pages (0 core, 1 visuals, 2 advanced) into a 54-slot inventory fully
     * covered by panes, so any slot without a button shows background. The title is one-based, so
     * page index 1 reads PAGE 2. Page buttons sit in rows 1 to 3. The bottom row holds the arrows
     * at 45 and 53 and the Discard/Save/Delete footer at 48 to 50. handleMainClick reads all of
     * these by raw slot together with the page stored in the holder. A page outside 0 to 2 gets
     * only arrows and footer.
     */
    public void openMainEditor(Player player, Pedestal pedestal, int page) {
        Inventory inv = Bukkit.createInventory(new GuiContext(GuiType.MAIN, pedestal, page, null), 54,
                Component.text("PEDESTAL EDITOR - PAGE " + (page + 1), ColorPalette.MIST_VAPOR, TextDecoration.BOLD));

        fillBackground(inv, true);

        if (page == 0) {
            // CORE CONFIGURATION
            inv.setItem(13, createDisplayButton(Material.QUARTZ_SLAB, "Pedestal Blocks", "Structure",
                    "Configure bottom, pillar, and top blocks.", "Click to configure"));

            // Cloned so that renaming the preview leaves the pedestal's own reward stack
            // untouched; a barrier stands in when no reward is set.
            ItemStack preview = pedestal.getDisplayItem() != null ? pedestal.getDisplayItem().clone()
                    : new ItemStack(Material.BARRIER);
            ItemMeta pMeta = preview.getItemMeta();
            pMeta.displayName(Component.text("◆ CURRENT REWARD ◆", ColorPalette.MIST_VAPOR, TextDecoration.BOLD));
            preview.setItemMeta(pMeta);
            // Slot 22 is display-only: handleMainClick has no branch for it, so clicking the
            // preview does nothing.
            inv.setItem(22, preview);

            inv.setItem(21, createDisplayButton(Material.ITEM_FRAME, "Set Display Item", "Visuals",
                    "Use the item in your hand as the reward.", "Click while holding item"));

            inv.setItem(23, createDisplayButton(Material.BOOK, "Recipe Editor", "Crafting",
                    "Configure the items required to craft this.", "Click to edit configuration"));

            // The dye colour mirrors the enabled flag; a click on slot 10 flips it and redraws
            // this page.
            Material enabledMat = pedestal.isEnabled() ? Material.LIME_DYE : Material.GRAY_DYE;
            inv.setItem(10, createDisplayButton(enabledMat, "Pedestal Status",
                    pedestal.isEnabled() ? "ENABLED" : "DISABLED", "Toggle whether this pedestal is active.",
                    "Click to toggle"));

            // A pedestal of type INFUSION shows a beacon; any other type shows a daylight detector
            // and the STANDARD label.
            Material infusionMat = pedestal.getType() == Pedestal.Type.INFUSION ? Material.BEACON
                    : Material.DAYLIGHT_DETECTOR;
            inv.setItem(16, createDisplayButton(infusionMat, "Crafting Type",
                    pedestal.getType() == Pedestal.Type.INFUSION ? "INFUSION MASTER" : "STANDARD",
                    "Require nearby pedestals for ritual crafting.", "Click to configure infusion"));

            // CLONE UTILITY
            inv.setItem(31, createDisplayButton(Material.ARMOR_STAND, "Clone Pedestal", "Utility",
                    "Duplicate this pedestal at your feet.", "Click to clone"));
        } else if (page == 1) {
            // VISUALS & EFFECTS
            inv.setItem(10, createDisplayButton(Material.SPYGLASS, "Display Settings", "Visuals",
                    "Scale, rotation, and offsets.", "Click to open settings"));

            inv.setItem(11, createDisplayButton(Material.END_ROD, "Particle Effects", "Visuals",
                    "Ambient particle ring configuration.", "Click to open settings"));

            inv.setItem(13, createDisplayButton(Material.PAPER, "Design Templates", "Templates",
                    "Apply or save pedestal designs.", "Click to manage templates"));

            inv.setItem(20, createDisplayButton(Material.ALLAY_SPAWN_EGG, "Animations",
                    pedestal.isCraftAnimationEnabled() ? "ENABLED" : "DISABLED",
                    "Items fly to player on craft.", "Click to toggle"));

            // Stealth is the only page-1 toggle whose click also respawns the pedestal, so the
            // blocks disappear or return at once.
            inv.setItem(21, createDisplayButton(Material.BARRIER, "Stealth Mode",
                    pedestal.isHideBase() ? "HIDDEN" : "VISIBLE",
                    "Hide the pedestal blocks entirely.", "Click to toggle"));

            String visualizeStatus = pedestal.isShowParticles() ? "ENABLED" : "DISABLED";
            inv.setItem(22, createDisplayButton(Material.ENDER_PEARL, "Ritual Beams", visualizeStatus,
                    "Particle beams from pillars to master.", "Click to toggle"));

            inv.setItem(23, createDisplayButton(Material.NOTE_BLOCK, "Announcements",
                    pedestal.isAnnounceCraft() ? "ENABLED" : "DISABLED",
                    "Chat/Title message on craft.", "Click to toggle"));

            // Reset toggle, only shown for pillars
            if (manager.isPillar(pedestal.getId())) {
                // For a non-pillar, slot 24 stays a pane, and handleMainClick repeats the isPillar
                // check, so clicking it does nothing.
                inv.setItem(24, createDisplayButton(Material.CLOCK, "Pillar Reset",
                        pedestal.isResetOnCraft() ? "ENABLED" : "DISABLED",
                        "Pillar resets after master ritual.", "Click to toggle"));
            }
        } else if (page == 2) {
            // ADVANCED SETTINGS
            inv.setItem(10, createDisplayButton(Material.IRON_BARS, "Permission Gate",
                    pedestal.getPermission() != null ? pedestal.getPermission() : "None",
                    "Restrict use to specific players.", "Click to set node"));

            // Shows the cost followed by the mode's string form. A plain click asks for a number
            // in chat, while a shift-click switches between LEVELS and POINTS.
            inv.setItem(11, createDisplayButton(Material.EXPERIENCE_BOTTLE, "XP Cost",
                    pedestal.getXpCost() + " " + pedestal.getXpCostMode(),
                    "Resource requirement for crafting.", "Click to set | Shift-Toggle mode"));

            inv.setItem(19, createDisplayButton(Material.CLOCK, "User Cooldown",
                    pedestal.getCooldownSeconds() + "s", "Wait time for individual players.", "Click to set"));

            inv.setItem(20, createDisplayButton(Material.RECOVERY_COMPASS, "Global Cooldown",
                    pedestal.getGlobalCooldownSeconds() + "s", "Wait time for the whole server.", "Click to set"));

            // A maximum of zero or less means unlimited; otherwise it shows used over max, so 3
            // crafts out of 5 reads '3/5'.
            inv.setItem(13, createDisplayButton(Material.COMPARATOR, "Craft Limit",
                    pedestal.getMaxCrafts() <= 0 ? "Unlimited" : pedestal.getCraftsUsed() + "/" + pedestal.getMaxCrafts(),
                    "Total times this can be used.", "Click to set"));

            inv.setItem(15, createDisplayButton(Material.LADDER, "Discovery Mode",
                    pedestal.isDiscoveryEnabled() ? "ENABLED" : "DISABLED",
                    "Players must find this recipe first.", "Click to toggle"));

            inv.setItem(28, createDisplayButton(Material.WRITABLE_BOOK, "Requirement Tree", "Prerequisites",
                    "Must craft other pedestals first.", "Click to edit"));

            inv.setItem(29, createDisplayButton(Material.CHEST, "Random Loot Table", "RNG",
                    "Configure multiple possible outcomes.", "Click to edit"));

            inv.setItem(30, createDisplayButton(Material.BOOKSHELF, "Crafting Log", "History",
                    "Recent users who crafted here.", "Click to view"));
        }

        // Navigation Buttons
        if (page > 0) {
            // Labels are one-based while page indexes are zero-based: on index 1 this reads 'Go to
            // Page 1' and leads back to index 0.
            inv.setItem(45, createButton(Material.ARROW, "Previous Page", "Go to Page " + (page)));
        }
        if (page < 2) {
            // On index 0 this reads 'Go to Page 2'. Index 2 is the last page, so it gets no Next
            // arrow and slot 53 stays a pane.
            inv.setItem(53, createButton(Material.ARROW, "Next Page", "Go to Page " + (page + 2)));
        }

        // FOOTER (Shared across all pages)
        inv.setItem(48, createButton(Material.RED_CONCRETE, "Discard Changes", "Close without saving if new.", "Or just discard current edits."));
        // The label follows the handler: a click registers an unregistered pedestal and only saves
        // a registered one.
        inv.setItem(49, createButton(Material.LIME_CONCRETE,
                manager.isRegistered(pedestal) ? "Save Changes" : "Confirm Creation",
                "Strictly register and save this pedestal."));
        inv.setItem(50, createButton(Material.TNT, "Delete Pedestal", "Permanently remove this pedestal."));

        // The manager's per-player update for this pedestal runs after every redraw of the editor,
        // including each toggle that reopens it.
        player.openInventory(inv);
        manager.updateSinglePedestalForPlayer(pedestal, player);
    }

    /**
     * 27-slot screen with one icon per structural part; a click on 10, 13 or 16 replaces that part
     * with the block held in the main hand. Stored block data is parsed through
     * Bukkit.createBlockData only to choose the icon material. If the data is null or parsing
     * throws, the quartz default is shown and the stored value is left as it is.
     */
    private void openBlocksEditor(Player player, Pedestal pedestal) {
        Inventory inv = Bukkit.createInventory(new GuiContext(GuiType.BLOCKS, pedestal, 0, null), 27,
                Component.text("BLOCKS CONFIGURATION", ColorPalette.MIST_VAPOR, TextDecoration.BOLD));
        fillBackground(inv, true);

        // Try to show materials, fallback to defaults
        Material bottomMat = Material.SMOOTH_QUARTZ_SLAB;
        if (pedestal.getBottomBlockData() != null) {
            try { bottomMat = Bukkit.createBlockData(pedestal.getBottomBlockData()).getMaterial(); } catch (Exception ignored) {}
        }
        Material pillarMat = Material.QUARTZ_PILLAR;
        if (pedestal.getPillarBlockData() != null) {
            try { pillarMat = Bukkit.createBlockData(pedestal.getPillarBlockData()).getMaterial(); } catch (Exception ignored) {}
        }
        Material topMat = Material.SMOOTH_QUARTZ_SLAB;
        if (pedestal.getTopBlockData() != null) {
            try { topMat = Bukkit.createBlockData(pedestal.getTopBlockData()).getMaterial(); } catch (Exception ignored) {}
        }

        inv.setItem(10, createButton(bottomMat, "Bottom Block", "Click while holding the block you want."));
        inv.setItem(13, createButton(pillarMat, "Pillar Block", "Click while holding the block you want."));
        inv.setItem(16, createButton(topMat, "Top Block", "Click while holding the block you want."));
        // Slot 18 is the first slot of the bottom row; handleBlocksClick sends it back to page 0
        // of the main editor.
        inv.setItem(BACK_SLOT, createBackButton("Back to Editor"));

        player.openInventory(inv);
    }

    /**
     * Only the border is filled here, leaving the 7x4 inner grid of 28 slots free for the player
     * to place ingredient stacks. Existing ingredients are laid out in recipe order. Those past
     * the 28th are not shown, and each amount is capped at the item's maximum stack size, so an
     * ingredient needing 100 of a 64-stack item shows 64. Closing this screen or pressing slot 53
     * rebuilds the recipe from whatever the grid then holds.
     */
    private void openRecipeEditor(Player player, Pedestal pedestal) {
        Inventory inv = Bukkit.createInventory(new GuiContext(GuiType.RECIPE, pedestal, 0, null), 54,
                Component.text("RECIPE CONFIGURATION", ColorPalette.MIST_VAPOR, TextDecoration.BOLD));
        fillBackground(inv, false);

        // Place pedestal ingredients into inventory
        int[] slots = {
                10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };
        // Position in the slots array; the loop breaks once all 28 grid slots are used.
        int i = 0;
        for (PedestalRecipe.Ingredient ing : pedestal.getRecipe().getIngredients()) {
            if (i >= slots.length) break;
            // Cloned so that setting the shown amount leaves the stored template unchanged.
            ItemStack item = ing.template().clone();
            item.setAmount(Math.min(ing.amount(), item.getMaxStackSize()));
            inv.setItem(slots[i++], item);
        }

        // Both buttons replace border panes in the bottom row; handleRecipeClick checks 45 and 53
        // before treating a click as a grid edit.
        inv.setItem(45, createBackButton("Back to Editor"));
        inv.setItem(53, createButton(Material.LIME_CONCRETE,
                "☑ Create Recipe", "Save these items as the recipe."));
        player.openInventory(inv);
    }

    /**
     * Directory of all pedestals, one lodestone per pedestal from slot 0 in the manager's
     * iteration order. The map passed to the holder is filled as icons are placed, and it is the
     * same object handleListClick later reads, so a raw slot turns back into a pedestal id.
     */
    public void openPedestalList(Player player) {
        Collection<Pedestal> pedestals = manager.getPedestals();
        int count = pedestals.size();
        // Rounds the count up to whole rows. Count 0 gives ((-1)/9 + 1) * 9 = 9, because integer
        // division truncates toward zero; count 10 gives 18. Anything over 54 is capped at 54, and
        // the loop then stops after 54 icons.
        int size = Math.min(54, Math.max(9, ((count - 1) / 9 + 1) * 9));
        Map<Integer, UUID> mapping = new HashMap<>();
        Inventory inv = Bukkit.createInventory(new GuiContext(GuiType.LIST, null, 0, mapping), size,
                Component.text("PEDESTAL DIRECTORY", ColorPalette.MIST_VAPOR, TextDecoration.BOLD));
        fillBackground(inv, true);
        int slot = 0;
        for (Pedestal pedestal : pedestals) {
            if (slot >= size) break;
            ItemStack icon = new ItemStack(Material.LODESTONE);
            ItemMeta meta = icon.getItemMeta();
            Location base = pedestal.getBaseLocation();
            // A null name falls back to 'pedestal', and block coordinates are added only when a
            // base location exists, for example 'Altar @ 10,64,-3'.
            String name = pedestal.getName() != null ? pedestal.getName() : "pedestal";
            String displayName = name;
            if (base != null) {
                displayName += " @ " + base.getBlockX() + "," + base.getBlockY() + "," + base.getBlockZ();
            }
            meta.displayName(Component.text(displayName, ColorPalette.MIST_SOFT));
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("Status: " + (pedestal.isEnabled() ? "☑ ENABLED" : "✘ DISABLED"),
                    pedestal.isEnabled() ? ColorPalette.MIST_SOFT : ColorPalette.ERROR));

            // Same limit text as the editor: a max of zero or less reads Unlimited, otherwise
            // used/max.
            int max = pedestal.getMaxCrafts();
            int used = pedestal.getCraftsUsed();
            String limitText = max <= 0 ? "Unlimited" : used + "/" + max;
            lore.add(Component.text("◆ Crafts: " + limitText, ColorPalette.MIST_DARK));

            lore.add(Component.text("▶ Click to edit", ColorPalette.MIST_VAPOR));
            meta.lore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            icon.setItemMeta(meta);
            inv.setItem(slot, icon);
            // Keyed by the slot the icon occupies, so a click on any other slot finds no id.
            mapping.put(slot, pedestal.getId());
            slot++;
        }
        player.openInventory(inv);
    }

    // --- Infusion Settings GUI ---

    public void openInfusionSettings(Player player, Pedestal pedestal, int page) {
        // Lists up to 26 other pedestals per page and lets the player link or unlink each one as a
        // pillar of this master; slot 10 toggles the infusion type. Only pedestals whose base is
        // in the same world and within 10 blocks are listed, sorted by name with null names
        // treated as empty. The world filter runs before the distance filter because
        // Location.distance throws for locations in different worlds. The holder gets a fresh map,
        // and the loop fills it with slot to pedestal id for the visible page only.
        Inventory inv = Bukkit.createInventory(new GuiContext(GuiType.INFUSION, pedestal, page, new HashMap<>()), 54,
                Component.text("INFUSION SETTINGS", ColorPalette.MIST_VAPOR, TextDecoration.BOLD));
        fillBackground(inv, true);

        boolean isInfusion = pedestal.getType() == Pedestal.Type.INFUSION;
        Material typeMat = isInfusion ? Material.BEACON : Material.DAYLIGHT_DETECTOR;
        String typeName = isInfusion ? "Pillar Requirement: ON" : "Pillar Requirement: OFF";
        inv.setItem(10, createButton(typeMat, typeName, "Toggle if this master pedestal requires nearby pillars."));

        // Gather nearby pedestals (up to 10 blocks)
        List<Pedestal> nearby = manager.getPedestals().stream()
                .filter(p -> !p.getId().equals(pedestal.getId()))
                .filter(p -> p.getBaseLocation() != null && pedestal.getBaseLocation() != null)
                .filter(p -> p.getBaseLocation().getWorld().equals(pedestal.getBaseLocation().getWorld()))
                .filter(p -> p.getBaseLocation().distance(pedestal.getBaseLocation()) <= 10.0)
                .sorted(Comparator.comparing(p -> p.getName() != null ? p.getName() : ""))
                .toList();

        // 26 matches the slots array below (5 + 7 + 7 + 7), whose first row starts at 12 to keep
        // clear of the toggle at 10. With 30 nearby pedestals totalPages is 2: page 0 shows
        // indexes 0 to 25 and page 1 shows 26 to 29. end is capped at the list size.
        int pageSize = 26;
        int totalPages = (int) Math.ceil((double) nearby.size() / pageSize);
        int start = page * pageSize;
        int end = Math.min(start + pageSize, nearby.size());

        // Reads back the map from the holder just created; onInventoryClick later passes this same
        // object to handleInfusionClick.
        GuiContext ctx = (GuiContext) inv.getHolder();
        Map<Integer, UUID> mapping = ctx.listMapping();
        int[] slots = {
            12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
        };

        int slotIdx = 0;
        for (int i = start; i < end && slotIdx < slots.length; i++) {
            Pedestal p = nearby.get(i);
            int slot = slots[slotIdx++];

            // A linked pillar gets a checked box and a hidden enchantment, so its icon glints.
            boolean isLinked = pedestal.getInfusionPillarIds().contains(p.getId());
            // Uses the pillar's reward item type as the icon, falling back to a quartz pillar when
            // none is set or it is air.
            Material pillarMat = p.getDisplayItem() != null ? p.getDisplayItem().getType() : Material.QUARTZ_PILLAR;
            if (pillarMat.isAir()) pillarMat = Material.QUARTZ_PILLAR;

            String pName = p.getName() != null ? p.getName() : "Pillar Pedestal";
            ItemStack item = createButton(pillarMat, (isLinked ? "☑ " : "☐ ") + pName, "Click to link/unlink as a pillar requirement.");
            if (isLinked) {
                ItemMeta meta = item.getItemMeta();
                meta.addEnchant(Enchantment.MENDING, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                item.setItemMeta(meta);
            }
            inv.setItem(slot, item);
            mapping.put(slot, p.getId());
        }

        // Navigation
        if (page > 0) {
            inv.setItem(48, createButton(Material.ARROW, "Previous Page", "Go to page " + page));
        }
        // Next appears only when entries remain past this page, and handleInfusionClick checks
        // that slot 50 holds an arrow before advancing.
        if (end < nearby.size()) {
            inv.setItem(50, createButton(Material.ARROW, "Next Page", "Go to page " + (page + 2)));
        }
        // An empty list still reads 'Page 1 / 1' because totalPages is raised to at least 1 here.
        inv.setItem(49, createButton(Material.BOOK,
                "Page " + (page + 1) + " / " + Math.max(1, totalPages),
                "Viewing nearby pedestals."));

        inv.setItem(45, createButton(Material.ARROW, "Back", "Return to main editor."));

        player.openInventory(inv);
    }

    /**
     * Every click while one of these screens is the top inventory is cancelled first, including
     * clicks in the player's own inventory below it. Only handleRecipeClick lifts the cancel, for
     * grid slots and plain clicks in the player's inventory. Clicks by non-player entities stop
     * right after the cancel. Handlers get the pedestal and map stored in the holder, so they act
     * on the state captured when the screen was drawn.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof GuiContext ctx)) return;

        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        GuiType type = ctx.type();
        Pedestal pedestal = ctx.pedestal();
        switch (type) {
            case MAIN:
                handleMainClick(event, player, pedestal);
                break;
            case BLOCKS:
                handleBlocksClick(event, player, pedestal);
                break;
            case RECIPE:
                handleRecipeClick(event, player, pedestal);
                break;
            case LIST:
                handleListClick(event, player, ctx.listMapping());
                break;
            case INFUSION:
                handleInfusionClick(event, player, pedestal, ctx.listMapping());
                break;
            case DISPLAY_SETTINGS:
                handleDisplaySettingsClick(event, player, pedestal);
                break;
            case PARTICLE_RING:
                handleParticleRingClick(event, player, pedestal);
                break;
            case CRAFT_LOG:
                handleCraftLogClick(event, player);
                break;
            case PREREQUISITES:
                handlePrerequisitesClick(event, player, pedestal, ctx.listMapping());
                break;
            case LOOT_TABLE:
                handleLootTableClick(event, player, pedestal, ctx.listMapping());
                break;
            case TEMPLATE_LIST:
                handleTemplateListClick(event, player, pedestal, ctx);
                break;
        }
    }

    /**
     * Runs on every close of these screens, including the close that happens when one screen opens
     * another.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Inventory inv = event.getInventory();
        InventoryHolder holder = inv.getHolder();
        if (!(holder instanceof GuiContext ctx)) return;
        // LIST and CRAFT_LOG holders carry a null pedestal, so nothing below runs for them.
        Pedestal pedestal = ctx.pedestal;
        if (pedestal == null) return;

        GuiType type = ctx.type();

        // Save recipe when closing recipe editor
        if (type == GuiType.RECIPE) {
            // The grid is written back on every close, so Back, Create Recipe and simply closing
            // the window all keep the player's edits.
            saveRecipeFromInventory(inv, pedestal);
        }

        // Persist changes
        if (manager.isRegistered(pedestal)) {
            // Only registered pedestals are saved; a new pedestal stays in memory until it is
            // registered from the footer or the recipe screen.
            manager.save();
        }

        // If pedestal wasn't registered and we're closing the entire GUI stack,
        // despawn it. Use a scheduler to avoid issues with rapid inventory swaps.
        if (event.getPlayer() instanceof Player p) {
            // Deferred to the next tick because, when a handler opens the next screen, this close
            // event fires before the new inventory is in place. After the tick, an online player
            // viewing another of these screens keeps the pedestal. Otherwise, including when the
            // player has logged off, an unregistered pedestal is despawned.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (p.isOnline()) {
                    Inventory top = p.getOpenInventory().getTopInventory();
                    if (top.getHolder() instanceof GuiContext) {
                        return;
                    }
                }
                if (!manager.isRegistered(pedestal)) {
                    pedestal.despawnAll();
                }
            });
        }
    }

    /**
     * Reads the page from the holder because one slot means different buttons on each page, then
     * handles the arrows and footer, which use the same slots on every page. Toggles change the
     * pedestal and redraw the same page. Chat-input buttons close the inventory first, which runs
     * onInventoryClose and saves a registered pedestal. They then store the player id mapped to
     * the pedestal id in the matching waiting map on the manager before sending the prompt.
     */
    private void handleMainClick(InventoryClickEvent event, Player player, Pedestal pedestal) {
        int slot = event.getRawSlot();
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof GuiContext ctx)) return;
        int page = ctx.page();

        if (page == 0) {
            if (slot == 13) openBlocksEditor(player, pedestal);
            else if (slot == 21) {
                // Only a non-air main-hand stack is accepted; an empty hand gets a warning and the
                // page is not redrawn.
                ItemStack hand = player.getInventory().getItemInMainHand();
                if (hand != null && !hand.getType().isAir()) {
                    // Stores the held stack as the reward and runs the manager's name assignment
                    // on it, then redraws so the preview in slot 22 shows it.
                    pedestal.setDisplayItem(hand);
                    manager.assignNameFromDisplay(pedestal);
                    MessageUtil.send(player, MessageUtil.success("Reward set to held item."));
                    openMainEditor(player, pedestal, 0);
                } else {
                    MessageUtil.send(player, MessageUtil.warn("Hold the item you want in your hand."));
                }
            }
            else if (slot == 23) openRecipeEditor(player, pedestal);
            else if (slot == 10) { pedestal.setEnabled(!pedestal.isEnabled()); openMainEditor(player, pedestal, 0); }
            else if (slot == 16) openInfusionSettings(player, pedestal, 0);
            else if (slot == 31) {
                // Block.getLocation gives whole-block coordinates, so the clone goes on the block
                // the player stands in; the editor stays on the original pedestal.
                manager.clonePedestal(pedestal, player.getLocation().getBlock().getLocation());
                MessageUtil.send(player, MessageUtil.success("Cloned pedestal."));
                openMainEditor(player, pedestal, 0);
            }
        } else if (page == 1) {
            // Page 1: sub-screens open from 10, 11 and 13, and the toggles on 20 to 24 redraw page
            // 1. Slot 24 works only for a pillar, matching its conditional button.
            if (slot == 10) openDisplaySettings(player, pedestal);
            else if (slot == 11) openParticleRingEditor(player, pedestal);
            else if (slot == 13) openTemplateList(player, pedestal);
            else if (slot == 20) { pedestal.setCraftAnimationEnabled(!pedestal.isCraftAnimationEnabled()); openMainEditor(player, pedestal, 1); }
            else if (slot == 21) { pedestal.setHideBase(!pedestal.isHideBase()); pedestal.spawnAll(); openMainEditor(player, pedestal, 1); }
            else if (slot == 22) { pedestal.setShowParticles(!pedestal.isShowParticles()); openMainEditor(player, pedestal, 1); }
            else if (slot == 23) { pedestal.setAnnounceCraft(!pedestal.isAnnounceCraft()); openMainEditor(player, pedestal, 1); }
            else if (slot == 24 && manager.isPillar(pedestal.getId())) { pedestal.setResetOnCraft(!pedestal.isResetOnCraft()); openMainEditor(player, pedestal, 1); }
        } else if (page == 2) {
            // Page 2: value buttons close the screen and wait for chat. The XP button is the
            // exception when shift-clicked, because then it only flips the mode and redraws.
            if (slot == 10) {
                player.closeInventory();
                manager.getAwaitingPermissionInput().put(player.getUniqueId(), pedestal.getId());
                MessageUtil.send(player, MessageUtil.info("Type permission in chat or 'none' to clear."));
            } else if (slot == 11) {
                if (event.isShiftClick()) {
                    pedestal.setXpCostMode(pedestal.getXpCostMode() == Pedestal.XpCostMode.LEVELS
                            ? Pedestal.XpCostMode.POINTS : Pedestal.XpCostMode.LEVELS);
                    openMainEditor(player, pedestal, 2);
                } else {
                    player.closeInventory();
                    manager.getAwaitingXpCostInput().put(player.getUniqueId(), pedestal.getId());
                    MessageUtil.send(player, MessageUtil.info("Type XP cost in chat."));
                }
            } else if (slot == 19) {
                player.closeInventory();
                manager.getAwaitingCooldownInput().put(player.getUniqueId(), pedestal.getId());
                MessageUtil.send(player, MessageUtil.info("Type player cooldown (sec) in chat."));
            } else if (slot == 20) {
                player.closeInventory();
                manager.getAwaitingGlobalCooldownInput().put(player.getUniqueId(), pedestal.getId());
                MessageUtil.send(player, MessageUtil.info("Type global cooldown (sec) in chat."));
            } else if (slot == 13) {
                player.closeInventory();
                manager.getAwaitingLimitInput().put(player.getUniqueId(), pedestal.getId());
                MessageUtil.send(player, MessageUtil.info("Type craft limit in chat."));
            } else if (slot == 15) {
                pedestal.setDiscoveryEnabled(!pedestal.isDiscoveryEnabled());
                openMainEditor(player, pedestal, 2);
            } else if (slot == 28) {
                openPrerequisitesEditor(player, pedestal, 0);
            } else if (slot == 29) {
                openLootTableEditor(player, pedestal, 0);
            } else if (slot == 30) {
                // The craft log is global rather than tied to this pedestal; its holder has no
                // pedestal, and its Close button only closes the view.
                openCraftLog(player, 0);
            }
        }

        // Arrows and footer are checked after the page branches. Page buttons all sit below slot
        // 45, so the two groups never share a slot.
        if (slot == 45 && page > 0) {
            openMainEditor(player, pedestal, page - 1);
        } else if (slot == 53 && page < 2) {
            openMainEditor(player, pedestal, page + 1);
        } else if (slot == 48) {
            // Only an unregistered pedestal is despawned here; the close that follows still goes
            // through onInventoryClose like any other close.
            if (!manager.isRegistered(pedestal)) {
                pedestal.despawnAll();
            }
            player.closeInventory();
            MessageUtil.send(player, MessageUtil.info("Editing cancelled."));
        } else if (slot == 49) {
            // Registers a new pedestal or saves an existing one. The close that follows then finds
            // it registered, so the deferred check keeps it spawned.
            if (!manager.isRegistered(pedestal)) {
                manager.registerPedestal(pedestal);
                MessageUtil.send(player, MessageUtil.success("New pedestal created!"));
            } else {
                manager.save();
                MessageUtil.send(player, MessageUtil.success("Changes saved."));
            }
            player.closeInventory();
        } else if (slot == 50) {
            // Deletes through the manager before closing, so the close handler then runs against
            // the deleted pedestal.
            manager.deletePedestal(pedestal);
            player.closeInventory();
            MessageUtil.send(player, MessageUtil.error("Pedestal deleted."));
        }
    }

    /**
     * Back in slot 18 returns to main page 0. A click on one of the three part icons needs a block
     * item in the main hand. The other two parts are rebuilt from their stored data and passed
     * unchanged to setBlocks along with the new one. For example, clicking 13 while holding stone
     * keeps bottom and top and sets the pillar to stone's default block data. The screen is not
     * redrawn, so its icons change only when it is opened again.
     */
    private void handleBlocksClick(InventoryClickEvent event, Player player, Pedestal pedestal) {
        int slot = event.getRawSlot();
        if (slot == BACK_SLOT) {
            openMainEditor(player, pedestal);
            return;
        }
        if (slot == 10 || slot == 13 || slot == 16) {
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hand == null || hand.getType().isAir()) {
                MessageUtil.send(player, MessageUtil.warn("Hold the block you want in your main hand."));
                return;
            }
            // Non-block items give null and are rejected; createBlockData yields the material's
            // default state, not any state carried by the stack.
            BlockData data = hand.getType().isBlock() ? hand.getType().createBlockData() : null;
            if (data == null) {
                MessageUtil.send(player, MessageUtil.error("That item is not a block."));
                return;
            }
            // A part with no stored data stays null when passed to setBlocks.
            BlockData bottom = pedestal.getBottomBlockData() != null
                    ? Bukkit.createBlockData(pedestal.getBottomBlockData()) : null;
            BlockData pillar = pedestal.getPillarBlockData() != null
                    ? Bukkit.createBlockData(pedestal.getPillarBlockData()) : null;
            BlockData top = pedestal.getTopBlockData() != null
                    ? Bukkit.createBlockData(pedestal.getTopBlockData()) : null;
            if (slot == 10) bottom = data;
            else if (slot == 13) pillar = data;
            else if (slot == 16) top = data;
            pedestal.setBlocks(bottom, pillar, top);
            MessageUtil.send(player, MessageUtil.success("Updated pedestal blocks."));
        }
    }

    /**
     * The listener has already cancelled the click; this method decides which edits go through. In
     * the top inventory, 45 returns to the editor, and the close that follows saves the grid. 53
     * saves, registers the pedestal if it is new and returns. Other top slots are allowed only
     * inside the 28-slot grid, so border panes cannot be taken. In the player's own inventory
     * plain clicks are allowed so stacks can be picked up. Shift-clicks stay blocked because they
     * would move items into the top inventory without a chosen slot.
     */
    private void handleRecipeClick(InventoryClickEvent event, Player player, Pedestal pedestal) {
        // A click outside the window has no clicked inventory and stays cancelled.
        if (event.getClickedInventory() == null) return;
        if (event.getView().getTopInventory().equals(event.getClickedInventory())) {
            int slot = event.getRawSlot();
            if (slot == 45) {
                event.setCancelled(true);
                openMainEditor(player, pedestal);
                return;
            } else if (slot == 53) {
                event.setCancelled(true);
                // The recipe is saved before registering so the pedestal is registered with its
                // new recipe. Reopening the editor then closes this screen, and the close handler
                // reads the same grid again.
                saveRecipeFromInventory(event.getInventory(), pedestal);
                boolean isNew = !manager.isRegistered(pedestal);
                if (isNew) {
                    manager.registerPedestal(pedestal);
                    MessageUtil.send(player, MessageUtil.success("Pedestal created and recipe saved!"));
                } else {
                    manager.save();
                    MessageUtil.send(player, MessageUtil.success("Recipe saved successfully."));
                }
                openMainEditor(player, pedestal);
                return;
            }
            boolean validSlot = false;
            // Must match the grid used in openRecipeEditor and saveRecipeFromInventory.
            int[] slots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
            for (int s : slots) if (s == slot) { validSlot = true; break; }
            event.setCancelled(!validSlot);
        } else if (event.isShiftClick()) {
            event.setCancelled(true);
        } else {
            event.setCancelled(false);
        }
    }

    /**
     * Slots without an icon have no entry and are ignored. The id is looked up again because the
     * pedestal may have been deleted since the list was drawn.
     */
    private void handleListClick(InventoryClickEvent event, Player player, Map<Integer, UUID> mapping) {
        int slot = event.getRawSlot();
        if (mapping == null) return;
        UUID id = mapping.get(slot);
        if (id == null) return;
        Pedestal pedestal = manager.getPedestal(id);
        if (pedestal == null) {
            MessageUtil.send(player, MessageUtil.warn("That pedestal no longer exists."));
            return;
        }
        openMainEditor(player, pedestal);
    }

    /**
     * Rebuilds the recipe from scratch: it clears the recipe, then adds each non-air stack in the
     * 28 grid slots in row order with that stack's amount. An empty grid leaves an empty recipe,
     * and two stacks of the same item mean two separate addIngredient calls.
     */
    private void saveRecipeFromInventory(Inventory inv, Pedestal pedestal) {
        pedestal.getRecipe().clear();
        int[] slots = { 10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43 };
        for (int slot : slots) {
            ItemStack stack = inv.getItem(slot);
            if (stack != null && !stack.getType().isAir()) {
                pedestal.getRecipe().addIngredient(stack, stack.getAmount());
            }
        }
    }

    /**
     * With full set, every slot gets the pane; otherwise only the border does. For 54 slots, rows
     * is 6, so rows 0 and 5 and columns 0 and 8 are filled. That leaves exactly 10 to 16, 19 to
     * 25, 28 to 34 and 37 to 43 empty, which is the grid the recipe screen uses. The pane is built
     * once and the same stack is passed to every setItem call.
     */
    private void fillBackground(Inventory inv, boolean full) {
        ItemStack pane = new ItemStack(Material.CYAN_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        // A single space gives the pane a blank-looking name.
        meta.displayName(Component.text(" ", ColorPalette.DEEP_SEA));
        pane.setItemMeta(meta);
        if (full) {
            for (int i = 0; i < inv.getSize(); i++) {
                inv.setItem(i, pane);
            }
            return;
        }
        int size = inv.getSize();
        int rows = size / 9;
        for (int i = 0; i < size; i++) {
            int row = i / 9;
            int col = i % 9;
            if (row == 0 || row == rows - 1 || col == 0 || col == 8) {
                inv.setItem(i, pane);
            }
        }
    }

    /**
     * Plain button: the name in one colour and each lore string as its own line, with null varargs
     * giving no lore. Attribute lines are hidden so tools or armour used as icons show only this
     * text.
     */
    private ItemStack createButton(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, ColorPalette.MIST_VAPOR));
        List<Component> loreList = new ArrayList<>();
        if (lore != null) {
            for (String line : lore) loreList.add(Component.text(line, ColorPalette.MIST_SOFT));
        }
        meta.lore(loreList);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Every back button is the same arrow with the same hint; only its slot decides which handler
     * check catches it.
     */
    private ItemStack createBackButton(String name) {
        return createButton(Material.ARROW, name, "Click to go back.");
    }

    /**
     * The page comes from the holder, so toggles and link changes redraw the page being viewed.
     * Slot 10 turns STANDARD into INFUSION and any other type into STANDARD. Here type changes and
     * link edits call manager.save() whether or not the pedestal is registered.
     */
    private void handleInfusionClick(InventoryClickEvent event, Player player, Pedestal pedestal, Map<Integer, UUID> mapping) {
        int slot = event.getRawSlot();

        // Current page is stored in the GuiContext
        int page = 0;
        InventoryHolder holder = event.getInventory().getHolder();
        if (holder instanceof GuiContext ctx) {
            page = ctx.page();
        }

        // Toggle pillar requirement: Slot 10
        if (slot == 10) {
            pedestal.setType(pedestal.getType() == Pedestal.Type.STANDARD ? Pedestal.Type.INFUSION : Pedestal.Type.STANDARD);
            manager.save();
            openInfusionSettings(player, pedestal, page);
            return;
        }

        // PAGINATION
        if (slot == 48 && event.getInventory().getItem(48) != null) {
            openInfusionSettings(player, pedestal, Math.max(0, page - 1));
            return;
        }
        // Advances only when the Next arrow was drawn, which happens only while more nearby
        // pedestals remain.
        if (slot == 50 && event.getInventory().getItem(50).getType() == Material.ARROW) {
            openInfusionSettings(player, pedestal, page + 1);
            return;
        }
        if (slot == 45) {
            openMainEditor(player, pedestal);
            return;
        }

        // LINKING
        if (mapping.containsKey(slot)) {
            UUID pillarId = mapping.get(slot);
            if (pedestal.getInfusionPillarIds().contains(pillarId)) {
                pedestal.getInfusionPillarIds().remove(pillarId);
            } else {
                // When linking, a pillar whose limit is zero or less is given a limit of 1;
                // unlinking leaves limits alone. An id the manager no longer knows is still added
                // to the links.
                pedestal.getInfusionPillarIds().add(pillarId);
                // Linked pillars must have a craft limit; unlimited ones get 1.
                Pedestal pillar = manager.getPedestal(pillarId);
                if (pillar != null && pillar.getMaxCrafts() <= 0) {
                    pillar.setMaxCrafts(1);
                    MessageUtil.send(player, MessageUtil.info("Enforced 1-craft limit on " + pillar.getName() + " (Pillars cannot be infinite)."));
                }
            }
            manager.save();
            openInfusionSettings(player, pedestal, page);
        }
    }

    // --- DISPLAY SETTINGS GUI ---
    private void openDisplaySettings(Player player, Pedestal pedestal) {
        // 27-slot screen with one control per display property. Each click in
        // handleDisplaySettingsClick changes one value and redraws this screen, so the text always
        // shows the stored value. Decimals are rounded for display only, so a scale of 1.04 shows
        // as '1.0x'.
        Inventory inv = Bukkit.createInventory(new GuiContext(GuiType.DISPLAY_SETTINGS, pedestal, 0, null), 27,
                Component.text("◆ DISPLAY SETTINGS ◆", ColorPalette.MIST_VAPOR, TextDecoration.BOLD));
        fillBackground(inv, true);

        // Row 1: Core Sliders
        // Item Scale (slot 10)
        inv.setItem(10, createDisplayButton(Material.SLIME_BALL, "Item Scale",
                String.format("%.1f", pedestal.getItemScale()) + "x",
                "Resize the floating display item.", "Left-click +0.1 | Right-click -0.1"));

        // Item Y-Offset (slot 11)
        inv.setItem(11, createDisplayButton(Material.PISTON, "Y-Offset",
                String.format("%.2f", pedestal.getItemYOffset()),
                "Vertical position of the display item.", "Left-click +0.1 | Right-click -0.1"));

        // Rotation Speed (slot 12)
        inv.setItem(12, createDisplayButton(Material.COMPASS, "Rotation Speed",
                String.format("%.1f", pedestal.getRotationSpeed()) + "°/tick",
                "How fast the item spins.", "Left-click +0.5 | Right-click -0.5"));

        // Rotation Axis (slot 13)
        inv.setItem(13, createDisplayButton(Material.LODESTONE, "Rotation Axis",
                pedestal.getRotationAxis().name(),
                "Which axis the item rotates around.", "Click to cycle: Y → X → Z"));

        // Breathing Toggle (slot 14)
        Material breatheMat = pedestal.isBreathingEnabled() ? Material.LIME_DYE : Material.GRAY_DYE;
        String breatheStatus = pedestal.isBreathingEnabled() ? "☑ ENABLED" : "✘ DISABLED";
        inv.setItem(14, createDisplayButton(breatheMat, "Breathing Effect", breatheStatus,
                "Gentle floating bob animation.", "Click to toggle"));

        // Shadow Toggle (slot 15)
        Material shadowMat = pedestal.isShadowEnabled() ? Material.LIME_DYE : Material.GRAY_DYE;
        String shadowStatus = pedestal.isShadowEnabled() ? "☑ ENABLED" : "✘ DISABLED";
        inv.setItem(15, createDisplayButton(shadowMat, "Item Shadow", shadowStatus,
                "Drop shadow beneath the display item.", "Click to toggle"));

        // Pedestal Size (slot 16)
        inv.setItem(16, createDisplayButton(Material.OAK_SLAB, "Pedestal Size",
                pedestal.getPedestalSize().name(),
                "Scale preset for the base blocks.", "Click to cycle: SMALL → MEDIUM → LARGE"));

        // Height Control (slot 22)
        inv.setItem(22, createDisplayButton(Material.LADDER, "Pedestal Height",
                pedestal.getPedestalHeight() + " segment" + (pedestal.getPedestalHeight() != 1 ? "s" : ""),
                "Extra pillar segments added above the base.", "Left-click +1 | Right-click -1 (0-5)"));

        // Start Rotation (slot 19)
        inv.setItem(19, createDisplayButton(Material.ITEM_FRAME, "Base Rotation",
                String.format("%.0f", pedestal.getBaseLocation().getYaw()) + "°",
                "Start rotation of the item display.", "Left-click +45° | Right-click -45°"));

        // Animation Type (slot 20)
        inv.setItem(20, createDisplayButton(Material.ECHO_SHARD, "Animation Type",
                pedestal.getAnimationType().name(),
                "Special item animations.", "Click to cycle: NONE → PULSE"));

        // Custom Display Name (slot 17)
        String currentName = pedestal.getCustomDisplayName() != null ? pedestal.getCustomDisplayName() : "Default (Item Name)";
        // A null custom name shows the default label; changing it goes through chat from slot 17,
        // not through this screen.
        inv.setItem(17, createDisplayButton(Material.NAME_TAG, "Custom Display Name", currentName,
                "Override the pedestal's display label.", "Click to rename in chat"));

        // Back Button (slot 18)
        inv.setItem(BACK_SLOT, createBackButton("◀ Back to Editor"));

        player.openInventory(inv);
    }

    // Builds a styled button showing a title, current value, description and controls
    private ItemStack createDisplayButton(Material material, String title, String value, String description, String controls) {
        // Lore layout: a blank line, the current value in bold, a blank line, the description, a
        // blank line, a divider, then the control hint. Italic is switched off explicitly because
        // custom item names and lore render in italics by default.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text("◆ ", ColorPalette.DIM_SEA)
                .append(Component.text(title, ColorPalette.MIST_VAPOR))
                .decoration(TextDecoration.ITALIC, false));

        List<Component> lore = List.of(
                Component.text(" "),
                Component.text("  ▶ ", ColorPalette.DIM_SEA)
                        .append(Component.text(value, ColorPalette.MIST_VAPOR, TextDecoration.BOLD))
                        .decoration(TextDecoration.ITALIC, false),
                Component.text(" "),
                Component.text("  " + description, ColorPalette.MIST_SOFT)
                        .decoration(TextDecoration.ITALIC, false),
                Component.text(" "),
                Component.text("  ━━━━━━━━━━━━━━━━━━", ColorPalette.DIM_SEA)
                        .decoration(TextDecoration.ITALIC, false),
                Component.text("  " + controls, ColorPalette.MIST_DARK)
                        .decoration(TextDecoration.ITALIC, false)
        );
        meta.lore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * A slot switch with one shared tail: after any change the item display is ensured, a
     * registered pedestal is saved and the screen is redrawn. Slots with no case, such as panes,
     * return without any of that, and so do slot 17 and Back. Steps and limits: scale ±0.1 within
     * 0.1 to 5.0, Y-offset ±0.1 within -3 to 5, rotation speed ±0.5 within 0 to 20, and height ±1
     * within 0 to 5. Left-click raises and right-click lowers.
     */
    private void handleDisplaySettingsClick(InventoryClickEvent event, Player player, Pedestal pedestal) {
        int slot = event.getRawSlot();
        boolean isRight = event.isRightClick();

        switch (slot) {
            case 10 -> { // Item Scale
                float s = pedestal.getItemScale() + (isRight ? -0.1f : 0.1f);
                // Clamped after stepping: at 5.0 a left-click computes 5.1 and stores 5.0 again.
                pedestal.setItemScale(Math.max(0.1f, Math.min(5.0f, s)));
            }
            case 11 -> { // Y-Offset
                double y = pedestal.getItemYOffset() + (isRight ? -0.1 : 0.1);
                pedestal.setItemYOffset((float) Math.max(-3.0, Math.min(5.0, y)));
            }
            case 12 -> { // Rotation Speed
                float r = pedestal.getRotationSpeed() + (isRight ? -0.5f : 0.5f);
                pedestal.setRotationSpeed(Math.max(0.0f, Math.min(20.0f, r)));
            }
            case 13 -> { // Rotation Axis cycle
                Pedestal.RotationAxis[] axes = Pedestal.RotationAxis.values();
                // Steps in declaration order and wraps, so the last constant returns to the first.
                int idx = (pedestal.getRotationAxis().ordinal() + 1) % axes.length;
                pedestal.setRotationAxis(axes[idx]);
            }
            case 14 -> { // Breathing toggle
                pedestal.setBreathingEnabled(!pedestal.isBreathingEnabled());
            }
            case 15 -> { // Shadow toggle
                pedestal.setShadowEnabled(!pedestal.isShadowEnabled());
            }
            case 16 -> { // Pedestal size cycle
                Pedestal.PedestalSize[] sizes = Pedestal.PedestalSize.values();
                int idx = (pedestal.getPedestalSize().ordinal() + 1) % sizes.length;
                pedestal.setPedestalSize(sizes[idx]);
                // Size and height change the built structure, so the pedestal is respawned and the
                // manager then re-indexes its displays.
                pedestal.spawnAll(); // Respawn with new scale
                manager.indexDisplays(pedestal);
            }
            case 17 -> { // Custom display name
                // Closes the screen so the prompt is answered in chat. The waiting-map entry links
                // this player to the pedestal, and the screen is not redrawn.
                player.closeInventory();
                manager.getAwaitingDisplayNameInput().put(player.getUniqueId(), pedestal.getId());
                MessageUtil.send(player, MessageUtil.info("Type a new display name in chat."));
                MessageUtil.send(player, MessageUtil.info("Use <white>@hand</white> for held item name, or <white>reset</white> to clear."));
                return; // Don't re-open yet
            }
            case BACK_SLOT -> { openMainEditor(player, pedestal); return; }
            case 19 -> { // Base rotation
                Location loc = pedestal.getBaseLocation();
                float currentYaw = loc.getYaw();
                // Keeps yaw within 0 to 360. From 0, a right-click gives -45 % 360 = -45, then
                // +360 = 315; from 315, a left-click gives 360 % 360 = 0.
                float newYaw = (currentYaw + (isRight ? -45f : 45f)) % 360f;
                if (newYaw < 0) newYaw += 360;
                pedestal.setYaw(newYaw);
                // Respawns after storing the new yaw, as the size and height cases also do.
                pedestal.spawnAll();
            }
            case 20 -> { // Animation type cycle
                Pedestal.AnimationType[] anims = Pedestal.AnimationType.values();
                int idx = (pedestal.getAnimationType().ordinal() + 1) % anims.length;
                pedestal.setAnimationType(anims[idx]);
            }
            case 22 -> { // Pedestal height
                int h = pedestal.getPedestalHeight() + (isRight ? -1 : 1);
                pedestal.setPedestalHeight(Math.max(0, Math.min(5, h)));
                pedestal.spawnAll(); // Respawn with new height
                manager.indexDisplays(pedestal);
            }
            default -> { return; }
        }

        pedestal.getOrCreateItemDisplay(); // Make sure the item display exists
        // An unregistered pedestal is changed in memory only and is not saved here.
        if (manager.isRegistered(pedestal)) manager.save();
        openDisplaySettings(player, pedestal);
    }

    // --- PARTICLE RING GUI ---
    private void openParticleRingEditor(Player player, Pedestal pedestal) {
        // 27-slot screen: toggle at 10, type at 12, colour at 13, speed at 15, radius at 16 and
        // Back at 18. Each value button moves through a fixed list in handleParticleRingClick.
        Inventory inv = Bukkit.createInventory(new GuiContext(GuiType.PARTICLE_RING, pedestal, 0, null), 27,
                Component.text("PARTICLE RING", ColorPalette.MIST_VAPOR, TextDecoration.BOLD));
        fillBackground(inv, true);

        // Enable Toggle (slot 10)
        boolean enabled = pedestal.isParticleRingEnabled();
        inv.setItem(10, createDisplayButton(
                enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                "Particle Ring",
                enabled ? "Status: ENABLED" : "Status: DISABLED",
                "Toggle the particle ring effect.",
                "Click to toggle"
        ));

        // Particle Type (slot 12)
        String type = pedestal.getParticleType();
        inv.setItem(12, createDisplayButton(
                Material.BLAZE_POWDER,
                "Particle Type",
                "Current: " + type,
                "Cycle through effect types.",
                "Click to cycle types"
        ));

        // Color (slot 13)
        if ("DUST".equals(type)) {
            // Only the DUST type shows a colour value. The hex keeps the low 24 bits, so a stored
            // 255 prints as #0000FF.
            int rgb = pedestal.getParticleColor();
            String hex = String.format("#%06X", 0xFFFFFF & rgb);
            inv.setItem(13, createDisplayButton(
                    Material.CYAN_DYE,
                    "Color",
                    "Current: " + hex,
                    "Adjust particle color.",
                    "Click to cycle presets"
            ));
        } else {
            // For other types, a click on slot 13 still moves the stored colour to the next
            // preset; only the label differs.
            inv.setItem(13, createButton(
                    Material.GRAY_DYE,
                    "Color",
                    "Not applicable for this particle type."
            ));
        }

        // Speed (slot 15)
        float speed = pedestal.getParticleSpeed();
        inv.setItem(15, createDisplayButton(
                Material.SUGAR,
                "Rotation Speed",
                "Current: " + String.format("%.1f", speed),
                "Adjust orbit speed.",
                "Click to cycle speeds"
        ));

        // Radius (slot 16)
        double radius = pedestal.getParticleRadius();
        inv.setItem(16, createDisplayButton(
                Material.COMPASS,
                "Radius",
                "Current: " + String.format("%.1f", radius),
                "Adjust orbit radius.",
                "Click to cycle radius"
        ));

        // Back (slot 18)
        inv.setItem(BACK_SLOT, createButton(Material.ARROW, "Back", "Return to main editor."));

        player.openInventory(inv);
    }

    /**
     * Each value click moves to the next entry of a fixed list and wraps. A current value not
     * found in the list leaves idx at -1, so the first entry is chosen. For example, FLAME moves
     * to SOUL_FIRE_FLAME, TOTEM_OF_UNDYING wraps to DUST, and a speed of 0.7 jumps to 0.2. A
     * registered pedestal is saved before the screen is redrawn.
     */
    private void handleParticleRingClick(InventoryClickEvent event, Player player, Pedestal pedestal) {
        int slot = event.getRawSlot();

        switch (slot) {
            case 10 -> { // Toggle
                pedestal.setParticleRingEnabled(!pedestal.isParticleRingEnabled());
            }
            case 12 -> { // Cycle particle type
                String[] types = {"DUST", "END_ROD", "FLAME", "SOUL_FIRE_FLAME", "HAPPY_VILLAGER", "WITCH", "ENCHANT", "NOTE", "HEART", "TOTEM_OF_UNDYING"};
                String current = pedestal.getParticleType();
                int idx = -1;
                for (int i = 0; i < types.length; i++) {
                    if (types[i].equals(current)) { idx = i; break; }
                }
                pedestal.setParticleType(types[(idx + 1) % types.length]);
            }
            case 13 -> { // Cycle color presets
                if (event.isShiftClick()) {
                    player.closeInventory();
                    MessageUtil.send(player, MessageUtil.warn("Chat input for color not yet implemented. Use click to cycle presets."));
                    return;
                }
                // Nine preset values; a colour not among them restarts at the first preset.
                int[] colors = {0x778DA9, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0xFFFFFF, 0x000000};
                int current = pedestal.getParticleColor();
                int idx = -1;
                for (int i = 0; i < colors.length; i++) {
                    if (colors[i] == current) { idx = i; break; }
                }
                pedestal.setParticleColor(colors[(idx + 1) % colors.length]);
            }
            case 15 -> { // Cycle speed
                float[] speeds = {0.2f, 0.5f, 1.0f, 2.0f, 4.0f};
                float current = pedestal.getParticleSpeed();
                int idx = -1;
                for (int i = 0; i < speeds.length; i++) {
                    // Floats are matched within 0.01 rather than with ==, so a value that has
                    // picked up rounding error still finds its entry.
                    if (Math.abs(speeds[i] - current) < 0.01) { idx = i; break; }
                }
                pedestal.setParticleSpeed(speeds[(idx + 1) % speeds.length]);
            }
            case 16 -> { // Cycle radius
                float[] radii = {0.5f, 1.0f, 1.5f, 2.0f, 3.0f, 5.0f};
                float current = pedestal.getParticleRadius();
                int idx = -1;
                for (int i = 0; i < radii.length; i++) {
                    if (Math.abs(radii[i] - current) < 0.01) { idx = i; break; }
                }
                pedestal.setParticleRadius(radii[(idx + 1) % radii.length]);
            }
            case BACK_SLOT -> { openMainEditor(player, pedestal); return; }
            default -> { return; }
        }

        if (manager.isRegistered(pedestal)) manager.save();
        openParticleRingEditor(player, pedestal);
    }

    // --- CRAFT LOG GUI ---
    public void openCraftLog(Player player, int page) {
        // Shows 45 log entries per page in slots 0 to 44, on top of the background. The bottom row
        // is kept for Previous at 48, Next at 50 and Close at 53. Page 0 covers entries 0 to 44
        // and page 1 covers 45 to 89. The holder has no pedestal, so closing this view skips all
        // pedestal handling in onInventoryClose.
        Inventory inv = Bukkit.createInventory(new GuiContext(GuiType.CRAFT_LOG, null, page, null), 54,
                Component.text("CRAFT LOG (Page " + (page + 1) + ")", ColorPalette.MIST_VAPOR, TextDecoration.BOLD));
        fillBackground(inv, true);

        List<PedestalManager.CraftLogEntry> log = manager.getCraftLog();
        int perPage = 45;
        int start = page * perPage;
        int end = Math.min(start + perPage, log.size());

        for (int i = start; i < end; i++) {
            PedestalManager.CraftLogEntry entry = log.get(i);
            int slot = i - start;
            // Cloned so the added lore stays off the stored log item.
            ItemStack item = entry.item().clone();
            ItemMeta meta = item.getItemMeta();

            // Age uses the coarsest unit passed: 59000 ms reads '59s ago', exactly 60000 still
            // reads '60s ago', 125000 reads '2m ago' and 7200000 reads '2h ago'.
            long diff = System.currentTimeMillis() - entry.timestamp();
            String timeStr = (diff / 1000) + "s ago";
            if (diff > 60000) timeStr = (diff / 60000) + "m ago";
            if (diff > 3600000) timeStr = (diff / 3600000) + "h ago";

            List<Component> lore = new ArrayList<>();
            lore.add(MessageUtil.parse("<dark_gray>Timestamp: <gray>" + timeStr));
            lore.add(MessageUtil.parse("<dark_gray>Player: <gold>" + entry.playerName()));
            lore.add(MessageUtil.parse("<dark_gray>Pedestal: <aqua>" + entry.pedestalName()));
            lore.add(Component.empty());
            // The log lines come first, followed by any lore the item already had.
            if (meta.hasLore()) {
                lore.addAll(meta.lore());
            }
            meta.lore(lore);
            item.setItemMeta(meta);
            inv.setItem(slot, item);
        }

        if (page > 0) {
            inv.setItem(48, createButton(Material.ARROW, "Previous Page", "Go to page " + (page)));
        }
        if (end < log.size()) {
            inv.setItem(50, createButton(Material.ARROW, "Next Page", "Go to page " + (page + 2)));
        }
        inv.setItem(CLOSE_SLOT, createButton(Material.BARRIER, "Close", "Close the log view."));

        player.openInventory(inv);
    }

    /**
     * The page comes from the holder. Previous needs a page above 0, and Close only closes the
     * view.
     */
    private void handleCraftLogClick(InventoryClickEvent event, Player player) {
        int slot = event.getSlot();
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof GuiContext ctx)) return;
        int page = ctx.page();

        if (slot == 48 && page > 0) {
            openCraftLog(player, page - 1);
        } else if (slot == 50) {
            // The log size is read at click time. Next is allowed only while (page + 1) * 45 is
            // below it: with 90 entries, page 0 advances since 45 < 90, but page 1 does not since
            // 90 is not below 90.
            int total = manager.getCraftLog().size();
            if ((page + 1) * 45 < total) {
                openCraftLog(player, page + 1);
            }
        } else if (slot == CLOSE_SLOT) {
            player.closeInventory();
        }
    }

    // --- PREREQUISITES EDITOR ---
    public void openPrerequisitesEditor(Player player, Pedestal pedestal, int page) {
        // Lists every other pedestal, 28 per page on the inner grid, sorted by name with unnamed
        // ones last. A green pane marks a pedestal that is already a prerequisite of this one, and
        // a red pane one that is not. The holder's fresh map gets slot to pedestal id for the
        // visible page.
        Inventory inv = Bukkit.createInventory(new GuiContext(GuiType.PREREQUISITES, pedestal, page, new HashMap<>()), 54,
                Component.text("PREREQUISITES", ColorPalette.MIST_VAPOR, TextDecoration.BOLD));
        fillBackground(inv, true);

        List<Pedestal> all = manager.getPedestals().stream()
                .filter(p -> !p.getId().equals(pedestal.getId()))
                .sorted(Comparator.comparing(Pedestal::getName, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();

        GuiContext ctx = (GuiContext) inv.getHolder();
        Map<Integer, UUID> mapping = ctx.listMapping();

        int perPage = 28;
        int start = page * perPage;
        int end = Math.min(start + perPage, all.size());

        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        int slotIdx = 0;

        for (int i = start; i < end && slotIdx < slots.length; i++) {
            Pedestal p = all.get(i);
            int slot = slots[slotIdx++];
            boolean isReq = pedestal.getPrerequisitePedestalIds().contains(p.getId());

            ItemStack item = createButton(
                    isReq ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE,
                    (isReq ? "☑ " : "☐ ") + (p.getName() != null ? p.getName() : "Pedestal"),
                    "Click to toggle requirement."
            );
            inv.setItem(slot, item);
            mapping.put(slot, p.getId());
        }

        if (page > 0) inv.setItem(48, createButton(Material.ARROW, "Previous Page", "Go to page " + page));
        if (end < all.size()) inv.setItem(50, createButton(Material.ARROW, "Next Page", "Go to page " + (page + 2)));
        // Back sits in slot 53 here, where the main editor has its Next arrow.
        inv.setItem(53, createButton(Material.ARROW, "Back", "Return to main editor."));

        player.openInventory(inv);
    }

    /**
     * Grid clicks are checked first. Mapped slots all lie between 10 and 43, so they never clash
     * with 48, 50 or 53. A grid click adds or removes the id in the prerequisite collection, saves
     * a registered pedestal and redraws the same page before playing the click sound.
     */
    private void handlePrerequisitesClick(InventoryClickEvent event, Player player, Pedestal pedestal, Map<Integer, UUID> mapping) {
        int slot = event.getRawSlot();
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof GuiContext ctx)) return;

        if (mapping.containsKey(slot)) {
            UUID targetId = mapping.get(slot);
            if (pedestal.getPrerequisitePedestalIds().contains(targetId)) {
                pedestal.getPrerequisitePedestalIds().remove(targetId);
            } else {
                pedestal.getPrerequisitePedestalIds().add(targetId);
            }
            if (manager.isRegistered(pedestal)) {
                manager.save();
            }
            openPrerequisitesEditor(player, pedestal, ctx.page());
            SoundPalette.play(player, SoundPalette.UI_CLICK, 1.0f);
        } else if (slot == 48 && ctx.page() > 0) {
            openPrerequisitesEditor(player, pedestal, ctx.page() - 1);
        } else if (slot == 50 && event.getInventory().getItem(50).getType() == Material.ARROW) {
            openPrerequisitesEditor(player, pedestal, ctx.page() + 1);
        } else if (slot == 53) {
            openMainEditor(player, pedestal);
        }
    }

    // --- LOOT TABLE EDITOR ---
    public void openLootTableEditor(Player player, Pedestal pedestal, int page) {
        // Shows loot entries 28 per page on the inner grid, each with its weight and amount range.
        // The other controls are a random-output toggle at 49, paging at 48 and 50, Back at 53 and
        // an Add hint at 45. Entries are added by clicking a stack in the player's own inventory
        // and removed by clicking their icon.
        Inventory inv = Bukkit.createInventory(new GuiContext(GuiType.LOOT_TABLE, pedestal, page, new HashMap<>()), 54,
                Component.text("LOOT TABLE", ColorPalette.MIST_VAPOR, TextDecoration.BOLD));
        fillBackground(inv, true);

        // Toggle for Random Output (Slot 49)
        boolean enabled = pedestal.isRandomOutputEnabled();
        inv.setItem(49, createButton(enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                "Random Output: " + (enabled ? "ON" : "OFF"),
                "Click to toggle"));

        List<Pedestal.LootEntry> table = pedestal.getLootTable();
        GuiContext ctx = (GuiContext) inv.getHolder();
        Map<Integer, UUID> mapping = ctx.listMapping();

        int perPage = 28;
        int start = page * perPage;
        int end = Math.min(start + perPage, table.size());

        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        int slotIdx = 0;

        for (int i = start; i < end && slotIdx < slots.length; i++) {
            Pedestal.LootEntry entry = table.get(i);
            int slot = slots[slotIdx++];

            // Cloned so the replacement lore appears on the icon only.
            ItemStack icon = entry.item().clone();
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("Weight: " + entry.weight(), ColorPalette.INFO));
            lore.add(Component.text("Amount: " + entry.min() + "-" + entry.max(), ColorPalette.INFO));
            lore.add(Component.empty());
            lore.add(Component.text("Click to REMOVE", ColorPalette.ERROR));

            icon.lore(lore);
            // The stored index is the absolute table index, not the position on the page, so slot
            // 10 on page 1 maps to index 28.
            inv.setItem(slot, icon);
            // Store the entry index in the UUID's most significant bits
            mapping.put(slot, new UUID(i, 0));
        }

        if (page > 0) inv.setItem(48, createButton(Material.ARROW, "Previous Page", "Go to page " + page));
        if (end < table.size()) inv.setItem(50, createButton(Material.ARROW, "Next Page", "Go to page " + (page + 2)));
        inv.setItem(53, createButton(Material.ARROW, "Back", "Return to main editor."));

        // Drop Zone hint
        inv.setItem(45, createButton(Material.HOPPER, "Add Item", "Click an item in your inventory", "to add it to the loot table."));

        player.openInventory(inv);
    }

    /**
     * Uses the slot within the clicked inventory. Clicks in the player's own inventory are handled
     * first, so every later slot check refers to the loot screen. Adding copies the clicked stack
     * with weight 10 and both min and max set to its amount, so a stack of 3 gives 3-3. The player
     * keeps the stack because the click stays cancelled. Every change refreshes the orbitals,
     * saves a registered pedestal and redraws the current page.
     */
    private void handleLootTableClick(InventoryClickEvent event, Player player, Pedestal pedestal, Map<Integer, UUID> mapping) {
        int slot = event.getSlot();
        Inventory clickedInv = event.getClickedInventory();
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof GuiContext ctx)) return;

        if (clickedInv == player.getInventory()) {
            // Adding item to loot table
            ItemStack item = event.getCurrentItem();
            if (item != null && item.getType() != Material.AIR) {
                pedestal.getLootTable().add(new Pedestal.LootEntry(item.clone(), 10, item.getAmount(), item.getAmount()));
                pedestal.spawnOrbitals(); // Refresh visuals
                if (manager.isRegistered(pedestal)) manager.save();
                openLootTableEditor(player, pedestal, ctx.page());
                SoundPalette.play(player, SoundPalette.UI_CLICK, 1.0f);
            }
            return;
        }

        if (slot == 49) {
            pedestal.setRandomOutputEnabled(!pedestal.isRandomOutputEnabled());
            pedestal.spawnOrbitals();
            openLootTableEditor(player, pedestal, ctx.page());
            if (manager.isRegistered(pedestal)) manager.save();
            SoundPalette.play(player, SoundPalette.UI_CLICK, 1.0f);
        } else if (mapping.containsKey(slot)) {
            // Decodes the absolute index from the map. The bounds check skips removal when the
            // index no longer exists in the table.
            int index = (int) mapping.get(slot).getMostSignificantBits();
            if (index >= 0 && index < pedestal.getLootTable().size()) {
                // Removing shifts later entries down one place; the redraw that follows rebuilds
                // the map, so the icons point at the new indexes.
                pedestal.getLootTable().remove(index);
                pedestal.spawnOrbitals();
                if (manager.isRegistered(pedestal)) manager.save();
                openLootTableEditor(player, pedestal, ctx.page());
                SoundPalette.play(player, SoundPalette.UI_CLICK, 1.0f);
            }
        } else if (slot == 48 && ctx.page() > 0) {
            openLootTableEditor(player, pedestal, ctx.page() - 1);
        } else if (slot == 50 && event.getInventory().getItem(50).getType() == Material.ARROW) {
            openLootTableEditor(player, pedestal, ctx.page() + 1);
        } else if (slot == 53) {
            openMainEditor(player, pedestal);
        }
    }

    // --- DESIGN TEMPLATES ---
    public void openTemplateList(Player player, Pedestal pedestal) {
        // Copied into a list so template i goes to slot 10 + i. handleTemplateListClick rebuilds
        // the list the same way and relies on getting the same order.
        List<String> templates = new ArrayList<>(manager.getTemplateNames());
        // One row per nine names plus two more rows: 0 names gives (9/9 + 2) * 9 = 27, 9 names
        // gives (18/9 + 2) * 9 = 36 and 20 names gives 45. The size never exceeds 54.
        int size = Math.min(54, Math.max(27, ((templates.size() + 9) / 9 + 2) * 9));
        Inventory inv = Bukkit.createInventory(new GuiContext(GuiType.TEMPLATE_LIST, pedestal, 0, new HashMap<>()), size,
                Component.text("DESIGN TEMPLATES", ColorPalette.MIST_VAPOR, TextDecoration.BOLD));
        fillBackground(inv, true);

        int slot = 10;
        for (String name : templates) {
            // Names fill consecutive slots from 10 without skipping border columns and stop before
            // the bottom row, so at most size - 19 are shown; in a 27-slot screen those are slots
            // 10 to 17.
            if (slot >= size - 9) break;
            ItemStack item = createDisplayButton(Material.PAPER, name, "Stored Design", "Apply this visual design to the current pedestal.", "Left-click to apply | Right-click to overwrite with current");
            inv.setItem(slot++, item);
        }

        // Bottom-row controls are placed relative to the size: in 27 slots Save is at 22 and Back
        // at 18. The click handler recomputes the same positions from the inventory size.
        inv.setItem(size - 5, createButton(Material.WRITABLE_BOOK, "Save New Template", "Save current design as a new template.", "Type name in chat after clicking."));
        inv.setItem(size - 9, createBackButton("Back to Editor"));

        player.openInventory(inv);
    }

    /**
     * Clicks on empty slots return at once. Back and Save are recognised by their size-relative
     * slots before any template lookup. Any other slot maps to index slot - 10 in the current name
     * list. Right-click overwrites that template with this pedestal's design and left-click
     * applies it; the list is redrawn either way.
     */
    private void handleTemplateListClick(InventoryClickEvent event, Player player, Pedestal pedestal, GuiContext ctx) {
        int slot = event.getRawSlot();
        Inventory inv = event.getInventory();
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) return;

        // Back Button
        if (slot == inv.getSize() - 9) {
            openMainEditor(player, pedestal);
            return;
        }

        // Save Button
        if (slot == inv.getSize() - 5) {
            player.closeInventory();
            manager.getAwaitingTemplateSaveInput().put(player.getUniqueId(), pedestal.getId());
            MessageUtil.send(player, MessageUtil.info("Type a name for the new design template in chat."));
            return;
        }

        // Template Click
        List<String> templates = new ArrayList<>(manager.getTemplateNames());
        // Panes before slot 10 give a negative index and are ignored.
        int templateIdx = slot - 10;
        if (templateIdx >= 0 && templateIdx < templates.size()) {
            String tName = templates.get(templateIdx);
            if (event.isRightClick()) {
                manager.saveAsTemplate(tName, pedestal);
                MessageUtil.send(player, MessageUtil.success("Overwrote template '" + tName + "' with current design."));
            } else {
                manager.applyTemplate(tName, pedestal);
                MessageUtil.send(player, MessageUtil.success("Applied design template '" + tName + "'."));
            }
            openTemplateList(player, pedestal);
        }
    }
}
