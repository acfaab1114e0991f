// The start: a console stand-in of a Paper server. It boots the stand-in server in the current folder, loads
// the plug-in jars (or folders) given as arguments from their plugin.yml, enables them, joins the player Steve
// (op), then reads his actions from standard input, one per line, running one server tick after each line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Every verb acts as the current player. Once the last player quits, that player is null, and most
 * verbs then fail with a read error that handle prints.
 */
public class Console {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Server server;
    private final World world;
    private Player player;
    private boolean stopped;

    /** Boots the server in `root`, loads and enables the plug-ins and joins Steve. */
    public Console(File root, Consumer<String> out, List<File> plugins) throws Exception {
        server = new Server(root, out);
        // All verbs act in the first world.
        world = server.getWorlds().get(0);
        server.optOutOfMetrics();
        List<JavaPlugin> loaded = new ArrayList<>();
        // All plug-ins load before any is enabled, so each can find the others when it enables.
        // They enable in argument order.
        for (File file : plugins) loaded.add(server.getPluginManager().loadPlugin(file));
        for (JavaPlugin plugin : loaded) server.getPluginManager().enablePlugin(plugin);
        server.getLogger().info("Done: the stand-in server is running.");
        // Steve joins only after enabling, so plug-in join listeners see him.
        join("Steve").setOp(true);
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File("."), System.out::println, Arrays.stream(args).map(File::new).toList());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!console.stopped && (line = in.readLine()) != null) console.handle(line);
        // Input ran out without a stop verb, so the plug-ins are still disabled here.
        if (!console.stopped) console.stop();
        // System.exit ends the JVM even if plug-ins left other threads running.
        System.exit(0);
    }

    public Server getServer() { return server; }
    public Player getPlayer() { return player; }
    public boolean isStopped() { return stopped; }

    /** Acts one line as the current player, then runs one tick. */
    public void handle(String line) {
        // A blank line splits to one empty word, so words[0] always exists.
        String[] words = line.trim().split(" +");
        // only leading blanks go: `tab /pedestal ` completes an empty last word
        String rest = line.stripLeading().contains(" ") ? line.stripLeading().substring(line.stripLeading().indexOf(' ') + 1) : "";
        try {
            if (line.isBlank()) {
                // a blank line only lets a tick pass
            } else if (words[0].startsWith("/")) {
                command(player, line.trim().substring(1));
            } else {
                verb(words, rest);
            }
        } catch (RuntimeException e) {
            server.print("Cannot read line '" + line + "': " + e);
        }
        // After a stop verb, this line's tick is skipped.
        if (!stopped) server.tick();
    }

    private void verb(String[] w, String rest) {
        switch (w[0]) {
            // For console and tab, substring(1) drops the slash of the word after the verb, so
            // "console /say hi" runs "say hi". With nothing after the verb it throws, and handle
            // prints the error.
            case "console" -> command(new ConsoleCommandSender(server), rest.substring(1));
            case "tab" -> tab(rest.substring(1));
            case "chat" -> {
                AsyncChatEvent event = new AsyncChatEvent(player, Component.text(rest.strip()));
                // as on Paper, chat is handled off the main thread
                CompletableFuture.runAsync(() -> server.getPluginManager().callEvent(event)).join();
                if (!event.isCancelled()) {
                    for (Player p : server.getOnlinePlayers()) p.receive("<" + player.getName() + "> " + PLAIN.serialize(event.message()));
                }
            }
            // A third word "right" or "shift" picks the click kind; anything else is a plain
            // click.
            case "click" -> click(Integer.parseInt(w[1]), w.length > 2 ? w[2] : "");
            case "close" -> player.closeInventory();
            case "see" -> see();
            case "inv" -> inv();
            case "entities" -> {
                for (Entity e : world.getEntities()) server.print(describe(e));
            }
            case "effects" -> {
                Map<String, World.Effect> effects = world.takeEffects();
                if (effects.isEmpty()) server.print("effects: none");
                effects.forEach((k, e) -> server.print("effect " + k + " x" + e.count() + (e.last() != null ? " last @" + e.last() : "")));
            }
            case "give" -> give(w);
            case "hold" -> player.getInventory().setHeldItemSlot(Integer.parseInt(w[1]));
            case "drop" -> drop();
            case "swap" -> {
                PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(player);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    PlayerInventory inv = player.getInventory();
                    ItemStack main = inv.getItemInMainHand();
                    inv.setItemInMainHand(inv.getItemInOffHand());
                    inv.setItemInOffHand(main);
                }
            }
            case "xp" -> {
                player.setLevel(Integer.parseInt(w[1]));
                player.setExp(0);
            }
            case "tp" -> player.teleport(new Location(world, Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])));
            case "use" -> use();
            case "kill" -> {
                for (Entity e : world.getEntities()) if (e.getType().name().equalsIgnoreCase(w[1])) e.remove();
            }
            case "tick" -> {
                // handle runs one more tick afterwards, so "tick 20" passes 20 ticks in all, and
                // "tick 0" or "tick 1" pass just that one.
                for (int i = 1; i < Integer.parseInt(w[1]); i++) server.tick();
            }
            case "wait" -> {
                try {
                    // This sleeps the real time first, then catches up at 20 ticks a second. "wait
                    // 1.5" runs 29 ticks here plus handle's one, 30 in all.
                    Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 1; i < Double.parseDouble(w[1]) * 20; i++) server.tick();
            }
            case "op" -> player.setOp(true);
            case "deop" -> player.setOp(false);
            // A missing value grants the permission; any value other than "true" (in any case)
            // revokes it.
            case "perm" -> player.setPermission(w[1], w.length < 3 || Boolean.parseBoolean(w[2]));
            case "join" -> join(w[1]);
            case "as" -> {
                Player other = server.getPlayer(w[1]);
                if (other == null) server.print("No player " + w[1] + " is online.");
                else player = other;
            }
            case "quit" -> {
                server.quit(player);
                // The current player becomes any player still online, or null if none is.
                player = server.getOnlinePlayers().stream().findFirst().orElse(null);
            }
            case "unload" -> world.getChunkAt(Integer.parseInt(w[1]), Integer.parseInt(w[2])).setLoaded(false);
            case "load" -> {
                Chunk chunk = world.getChunkAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                chunk.setLoaded(true);
                // The chunk is marked loaded before the event, so listeners find it loaded.
                server.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
            }
            case "stop" -> stop();
            default -> server.print("Cannot read line: unknown verb '" + w[0] + "'.");
        }
    }

    private Player join(String name) {
        player = server.join(name);
        return player;
    }

    public void stop() {
        List<JavaPlugin> plugins = server.getPluginManager().getPlugins();
        for (int i = plugins.size() - 1; i >= 0; i--) server.getPluginManager().disablePlugin(plugins.get(i));
        server.getLogger().info("Server stopped.");
        // This ends the main loop and keeps handle from ticking again.
        stopped = true;
    }

    private PluginCommand find(String name) {
        for (JavaPlugin plugin : server.getPluginManager().getPlugins()) {
            // Names match case-insensitively, and the first enabled plug-in in getPlugins that has
            // the command wins.
            PluginCommand command = plugin.getCommand(name.toLowerCase(Locale.ROOT));
            if (command != null && plugin.isEnabled()) return command;
        }
        return null;
    }

    private void command(CommandSender sender, String text) {
        // Splitting on " +" drops a trailing empty word, so "/cmd a " passes just [a]. The label
        // keeps the typed case.
        String[] parts = text.split(" +");
        PluginCommand command = find(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void tab(String text) {
        // The -1 limit keeps a trailing empty word: "pedestal " gives args [""], which asks for
        // completions of a new word. An unknown command yields an empty list.
        String[] parts = text.split(" ", -1);
        PluginCommand command = find(parts[0]);
        List<String> options = command == null ? List.of()
                : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        player.receive("tab: " + String.join(", ", options));
    }

    private void click(int rawSlot, String how) {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, how.equals("right"), how.equals("shift"));
        // Out-of-range slots are rejected before any listener sees the event.
        if (event.getSlot() >= event.getClickedInventory().getSize()) {
            server.print("Cannot read line: no slot " + rawSlot + " in this view.");
            return;
        }
        server.getPluginManager().callEvent(event);
        // Nothing moves if a listener cancelled or switched the open inventory, since the slot
        // belongs to the old view.
        if (event.isCancelled() || player.getOpenInventory().getTopInventory() != view.getTopInventory()) return;
        Inventory clicked = event.getClickedInventory();
        ItemStack current = clicked.getItem(event.getSlot());
        if (event.isShiftClick()) {
            if (current == null) return;
            Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            // addItem maps leftovers by argument index. Index 0 is this stack's leftover, and it
            // is null when everything fit, which empties the slot.
            ItemStack left = other.addItem(current).get(0);
            clicked.setItem(event.getSlot(), left);
        } else {
            // Left and right clicks both swap whole stacks between cursor and slot; only listeners
            // can tell them apart.
            ItemStack cursor = player.getItemOnCursor();
            player.setItemOnCursor(current);
            clicked.setItem(event.getSlot(), cursor);
        }
    }

    private void see() {
        Inventory top = player.getOpenInventory().getTopInventory();
        // Slots are listed only when some other inventory is open, and cyan glass panes are left
        // out.
        if (top != player.getInventory()) {
            server.print("see: " + PLAIN.serialize(top.title()));
            for (int i = 0; i < top.getSize(); i++) {
                ItemStack item = top.getItem(i);
                if (item != null && item.getType() != Material.CYAN_STAINED_GLASS_PANE) server.print("  slot " + i + ": " + describe(item));
            }
        }
        Location at = player.getLocation();
        for (Entity e : world.getNearbyEntities(at, 16, 16, 16)) {
            // The box reaches its corners, so the distance test trims it to a 16-block sphere.
            // Displays the player cannot see are skipped.
            if (e instanceof TextDisplay text && player.canSee(text) && e.getLocation().distance(at) <= 16) {
                server.print("  text @" + e.getLocation() + ": " + PLAIN.serialize(text.text()).replace("\n", " / "));
            }
        }
    }

    private void inv() {
        PlayerInventory inv = player.getInventory();
        server.print("inv: held slot " + inv.getHeldItemSlot() + ", level " + player.getLevel()
                + ", exp " + String.format(Locale.ROOT, "%.2f", player.getExp()));
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) server.print("  slot " + i + ": " + describe(inv.getItem(i)));
        }
        if (player.getItemOnCursor() != null) server.print("  cursor: " + describe(player.getItemOnCursor()));
    }

    private static String describe(ItemStack item) {
        StringBuilder out = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) out.append(" \"").append(PLAIN.serialize(meta.displayName())).append('"');
        if (meta != null && meta.hasLore()) {
            for (Component line : meta.lore()) out.append(" | ").append(PLAIN.serialize(line));
        }
        return out.toString();
    }

    private static String describe(Entity e) {
        StringJoiner out = new StringJoiner(" ");
        out.add(e.getType() + " @" + e.getLocation() + " yaw=" + String.format(Locale.ROOT, "%.1f", e.getYaw()));
        if (e instanceof ItemDisplay d && d.getItemStack() != null) out.add("item=" + d.getItemStack().getType());
        if (e instanceof BlockDisplay d && d.getBlock() != null) out.add("block=" + d.getBlock().getAsString());
        if (e instanceof TextDisplay d) out.add("text=\"" + PLAIN.serialize(d.text()).replace("\n", " / ") + "\"");
        if (e instanceof Item d) out.add("item=" + d.getItemStack().getType() + " x" + d.getItemStack().getAmount());
        if (e instanceof Display d) {
            var t = d.getTransformation();
            // Only the x scale and the left rotation, as x, y, z, w, are shown.
            out.add(String.format(Locale.ROOT, "scale=%.2f rot=%.2f,%.2f,%.2f,%.2f", t.getScale().x(),
                    t.getLeftRotation().x(), t.getLeftRotation().y(), t.getLeftRotation().z(), t.getLeftRotation().w()));
        }
        e.getPersistentDataContainer().getValues().forEach((k, v) -> {
            // The "spawned" key is left out of the listing.
            if (!k.getKey().equals("spawned")) out.add(k.getKey() + "=" + v);
        });
        return out.toString();
    }

    private void give(String[] w) {
        // The syntax is give <material> [amount] [lore words...]. Names are case-insensitive; an
        // unknown one throws, and handle prints it.
        Material type = Material.valueOf(w[1].toUpperCase(Locale.ROOT));
        ItemStack stack = new ItemStack(type, w.length > 2 ? Integer.parseInt(w[2]) : 1);
        if (w.length > 3) stack.lore(List.of(Component.text(String.join(" ", Arrays.copyOfRange(w, 3, w.length)))));
        Item item = new Item();
        item.place(player.getLocation());
        item.setItemStack(stack);
        // The pickup event fires with a ground Item at the player before anything enters the
        // inventory; a cancel gives nothing.
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, item);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // Whatever does not fit is dropped at the player.
        for (ItemStack left : player.getInventory().addItem(stack).values()) world.dropItemNaturally(player.getLocation(), left);
    }

    private void drop() {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held.getType().isAir()) return;
        // The whole held stack is dropped before the event, so listeners get a real Item. A cancel
        // removes it and leaves the held stack.
        Item item = world.dropItemNaturally(player.getLocation(), held);
        PlayerDropItemEvent event = new PlayerDropItemEvent(player, item);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) item.remove();
        else player.getInventory().setItemInMainHand(null);
    }

    private void use() {
        Location at = player.getLocation();
        // This picks the nearest Interaction within 5 blocks by true distance; the box alone would
        // reach further at its corners.
        Entity target = world.getNearbyEntities(at, 5, 5, 5).stream()
                .filter(e -> e instanceof Interaction && e.getLocation().distance(at) <= 5)
                .min(Comparator.comparingDouble(e -> e.getLocation().distance(at))).orElse(null);
        if (target == null) {
            server.print("Nothing to use within 5 blocks.");
            return;
        }
        // Whether or not the event is cancelled, nothing more happens here.
        server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, target));
    }
}
