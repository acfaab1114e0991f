/*
 * Handles the /pedestal command and its tab completion for in-game admins. onCommand turns away
 * non-players and players lacking pedestals.admin, then dispatches on the lower-cased first
 * argument: the targeting subcommands resolve a pedestal by name or by proximity, and the rest of
 * the work goes to PedestalManager or to a menu opened through PedestalGuiManager, with each
 * outcome reported through MessageUtil. onTabComplete follows the same argument layout to suggest
 * subcommands, pedestal names and template names. The class keeps no state of its own beyond its
 * injected collaborators.
 */
package VelviNor.Logix.pedestals;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PedestalCommand implements CommandExecutor, TabCompleter {

    private final Pedestals plugin;
    /**
     * Every pedestal lookup, bulk change, template action and save goes through this manager.
     */
    private final PedestalManager manager;
    /**
     * Opens the editor, pedestal list and craft log menus.
     */
    private final PedestalGuiManager guiManager;

    public PedestalCommand(
        Pedestals plugin,
        PedestalManager manager,
        PedestalGuiManager guiManager
    ) {
        this.plugin = plugin;
        this.manager = manager;
        this.guiManager = guiManager;
    }

    @Override
    public boolean onCommand(
        @NotNull CommandSender sender,
        @NotNull Command command,
        @NotNull String label,
        @NotNull String @NotNull [] args
    ) {
        // Console and other non-player senders skip all of this and get the plain refusal at the
        // bottom.
        if (sender instanceof Player player) {
            // The permission check comes before help, so players without pedestals.admin cannot
            // see the command list either.
            if (!player.hasPermission("pedestals.admin")) {
                MessageUtil.send(
                    player,
                    MessageUtil.error(
                        "You don't have permission to use this command."
                    )
                );
                // Returning true stops Bukkit from printing the usage text from the command's
                // registration.
                return true;
            }

            // No arguments and "help" both print the list, and "HELP" or "Help" match too.
            if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
                // The same colored line is sent again after the entries, framing the help block.
                player.sendMessage(
                    MessageUtil.parse(
                        "<#1B263B>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"
                    )
                );
                // Only the heading goes through send and so carries the configured prefix; the
                // entries are parsed and sent straight to the player.
                MessageUtil.send(
                    player,
                    Component.text("PEDESTAL COMMANDS", ColorPalette.MIST_VAPOR)
                );
                // A single space sends a blank spacer line.
                player.sendMessage(" ");
                // Entries write the ColorPalette shades inline as MiniMessage hex tags: DIM_SEA
                // for the marker, MIST_SOFT for the command, MIST_DARK for arguments and
                // MIST_VAPOR for the text.
                player.sendMessage(
                    MessageUtil.parse(
                        "<#1B263B> ▶ <#778DA9>/pedestal create <#415A77>• <#E0E1DD>Create new pedestal"
                    )
                );
                player.sendMessage(
                    MessageUtil.parse(
                        "<#1B263B> ▶ <#778DA9>/pedestal edit <#415A77>[name] • <#E0E1DD>Configure pedestal"
                    )
                );
                player.sendMessage(
                    MessageUtil.parse(
                        "<#1B263B> ▶ <#778DA9>/pedestal list <#415A77>• <#E0E1DD>View directory"
                    )
                );
                player.sendMessage(
                    MessageUtil.parse(
                        "<#1B263B> ▶ <#778DA9>/pedestal move <#415A77>[name] • <#E0E1DD>Teleport to you"
                    )
                );
                player.sendMessage(
                    MessageUtil.parse(
                        "<#1B263B> ▶ <#778DA9>/pedestal toggle <#415A77>[name] • <#E0E1DD>Enable/Disable"
                    )
                );
                player.sendMessage(
                    MessageUtil.parse(
                        "<#1B263B> ▶ <#778DA9>/pedestal delete <#415A77>[name] • <#E0E1DD>Remove forever"
                    )
                );
                player.sendMessage(
                    MessageUtil.parse(
                        "<#1B263B> ▶ <#778DA9>/pedestal clone <#415A77>[name] • <#E0E1DD>Clone to your position"
                    )
                );
                player.sendMessage(
                    MessageUtil.parse(
                        "<#1B263B> ▶ <#778DA9>/pedestal enableall <#415A77>• <#E0E1DD>Enable all pedestals"
                    )
                );
                player.sendMessage(
                    MessageUtil.parse(
                        "<#1B263B> ▶ <#778DA9>/pedestal disableall <#415A77>• <#E0E1DD>Disable all pedestals"
                    )
                );
                player.sendMessage(
                    MessageUtil.parse(
                        "<#1B263B> ▶ <#778DA9>/pedestal resetall <#415A77>• <#E0E1DD>Reset all craft counts"
                    )
                );
                player.sendMessage(
                    MessageUtil.parse(
                        "<#1B263B> ▶ <#778DA9>/pedestal reset <#415A77>[name] • <#E0E1DD>Reset a pedestal's craft count"
                    )
                );
                player.sendMessage(
                    MessageUtil.parse(
                        "<#1B263B> ▶ <#778DA9>/pedestal template <#415A77>• <#E0E1DD>Manage design templates"
                    )
                );
                player.sendMessage(
                    MessageUtil.parse(
                        "<#1B263B> ▶ <#778DA9>/pedestal doctor <#415A77>• <#E0E1DD>Health report + cleanup"
                    )
                );
                player.sendMessage(" ");
                player.sendMessage(
                    MessageUtil.parse(
                        "<#1B263B>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"
                    )
                );
                return true;
            }

            // Lower-casing makes the subcommand case-insensitive, e.g. "Edit" matches "edit";
            // later arguments such as pedestal and template names are passed on as typed.
            String sub = args[0].toLowerCase();
            switch (sub) {
                case "create" -> {
                    // Snaps to the block the player stands in, so the base gets whole-block
                    // coordinates instead of the player's exact position.
                    Location base = player
                        .getLocation()
                        .getBlock()
                        .getLocation();
                    // The new pedestal gets a random id and is only spawned here; it is not handed
                    // to the manager in this branch, which is why the message tells the player to
                    // save it from the GUI.
                    Pedestal pedestal = new Pedestal(UUID.randomUUID(), base);
                    pedestal.spawnAll();
                    MessageUtil.send(
                        player,
                        MessageUtil.success(
                            "Created preview pedestal. Use the GUI to save it."
                        )
                    );
                    // The editor gets the same instance that was just spawned.
                    guiManager.openMainEditor(player, pedestal);
                }
                // These six subcommands share one lookup step, then branch again on the same sub
                // value below.
                case "edit", "toggle", "delete", "move", "clone", "reset" -> {
                    Pedestal target;
                    // Use the named pedestal if given, otherwise the nearest one within 5 blocks.
                    if (args.length >= 2) {
                        // Once a name is given there is no proximity fallback: an unknown name
                        // yields null even with a pedestal right next to the player.
                        target = manager.findByName(args[1]);
                    } else {
                        target = manager.findNearestPedestal(
                            player.getLocation(),
                            5.0
                        );
                    }

                    // Null covers both an unknown name and no pedestal within 5 blocks, and both
                    // get the same warning.
                    if (target == null) {
                        MessageUtil.send(
                            player,
                            MessageUtil.warn("No matching pedestal found.")
                        );
                        return true;
                    }

                    // The outer case has already limited sub to these six values, so exactly one
                    // branch below runs.
                    switch (sub) {
                        case "edit" -> guiManager.openMainEditor(
                            player,
                            target
                        );
                        case "move" -> {
                            // The manager performs the move; the name is read afterwards for the
                            // confirmation.
                            manager.movePedestalToPlayer(target, player);
                            MessageUtil.send(
                                player,
                                MessageUtil.success(
                                    "Moved pedestal '" +
                                        target.getName() +
                                        "' to your position."
                                )
                            );
                        }
                        case "toggle" -> {
                            // Flips the flag and then reports the new state, so a pedestal that
                            // was enabled reports "disabled".
                            target.setEnabled(!target.isEnabled());
                            MessageUtil.send(
                                player,
                                MessageUtil.info(
                                    "Pedestal '" +
                                        target.getName() +
                                        "' is now " +
                                        (target.isEnabled()
                                            ? "enabled"
                                            : "disabled") +
                                        "."
                                )
                            );
                            // setEnabled changes the pedestal object directly, so save is called
                            // here to persist it; the move, delete and clone branches make no save
                            // call of their own.
                            manager.save();
                        }
                        case "delete" -> {
                            manager.deletePedestal(target);
                            // The name is read from the object reference still held after
                            // deletion.
                            MessageUtil.send(
                                player,
                                MessageUtil.success(
                                    "Deleted pedestal '" +
                                        target.getName() +
                                        "'."
                                )
                            );
                        }
                        case "clone" -> {
                            // The copy is placed at the player's block position, snapped the same
                            // way as create, and the message reports the copy's name as the
                            // manager returns it.
                            Pedestal copy = manager.clonePedestal(
                                target,
                                player.getLocation().getBlock().getLocation()
                            );
                            MessageUtil.send(
                                player,
                                MessageUtil.success(
                                    "Cloned as '" + copy.getName() + "'."
                                )
                            );
                        }
                        case "reset" -> {
                            // Zeroes this pedestal's craft counter and saves before confirming,
                            // mirroring resetall for a single target.
                            target.setCraftsUsed(0);
                            manager.save();
                            MessageUtil.send(
                                player,
                                MessageUtil.success(
                                    "Reset craft count for '" +
                                        target.getName() +
                                        "'."
                                )
                            );
                        }
                    }
                }
                case "enableall" -> {
                    // The bulk actions need no target; each returns a count that goes into the
                    // message, e.g. "Enabled 3 pedestal(s)".
                    int count = manager.enableAll();
                    MessageUtil.send(
                        player,
                        MessageUtil.success("Enabled " + count + " pedestal(s).")
                    );
                }
                case "disableall" -> {
                    int count = manager.disableAll();
                    MessageUtil.send(
                        player,
                        MessageUtil.success(
                            "Disabled " + count + " pedestal(s)."
                        )
                    );
                }
                case "resetall" -> {
                    int count = manager.resetAll();
                    MessageUtil.send(
                        player,
                        MessageUtil.success(
                            "Reset craft counts for " + count + " pedestal(s)."
                        )
                    );
                }
                case "template" -> {
                    // A bare "template" prints usage for the three actions instead of an error.
                    if (args.length < 2) {
                        player.sendMessage(
                            MessageUtil.parse(
                                "<#1B263B> ▶ <#778DA9>/pedestal template list"
                            )
                        );
                        player.sendMessage(
                            MessageUtil.parse(
                                "<#1B263B> ▶ <#778DA9>/pedestal template save <name> [pedestal]"
                            )
                        );
                        player.sendMessage(
                            MessageUtil.parse(
                                "<#1B263B> ▶ <#778DA9>/pedestal template apply <name> [pedestal]"
                            )
                        );
                        return true;
                    }
                    // The action is case-insensitive, but the template name in args[2] is used
                    // exactly as typed.
                    String action = args[1].toLowerCase();
                    switch (action) {
                        case "list" -> {
                            player.sendMessage(
                                MessageUtil.parse(
                                    "<#1B263B>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501 <#778DA9>TEMPLATES <#1B263B>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"
                                )
                            );
                            // Names print in whatever order the manager returns them; with no
                            // templates only the header appears.
                            for (String name : manager.getTemplateNames()) {
                                player.sendMessage(
                                    MessageUtil.parse("<#1B263B> • <#E0E1DD>" + name)
                                );
                            }
                        }
                        case "save" -> {
                            // save needs at least a template name; the pedestal name in args[3] is
                            // optional.
                            if (args.length < 3) {
                                MessageUtil.send(
                                    player,
                                    MessageUtil.error(
                                        "Usage: /pedestal template save <templateName> [pedestal]"
                                    )
                                );
                                return true;
                            }
                            String tName = args[2];
                            // Same lookup rule as the shared branch above: a fourth argument
                            // selects by name, otherwise the nearest pedestal within 5 blocks is
                            // used.
                            Pedestal target =
                                args.length >= 4
                                    ? manager.findByName(args[3])
                                    : manager.findNearestPedestal(
                                          player.getLocation(),
                                          5.0
                                      );
                            if (target == null) {
                                MessageUtil.send(
                                    player,
                                    MessageUtil.warn(
                                        "No matching pedestal found."
                                    )
                                );
                                return true;
                            }
                            // Unlike apply, save does not check getTemplateNames first, so any
                            // name the player types is passed straight to the manager.
                            manager.saveAsTemplate(tName, target);
                            MessageUtil.send(
                                player,
                                MessageUtil.success(
                                    "Saved design of '" +
                                        target.getName() +
                                        "' as template '" +
                                        tName +
                                        "'."
                                )
                            );
                        }
                        case "apply" -> {
                            if (args.length < 3) {
                                MessageUtil.send(
                                    player,
                                    MessageUtil.error(
                                        "Usage: /pedestal template apply <templateName> [pedestal]"
                                    )
                                );
                                return true;
                            }
                            String tName = args[2];
                            Pedestal target =
                                args.length >= 4
                                    ? manager.findByName(args[3])
                                    : manager.findNearestPedestal(
                                          player.getLocation(),
                                          5.0
                                      );
                            // The pedestal is resolved before the template is checked, so a
                            // missing pedestal is reported even when the template name is also
                            // wrong.
                            if (target == null) {
                                MessageUtil.send(
                                    player,
                                    MessageUtil.warn(
                                        "No matching pedestal found."
                                    )
                                );
                                return true;
                            }
                            // Applying is refused unless the template name is already among the
                            // manager's saved names.
                            if (!manager.getTemplateNames().contains(tName)) {
                                MessageUtil.send(
                                    player,
                                    MessageUtil.error(
                                        "Template '" + tName + "' not found."
                                    )
                                );
                                return true;
                            }
                            manager.applyTemplate(tName, target);
                            MessageUtil.send(
                                player,
                                MessageUtil.success(
                                    "Applied template '" +
                                        tName +
                                        "' to '" +
                                        target.getName() +
                                        "'."
                                )
                            );
                        }
                        default -> MessageUtil.send(
                            player,
                            MessageUtil.error("Unknown template action.")
                        );
                    }
                }
                case "log" -> {
                    // log takes no further arguments and opens the craft log with 0 as the second
                    // argument.
                    guiManager.openCraftLog(player, 0);
                }

                case "doctor" -> {
                    // Cleanup runs first so the number removed can be shown on the last line; the
                    // counts below are all read after the cleanup has happened.
                    int removed = manager.cleanupStalePlayerTextDisplays();
                    MessageUtil.send(player, MessageUtil.info("Pedestal Health Report"));
                    // Each figure is its own prefixed message, one line per index or counter the
                    // manager exposes.
                    MessageUtil.send(player, MessageUtil.parse("<#778DA9> • Pedestals: <#E0E1DD>" + manager.getPedestals().size()));
                    MessageUtil.send(player, MessageUtil.parse("<#778DA9> • Display Index: <#E0E1DD>" + manager.getDisplayIndexCount()));
                    MessageUtil.send(player, MessageUtil.parse("<#778DA9> • Chunk Index Buckets: <#E0E1DD>" + manager.getChunkIndexCount()));
                    MessageUtil.send(player, MessageUtil.parse("<#778DA9> • Pending Chunk Deletes: <#E0E1DD>" + manager.getPendingDeleteCount()));
                    MessageUtil.send(player, MessageUtil.parse("<#778DA9> • Stale Text Removed (this run): <#E0E1DD>" + removed));
                }

                case "list" -> {
                    guiManager.openPedestalList(player);
                }
                // Any other first argument gets an error pointing to the help list.
                default -> MessageUtil.send(
                    player,
                    MessageUtil.error(
                        "Unknown subcommand. Use /pedestal help for a list."
                    )
                );
            }
        } else {
            // Sent as a plain string, without the prefix or colors, since MessageUtil is not used
            // here.
            sender.sendMessage("Only players can use this command.");
        }
        // Every path through this method returns true, so Bukkit never falls back to printing its
        // usage text.
        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(
        @NotNull CommandSender sender,
        @NotNull Command command,
        @NotNull String alias,
        @NotNull String @NotNull [] args
    ) {
        // A fresh list is built on each call, and suggestions are not filtered by what has been
        // typed so far.
        List<String> completions = new ArrayList<>();
        // The first position offers every subcommand onCommand handles except help.
        if (args.length == 1) {
            completions.add("create");
            completions.add("edit");
            completions.add("list");
            completions.add("move");
            completions.add("toggle");
            completions.add("delete");
            completions.add("clone");
            completions.add("enableall");
            completions.add("disableall");
            completions.add("resetall");
            completions.add("reset");
            completions.add("template");
            completions.add("log");
            completions.add("doctor");
        } else if (
            args.length == 2 &&
            (
                "edit".equalsIgnoreCase(args[0]) ||
                "move".equalsIgnoreCase(args[0]) ||
                "toggle".equalsIgnoreCase(args[0]) ||
                "delete".equalsIgnoreCase(args[0]) ||
                "clone".equalsIgnoreCase(args[0]) ||
                "reset".equalsIgnoreCase(args[0])
            )
        ) {
            // The targeting subcommands get pedestal names at the second position; pedestals whose
            // name is null are left out.
            for (Pedestal pedestal : manager.getPedestals()) {
                if (pedestal.getName() != null) completions.add(
                    pedestal.getName()
                );
            }
        } else if (
            args.length == 2 && "template".equalsIgnoreCase(args[0])
        ) {
            // After template, the second position offers its three actions.
            completions.add("list");
            completions.add("save");
            completions.add("apply");
        } else if (
            args.length == 3 &&
            "template".equalsIgnoreCase(args[0]) &&
            "apply".equalsIgnoreCase(args[1])
        ) {
            // Template names are suggested at the third position only for apply; save gets no
            // suggestions there.
            completions.addAll(manager.getTemplateNames());
        } else if (
            args.length == 4 &&
            "template".equalsIgnoreCase(args[0]) &&
            ("apply".equalsIgnoreCase(args[1]) || "save".equalsIgnoreCase(args[1]))
        ) {
            // The fourth position for apply or save is the optional pedestal name that onCommand
            // reads from args[3].
            for (Pedestal p : manager.getPedestals()) {
                if (p.getName() != null) completions.add(p.getName());
            }
        }
        // Any other argument position returns an empty list, so no suggestions appear.
        return completions;
    }
}
