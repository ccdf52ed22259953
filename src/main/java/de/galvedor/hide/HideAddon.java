/*
 * Filters player commands by permission group. Each group file under groups/ supplies its
 * executable commands, tab-visible commands, inherited groups and priority, and HideLogic turns
 * them into per-group sets. onEnable first migrates old settings, then load reads config.yml and
 * the group files into the option fields and a new HideLogic snapshot, and only then are commands
 * and listeners registered. At runtime the preprocess listener rate-limits, guards /op,
 * lower-cases, blocks and serves help pages, while the command-send and tab listeners hide what
 * the group may not see. Every listener resolves the player's group afresh through groupOf, and
 * the volatile fields written by load are also read from the asynchronous tab event.
 */
package de.galvedor.hide;

import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;

import de.galvedor.api.AddonContext;
import de.galvedor.api.AwdAddon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/**
 * Schaltet Befehle nach Gruppe frei (je Gruppe eine Datei in groups/ mit
 * commands, tabcomplete, inherited-groups und priority):
 * blockiert, versteckt und macht Tab-Vorschlaege passend.
 */
public final class HideAddon extends AwdAddon implements Listener {

    /**
     * Matches "&#" followed by six hex digits; color() expands each match into the
     * "&x&r&r&g&g&b&b" form before the ampersand codes are translated.
     */
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    /**
     * Group nodes are read under both prefixes, so "awd.hide.group.admin" and "plhide.group.admin"
     * both yield the group name "admin" in groupOf.
     */
    private static final String[] GROUP_PREFIXES = {"awd.hide.group.", "plhide.group."};

    /** Immutabler Snapshot: wird komplett neu gebaut und nur per Referenz getauscht. */
    private volatile HideLogic logic = new HideLogic(Map.of());
    /**
     * One limiter is shared by all players and keyed by UUID; onQuit calls forget so the entries
     * of players who left are dropped.
     */
    private final HideLogic.RateLimiter limiter = new HideLogic.RateLimiter();

    // Optionen aus der config.yml
    private volatile boolean filter;
    private volatile boolean opBypass;
    private volatile boolean lower;
    private volatile String plMessage;
    private volatile String brand;
    private volatile int spamAmount;
    private volatile String spamKick;
    private volatile boolean opProtection;
    /**
     * Starts as an empty list so readers see a non-null value before load runs; load replaces it
     * with the configured list.
     */
    private volatile List<String> allowedOps = List.of();
    private volatile String opMessage;
    private volatile String opKick;

    /**
     * Looked up once in onEnable. It stays null when the core plugin is absent, and then neither
     * the brand channel nor the delayed brand message is used.
     */
    private Plugin core;
    /**
     * Lets stopChannelHider call ChannelHider.stop only after a start that did not throw.
     */
    private boolean channelHiderRunning;

    @Override
    public void onEnable() {
        AddonContext ctx = ctx();
        // Migration must run first because it writes into the same config object that load reads
        // right after.
        migratePlHide();
        load();
        core = Bukkit.getPluginManager().getPlugin("GalveDor-Core");
        // The outgoing channel is registered only when a brand is configured; onJoin tests the
        // same two conditions before it sends on this channel.
        if (core != null && !brand.isEmpty()) {
            Bukkit.getMessenger().registerOutgoingPluginChannel(core, "minecraft:brand");
        }

        ctx.registerPermission("awd.hide.admin", false);
        ctx.registerPermission("awd.hide.list", true);

        ctx.registerCommand("befehle", "awd.hide.list", this::onList, "commands");
        ctx.registerCommand("awdhide", "awd.hide.admin", this::onCommand);
        // Each help tier except /help gets its own command, and the executor captures that tier. A
        // tier key "modhelp" thus makes "/modhelp 2" call showHelp with label "modhelp" and that
        // tier's groups.
        for (Tier tier : tiers().values()) {
            if (tier.cmd().equals("help")) continue; // /help laeuft ueber den Befehlsfilter
            ctx.registerCommand(tier.cmd(), null, (sender, command, label, args) -> {
                if (sender instanceof Player player) {
                    showHelp(player, tier.cmd(), args, tier);
                } else {
                    sender.sendMessage("Dieser Befehl ist nur fuer Spieler im Spiel.");
                }
                return true;
            });
        }
        ctx.registerListener(this);
        // Resends the command trees so players who are already online get the filtered lists right
        // after enabling.
        refreshCommandsLater();
        ctx.logger().info("Gruppen: " + logic.groupNames()
                + ", Filter " + (filter ? "an" : "aus"));
    }

    @Override
    public void onDisable() {
        // The hider is stopped first. The command tree resend only happens if the core plugin is
        // still enabled at this point.
        stopChannelHider();
        refreshCommandsLater();
    }

    /**
     * Laesst die Befehlslisten aller Spieler im naechsten Tick neu senden.
     */
    private void refreshCommandsLater() {
        // Falls back to a fresh lookup while core is not yet cached. The scheduled task needs an
        // enabled plugin as its owner.
        Plugin coreNow = core != null ? core : Bukkit.getPluginManager().getPlugin("GalveDor-Core");
        if (coreNow == null || !coreNow.isEnabled()) return; // ohne aktiven Kern kein Scheduler
        // updateCommands makes the server resend each player's command tree, which fires
        // PlayerCommandSendEvent and so runs onCommandList again with the current snapshot.
        Bukkit.getScheduler().runTask(coreNow, () -> Bukkit.getOnlinePlayers().forEach(Player::updateCommands));
    }

    private void startChannelHider(FileConfiguration config) {
        // Stopping first means a second call, as from another load, never leaves two hiders
        // running.
        stopChannelHider();
        if (!config.getBoolean("plugin_channel_hider.enabled", false)) return;
        // The plugin check comes before any reference to ChannelHider, so a missing library only
        // produces a warning.
        if (Bukkit.getPluginManager().getPlugin("packetevents") == null) {
            ctx().logger().warning("plugin_channel_hider ist an, aber packetevents fehlt: der Kanal-Hider laeuft nicht.");
            return;
        }
        // Throwable is caught so that linkage errors from the library's classes are logged instead
        // of aborting load.
        try {
            Set<String> whitelist = lowerSet(config.getStringList("plugin_channel_hider.whitelist"));
            // Bypass ueber die neue oder die alte Pl-Hide-Node
            ChannelHider.start(whitelist, p ->
                    explicit(p, "awd.hide.bypass.channelhide")
                            || explicit(p, "plhide.bypass.channelhide"));
            channelHiderRunning = true;
            ctx().logger().info("Plugin-Kanal-Hider aktiv (" + whitelist.size() + " erlaubte Kanaele).");
        } catch (Throwable t) {
            ctx().logger().warning("Plugin-Kanal-Hider konnte nicht starten: " + t);
        }
    }

    private void stopChannelHider() {
        if (!channelHiderRunning) return;
        try { ChannelHider.stop(); } catch (Throwable ignored) { }
        channelHiderRunning = false;
    }

    /**
     * op-protection: "/op <Name>" (auch minecraft:op) blockieren, wenn das Ziel
     * nicht in allowed-operators steht. Gleiche Regel fuer Spielerbefehle und
     * Konsole. Liefert true = Befehl blockieren.
     */
    private boolean opBlocked(String message, CommandSender sender) {
        // With protection off, every op command passes unchanged.
        if (!opProtection) return false;
        String token = HideLogic.token(message);
        if (!token.equals("op") && !token.equals("minecraft:op")) return false;
        String[] parts = message.trim().split("\\s+");
        // A bare op command without a target is left to the command itself.
        if (parts.length < 2) return false;
        String arg = parts[1];
        UUID argUuid = null;
        // The argument is also tried as a UUID. opAllowed therefore receives a UUID when the
        // target was written as one, and null for a plain name.
        try { argUuid = UUID.fromString(arg); } catch (IllegalArgumentException ignored) {}
        if (HideLogic.opAllowed(allowedOps, arg, argUuid)) return false;
        sender.sendMessage(color(opMessage));
        ctx().logger().warning(sender.getName() + " wollte " + arg
                + " zum Operator machen (nicht in allowed-operators), blockiert.");
        return true;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onConsoleCommand(ServerCommandEvent event) {
        // LOWEST priority lets the cancellation happen before other listeners see the console
        // command.
        if (opBlocked(event.getCommand(), event.getSender())) event.setCancelled(true);
    }

    private void load() {
        FileConfiguration config = ctx().config();
        // Every option is re-read with a default, so a key removed from config.yml falls back to
        // the default instead of keeping the previous value.
        filter = config.getBoolean("filter-enabled", true);
        opBypass = config.getBoolean("op-bypass", false);
        lower = config.getBoolean("auto_lowercase_base_commands", true);
        plMessage = config.getString("pl-message", "none");
        String brandConfig = config.getString("f3-server-brand", "none");
        // "none" in any letter case means no brand. The empty string is what onEnable and onJoin
        // test for.
        brand = brandConfig.equalsIgnoreCase("none") ? "" : color(brandConfig);
        spamAmount = config.getInt("command_spam.amount", 40);
        spamKick = config.getString("command_spam.kick_message", "Du sendest zu viele Befehle");
        opProtection = config.getBoolean("op-protection", false);
        allowedOps = config.getStringList("allowed-operators");
        opMessage = config.getString("op-message", "&cDieser Spieler steht nicht in der Liste erlaubter Operatoren.");
        opKick = config.getString("unauthorized-operator-kick-message", "&cDu darfst kein Operator sein.");

        Map<String, HideLogic.Group> groups = new LinkedHashMap<>();
        File groupsDir = ensureGroupFiles(config);
        // Only .yml files count, and names starting with "._" are skipped. ensureGroupFiles uses
        // the same filter, so both agree on whether groups exist.
        File[] files = groupsDir.listFiles((dir, name) -> name.endsWith(".yml") && !name.startsWith("._"));
        if (files != null) {
            Arrays.sort(files); // feste Reihenfolge
            for (File file : files) {
                // Cuts the four-character ".yml" suffix and lower-cases the rest, so "Admin.yml"
                // becomes group "admin". Two files that differ only in case map to one key, and
                // the later one in sorted order overwrites the earlier.
                String name = file.getName().substring(0, file.getName().length() - 4).toLowerCase(Locale.ROOT);
                YamlConfiguration settings = YamlConfiguration.loadConfiguration(file);
                // Missing keys get defaults: priority 0, an empty inherited list, and per name a
                // color and a title, e.g. "moderator" gets green and "Moderator", while any other
                // name gets gray and its own name as title.
                groups.put(name, new HideLogic.Group(name,
                        lowerSet(settings.getStringList("commands")),
                        lowerSet(settings.getStringList("tabcomplete")),
                        settings.getInt("priority", 0),
                        settings.getString("blocked-command-message", "Unbekannter Befehl."),
                        settings.getStringList("inherited-groups"),
                        settings.getString("color", name.equals("default") ? "white"
                                : name.equals("moderator") ? "green" : name.equals("admin") ? "light_purple" : "gray"),
                        settings.getString("title", name.equals("default") ? "Befehle"
                                : name.equals("moderator") ? "Moderator" : name.equals("admin") ? "Admin" : name)));
            }
        }
        // The snapshot is published in a single assignment after all groups are built, so readers
        // never see a half-filled map.
        logic = new HideLogic(groups);
        if (opProtection && allowedOps.isEmpty())
            ctx().logger().warning("op-protection ist an, aber allowed-operators ist leer: KEIN Operator ist erlaubt.");
        startChannelHider(config);
        // The warning only matters while filtering is on, because with filter off exempt() lets
        // everyone through.
        if (filter && !logic.groupNames().contains("default")) {
            // Ohne "default" haben Spieler ohne Gruppe keine Befehle.
            ctx().logger().warning("Keine Gruppe 'default' in der Config: Spieler ohne Gruppe duerfen KEINE Befehle ausfuehren.");
        }
    }

    /**
     * Gruppen-Dateien liegen unter groups/<gruppe>.yml im Datenordner.
     * Ist der Ordner leer, werden Gruppen aus der config.yml umgezogen oder
     * die Startdateien default, moderator und admin angelegt.
     */
    private File ensureGroupFiles(FileConfiguration config) {
        File dir = new File(ctx().dataFolder(), "groups");
        File[] existing = dir.listFiles((d, n) -> n.endsWith(".yml") && !n.startsWith("._"));
        // A single existing .yml means the folder is set up, and then nothing is migrated or
        // copied.
        if (existing != null && existing.length > 0) return dir;
        dir.mkdirs();
        ConfigurationSection inline = config.getConfigurationSection("groups");
        try {
            // Inline groups in config.yml take precedence over the bundled templates. The
            // templates are used only when no inline group section exists.
            if (inline != null && !inline.getKeys(false).isEmpty()) {
                for (String name : inline.getKeys(false)) {
                    ConfigurationSection section = inline.getConfigurationSection(name);
                    if (section == null) continue;
                    YamlConfiguration out = new YamlConfiguration();
                    // Color and title are set before the group's own values are copied, so a group
                    // that already defines them keeps its own.
                    out.set("color", name.equals("default") ? "white"
                            : name.equals("moderator") ? "green" : name.equals("admin") ? "light_purple" : "gray");
                    out.set("title", name.equals("default") ? "Befehle"
                            : name.equals("moderator") ? "Moderator" : name.equals("admin") ? "Admin" : name);
                    // getValues(true) yields deep keys such as "a.b". Section objects are skipped
                    // because their leaves already come through under dotted paths.
                    for (Map.Entry<String, Object> value : section.getValues(true).entrySet())
                        if (!(value.getValue() instanceof ConfigurationSection)) out.set(value.getKey(), value.getValue());
                    out.save(new File(dir, name + ".yml"));
                }
                // Gruppen stehen jetzt nur noch in groups/
                config.set("groups", null);
                // Saving after removing "groups" keeps the move from happening again, since the
                // next start finds the files in groups/.
                ctx().saveConfig();
                ctx().logger().info("Gruppen aus der config.yml in den Ordner groups/ uebernommen.");
            } else {
                for (String name : new String[] {"default", "moderator", "admin"}) {
                    try (InputStream in = HideAddon.class.getResourceAsStream("/groups/" + name + ".yml")) {
                        // A template is copied only when the jar contains it. Files.copy would
                        // fail on an existing target, but the folder held no .yml when this branch
                        // was reached.
                        if (in != null) Files.copy(in, new File(dir, name + ".yml").toPath());
                    }
                }
            }
        } catch (IOException exception) {
            ctx().logger().warning("Gruppen-Dateien konnten nicht angelegt werden: " + exception.getMessage());
        }
        return dir;
    }

    /**
     * Lower-cases and trims each entry into a set, so "  Spawn" and "spawn" collapse into one
     * entry and order is lost.
     */
    private static Set<String> lowerSet(List<String> values) {
        Set<String> result = new HashSet<>();
        for (String value : values) result.add(value.toLowerCase(Locale.ROOT).trim());
        return result;
    }

    /// Einmalige Uebernahme der Einstellungen aus plugins/Pl-Hide-Pro/config.yml
    /// (nur lesen, die alte Datei bleibt unveraendert).
    private void migratePlHide() {
        FileConfiguration config = ctx().config();
        // Reaching the end sets "migrated" even when no old file exists, so later starts return
        // here at once.
        if (config.getBoolean("migrated", false)) return;
        boolean oldConfig = config.getBoolean("migrate-old-config", true);
        boolean plHide = config.getBoolean("migrate-plhide", true);
        if (!oldConfig || !plHide) return;
        // Walks three levels up from the data folder and looks for the old plugin's folder there.
        File pluginsDir = ctx().dataFolder().getParentFile().getParentFile().getParentFile();
        File oldFile = new File(pluginsDir, "Pl-Hide-Pro/config.yml");
        if (oldFile.isFile()) {
            YamlConfiguration old = YamlConfiguration.loadConfiguration(oldFile);
            ConfigurationSection groups = old.getConfigurationSection("groups");
            if (groups != null && !groups.getKeys(false).isEmpty()) {
                config.set("groups", null); // nicht mit den Defaults mischen
                // Group settings are flattened to leaf values under "groups.<path>", the same
                // shape ensureGroupFiles later reads from config.yml.
                for (Map.Entry<String, Object> value : groups.getValues(true).entrySet())
                    if (!(value.getValue() instanceof ConfigurationSection))
                        config.set("groups." + value.getKey(), value.getValue());
            }
            if (old.isString("/pl-message")) config.set("pl-message", old.getString("/pl-message"));
            if (old.isString("f3-server-brand") && old.getBoolean("replace-f3-server-brand", true))
                config.set("f3-server-brand", old.getString("f3-server-brand"));
            // replace-f3-server-brand: false heisst kein eigener Brand.
            if (!old.getBoolean("replace-f3-server-brand", true)) config.set("f3-server-brand", "none");
            // Each remaining key is copied only when the old file has it with the expected type.
            // Keys it lacks leave the current values untouched.
            if (old.contains("op-protection")) config.set("op-protection", old.getBoolean("op-protection"));
            if (old.isList("allowed-operators")) config.set("allowed-operators", old.getStringList("allowed-operators"));
            if (old.isString("op-message")) config.set("op-message", old.getString("op-message"));
            if (old.isString("unauthorized-operator-kick-message"))
                config.set("unauthorized-operator-kick-message", old.getString("unauthorized-operator-kick-message"));
            if (old.contains("plugin_channel_hider.enabled"))
                config.set("plugin_channel_hider.enabled", old.getBoolean("plugin_channel_hider.enabled"));
            if (old.isList("plugin_channel_hider.whitelist"))
                config.set("plugin_channel_hider.whitelist", old.getStringList("plugin_channel_hider.whitelist"));
            if (old.isInt("command_spam.amount")) config.set("command_spam.amount", old.getInt("command_spam.amount"));
            if (old.isString("command_spam.kick_message")) config.set("command_spam.kick_message", old.getString("command_spam.kick_message"));
            ctx().logger().info("Einstellungen aus plugins/Pl-Hide-Pro/config.yml uebernommen (die alte Datei bleibt unveraendert).");
        }
        config.set("migrated", true);
        ctx().saveConfig();
    }

    /**
     * Only a granted entry whose name equals the node, ignoring case, counts; negated entries
     * never make this true.
     */
    private static boolean explicit(Player player, String permission) {
        for (PermissionAttachmentInfo info : player.getEffectivePermissions())
            if (info.getValue() && info.getPermission().equalsIgnoreCase(permission)) return true;
        return false;
    }

    private boolean exempt(Player player) {
        // A player is exempt when filtering is off, when the player holds the bypass node, or when
        // op-bypass is on and the player is an op.
        return !filter || explicit(player, "awd.hide.bypass") || (opBypass && player.isOp());
    }

    private String groupOf(Player player) {
        // Collects every group name the player holds under either prefix, possibly several and
        // possibly duplicates, and leaves the choice among them to logic.pick.
        List<String> names = new ArrayList<>();
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (!info.getValue()) continue;
            String permission = info.getPermission();
            for (String prefix : GROUP_PREFIXES)
                if (permission.startsWith(prefix)) names.add(permission.substring(prefix.length()));
        }
        return logic.pick(names);
    }

    private boolean onList(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage("Nur im Spiel."); return true; }
        FileConfiguration config = ctx().config();
        // The list shows the whole chain returned for the player's group, with one block per group
        // that has any commands.
        List<HideLogic.Group> chain = logic.chain(groupOf(player));
        boolean any = false;
        for (HideLogic.Group group : chain) {
            if (group.commands().isEmpty()) continue;
            TextColor color = parseColor(group.color());
            player.sendMessage(Component.text(group.title() + ":", color, TextDecoration.BOLD));
            Component line = Component.empty();
            // The TreeSet sorts names alphabetically. The wildcard and namespaced names are left
            // out because they are not typeable as plain commands.
            for (String cmd : new TreeSet<>(group.commands())) {
                if (cmd.equals("*") || cmd.contains(":")) continue;
                line = line.append(Component.text("/" + cmd, color)
                    .clickEvent(ClickEvent.suggestCommand("/" + cmd + " "))
                    .hoverEvent(HoverEvent.showText(Component.text("Klicken zum Einfügen"))))
                    .append(Component.text("  "));
                any = true;
            }
            player.sendMessage(line);
        }
        // The any flag stays false when every group is empty or holds only skipped entries, so
        // exactly one fallback line is sent.
        if (!any) player.sendMessage(Component.text("Keine Befehle freigegeben."));
        return true;
    }

    /** Gruppenfarbe: Minecraft-Farbname oder #rrggbb. */
    private static TextColor parseColor(String value) {
        // Unknown names and malformed hex yield null from the lookup and fall back to gray, e.g.
        // "#zzzzzz" or "pink" gives gray.
        TextColor color = value.startsWith("#") ? TextColor.fromHexString(value)
                : NamedTextColor.NAMES.value(value.toLowerCase(Locale.ROOT));
        return color != null ? color : NamedTextColor.GRAY;
    }

    /** Der Filter: Spam-Schutz, op-protection, blockieren, Hilfeseiten, /pl-Nachricht. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Only the bypass node skips the spam check; ops covered by op-bypass are still counted.
        boolean exempt = explicit(player, "awd.hide.bypass");
        // An amount of 0 or less disables the limit. Otherwise the limiter gets the current time
        // and a 2000 ms span, and a hit cancels the command and kicks the player.
        if (!exempt && spamAmount > 0
                && limiter.exceeded(player.getUniqueId(), System.currentTimeMillis(), spamAmount, 2000L)) {
            event.setCancelled(true);
            player.kick(Component.text(spamKick));
            return;
        }
        String cmd = HideLogic.token(event.getMessage());
        if (cmd.isEmpty()) return;
        // Vor dem Bypass: op-protection gilt auch fuer ausgenommene Spieler.
        if (opBlocked(event.getMessage(), player)) { event.setCancelled(true); return; }
        // Befehlsnamen klein schreiben
        if (lower && !event.getMessage().startsWith("/" + cmd)) {
            String msg = event.getMessage();
            int space = msg.indexOf(' ');
            event.setMessage("/" + cmd + (space >= 0 ? msg.substring(space) : ""));
        }
        if (exempt(player)) return;
        String group = groupOf(player);
        // Blocking uses the group's exec set, which differs from the visible set that the list and
        // tab listeners use.
        if (!HideLogic.matches(logic.execSet(group), cmd)) {
            event.setCancelled(true);
            String message = logic.message(group);
            // The group message is sent only if it is non-empty and not "none", with {player} and
            // {cmd} filled in, e.g. "{cmd} is blocked" becomes "warp is blocked".
            if (!message.equalsIgnoreCase("none") && !message.isEmpty())
                player.sendMessage(color(message
                        .replace("{player}", player.getName())
                        .replace("{cmd}", cmd)));
            return;
        }

        // /help zeigt die eigene Hilfe (help.enabled); weitere Stufen aus
        // help.tiers haben eigene Befehle.
        if (HideLogic.isHelp(cmd) && ctx().config().getBoolean("help.enabled", true)) {
            event.setCancelled(true);
            // Splits on whitespace and drops the command word, so "/help tp 2" passes ["tp", "2"]
            // to showHelp.
            String[] parts = event.getMessage().trim().split("\\s+");
            showHelp(player, "help", Arrays.copyOfRange(parts, 1, parts.length),
                    tiers().get("help"));
            return;
        }

        // /pl und /plugins (auch mit Namespace): feste Nachricht statt Pluginliste.
        String base = HideLogic.stripNamespace(cmd);
        // The pl-message is sent only when it is not "none" and the player lacks its bypass node.
        // Otherwise the command runs as usual.
        if ((base.equals("pl") || base.equals("plugins")) && !plMessage.equalsIgnoreCase("none")
                && !explicit(player, "awd.hide.bypass.pl-message")) {
            event.setCancelled(true);
            player.sendMessage(color(plMessage));
        }
    }

    /// Eine Hilfe-Stufe: /help oder ein Eintrag aus help.tiers, mit Titel und
    /// den Gruppen, deren Befehle sie zeigt.
    private record Tier(String cmd, String title, List<String> groups) { }

    private Map<String, Tier> tiers() {
        Map<String, Tier> result = new LinkedHashMap<>();
        ConfigurationSection section = ctx().config().getConfigurationSection("help.tiers");
        // Each entry under help.tiers must itself be a section; plain values are skipped.
        if (section != null) for (String key : section.getKeys(false)) {
            ConfigurationSection sub = section.getConfigurationSection(key);
            if (sub == null) continue;
            // Keys are lower-cased, so a tier written "ModHelp" registers and is shown as
            // "modhelp".
            String name = key.toLowerCase(Locale.ROOT);
            List<String> groups = new ArrayList<>();
            for (String group : sub.getStringList("groups")) groups.add(group.toLowerCase(Locale.ROOT));
            result.put(name, new Tier(name, sub.getString("title", name), groups));
        }
        if (!result.containsKey("help")) // /help gibt es immer
            result.put("help", new Tier("help", "Spieler", List.of("default", "spieler")));
        return result;
    }

    private void showHelp(Player player, String label, String[] args, Tier tier) {
        FileConfiguration config = ctx().config();
        // A numeric first argument is a page number. Anything else is a search term that may be
        // followed by a page, so "tp 2" searches "tp" on page 2, while "tp x" stays on page 1.
        String first = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        int page = 1;
        String search = "";
        if (!first.isEmpty()) {
            try { page = Integer.parseInt(first); }
            catch (NumberFormatException ignored) {
                search = first;
                if (args.length > 1) {
                    try { page = Integer.parseInt(args[1]); } catch (NumberFormatException ignored2) { }
                }
            }
        }
        CommandMap commandMap = Bukkit.getCommandMap();
        // Gezeigt wird nur, was der Spieler selbst ausfuehren darf.
        Set<String> own = logic.execSet(groupOf(player));
        // Commands come from the tier's own groups. Filtering below still checks each one against
        // what the viewing player may execute.
        Set<String> visible = logic.ownSet(tier.groups());
        Collection<String> knownCommands;
        // With the wildcard, every key of the command map is a candidate except the commands of
        // the groups the tier's groups inherit from. If those inherited commands include the
        // wildcard, nothing is left.
        if (visible.contains("*")) {
            // Stufe mit "*": alle bekannten Befehle ausser denen der geerbten Gruppen
            Set<String> denied = new HashSet<>();
            for (String tierGroup : tier.groups()) denied.addAll(logic.inheritedSet(tierGroup));
            if (denied.contains("*")) { knownCommands = List.of(); }
            else {
                knownCommands = new ArrayList<>(commandMap.getKnownCommands().keySet());
                knownCommands.removeAll(denied);
            }
        } else {
            knownCommands = visible;
        }
        Set<String> hidden = lowerSet(config.getStringList("help.hidden"));
        // je Command-Objekt nur ein Eintrag: bevorzugt der Hauptname, sonst der erste Alias
        Map<Command, String> pick = new IdentityHashMap<>();
        // Candidates are sorted, and one entry per Command object is kept. For a command "warp"
        // with aliases "go" and "warp", "go" is stored first and then replaced by "warp" because
        // it equals the main name.
        for (String entry : new TreeSet<>(knownCommands)) {
            if (entry.equals("*") || entry.contains(":")) continue;
            if (hidden.contains(entry) || (!own.contains("*") && !own.contains(entry))) continue;
            Command command = commandMap.getCommand(entry);
            // Names the command map cannot resolve, and commands the player lacks permission for,
            // are dropped without any message.
            if (command == null || !command.testPermissionSilent(player)) continue;
            // Hiding the main name also hides every alias of that command.
            if (hidden.contains(command.getName().toLowerCase(Locale.ROOT))) continue;
            String previous = pick.get(command);
            if (previous == null || entry.equalsIgnoreCase(command.getName())) pick.put(command, entry);
        }
        record Entry(String name, String desc) { }
        List<Entry> entries = new ArrayList<>();
        for (var e : pick.entrySet()) {
            String cmd = e.getValue();
            // The description comes from help.descriptions under the shown name, then under the
            // main name, and falls back to the empty string.
            String desc = config.getString("help.descriptions." + cmd,
                    config.getString("help.descriptions." + e.getKey().getName().toLowerCase(Locale.ROOT), ""));
            // Ohne eigene Beschreibung die des Befehls, ausser dem Standardtext fuer Vanilla-Befehle.
            if (desc.isEmpty()) {
                String original = e.getKey().getDescription();
                // The command's own description is used only when it is non-blank and is not the
                // generic placeholder that built-in commands carry.
                if (original != null && !original.isBlank() && !original.startsWith("A Mojang provided command"))
                    desc = original;
            }
            // The search term is already lower-case and matches the name or the lower-cased
            // description, so "tp" finds "tpa" and any command whose description mentions "tp".
            if (!search.isEmpty() && !cmd.contains(search) && !desc.toLowerCase(Locale.ROOT).contains(search)) continue;
            entries.add(new Entry(cmd, desc));
        }
        entries.sort(Comparator.comparing(Entry::name));
        if (entries.isEmpty()) { player.sendMessage(color(config.getString("help.none", "&7Keine passenden Befehle gefunden."))); return; }
        // The requested page is clamped into 1..pages, e.g. page 7 with 3 pages shows page 3, and
        // page -2 shows page 1.
        int perPage = config.getInt("help.per-page", 10);
        int pages = HideLogic.pages(entries.size(), perPage);
        page = Math.max(1, Math.min(pages, page));

        LegacyComponentSerializer legacy = LegacyComponentSerializer.legacySection();
        // Plain /help uses help.header and the other tiers use help.tier-header. Both templates
        // accept {title}, {page} and {pages}.
        String titleFormat = tier.cmd().equals("help")
                ? config.getString("help.header", "&6&lHilfe &8(&7Seite {page}/{pages}&8)")
                : config.getString("help.tier-header", "&6&l{title}-Hilfe &8(&7Seite {page}/{pages}&8)");
        player.sendMessage(legacy.deserialize(color(titleFormat
                .replace("{title}", tier.title())
                .replace("{page}", String.valueOf(page)).replace("{pages}", String.valueOf(pages)))));
        String lineFormat = config.getString("help.line", "&e/{cmd} &8- &7{desc}");
        String lineBare = config.getString("help.line-no-description", "&e/{cmd}");
        for (Entry e : HideLogic.page(entries, page, perPage)) {
            // Entries without a description use the bare line format, so no dangling separator
            // appears.
            Component line = legacy.deserialize(color((e.desc().isEmpty() ? lineBare : lineFormat)
                    .replace("{cmd}", e.name()).replace("{desc}", e.desc())));
            // Klick fuegt den Befehl ins Chatfeld ein
            player.sendMessage(line.clickEvent(ClickEvent.suggestCommand("/" + e.name() + " "))
                .hoverEvent(HoverEvent.showText(Component.text("Klicken zum Einfügen"))));
        }
        if (page < pages) {
            // The next link repeats the search term, so "/help tp" on page 1 of 2 links to "/help
            // tp 2".
            String nextArgs = search.isEmpty() ? String.valueOf(page + 1) : search + " " + (page + 1);
            String next = "/" + label + " " + nextArgs;
            // "/help" inside the footer text is replaced by the actual label, so tier commands
            // page through themselves.
            String prompt = config.getString("help.footer", "&7Weiter mit &e/help {next}").replace("/help", "/" + label).replace("{next}", nextArgs);
            player.sendMessage(legacy.deserialize(color(prompt)).clickEvent(ClickEvent.runCommand(next)));
        }
    }

    /** Befehlsliste nach Gruppenfreigabe filtern. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommandList(PlayerCommandSendEvent event) {
        Player player = event.getPlayer();
        if (exempt(player)) return;
        Set<String> visible = logic.visibleSet(groupOf(player));
        // With the wildcard visible nothing is removed. Otherwise every name the visible set
        // rejects is taken out of the tree sent to the client.
        if (visible.contains("*")) return;
        event.getCommands().removeIf(cmd -> !HideLogic.matches(visible, cmd.toLowerCase(Locale.ROOT)));
    }

    /** Argument-Vorschläge leeren, wenn der Befehl für die Gruppe nicht sichtbar ist. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onTab(AsyncTabCompleteEvent event) {
        if (!(event.getSender() instanceof Player player) || !event.isCommand() || exempt(player)) return;
        String buffer = event.getBuffer();
        // Only argument completion is handled here, i.e. once the buffer contains a space. The
        // bare command names are already limited through onCommandList.
        if (buffer.indexOf(' ') < 0) return;
        String base = HideLogic.token(buffer);
        if (!HideLogic.matches(logic.visibleSet(groupOf(player)), base)) {
            // Marking the event handled with an empty list suppresses the usual suggestions for a
            // command the group cannot see.
            event.setCompletions(List.of());
            event.setHandled(true);
        }
    }

    /** Beim Beitritt nicht erlaubte Operatoren entfernen, sonst das Server-Branding senden (F3). */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // An op who is not in allowed-operators, by name or UUID, loses op and is kicked before
        // the brand step.
        if (opProtection && player.isOp()
                && !HideLogic.opAllowed(allowedOps, player.getName(), player.getUniqueId())) {
            player.setOp(false);
            // The kick text is colored and then stripped, so ampersand codes in the configured
            // message are removed rather than shown literally.
            player.kick(Component.text(ChatColor.stripColor(color(opKick))));
            ctx().logger().warning("Nicht erlaubter Operator " + player.getName() + " wurde entfernt und gekickt.");
            return;
        }

        if (core != null && !brand.isEmpty()) {
            // The brand is sent 10 ticks later, and only if the player is still online by then.
            ctx().runLater(10L, () -> {
                if (player.isOnline()) player.sendPluginMessage(core, "minecraft:brand", brandPayload(brand));
            });
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) { limiter.forget(event.getPlayer().getUniqueId()); }

    // -------------------------------------------------------------------------
    // Paket-Nutzlast
    // -------------------------------------------------------------------------

    /** Minecraft-String mit varint-Länge (für minecraft:brand). */
    static byte[] brandPayload(String text) {
        // The payload is the UTF-8 bytes prefixed with their length as a varint of seven bits per
        // byte, high bit set while more bytes follow. A length of 300 gives 0xAC 0x02 and then the
        // 300 bytes.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int value = bytes.length;
        do {
            int next = value & 0x7F;
            value >>>= 7;
            if (value != 0) next |= 0x80;
            bos.write(next);
        } while (value != 0);
        bos.write(bytes, 0, bytes.length);
        return bos.toByteArray();
    }

    // -------------------------------------------------------------------------
    // Admin-Befehl
    // -------------------------------------------------------------------------

    private boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Reports the resolved group, the sizes of its exec and visible sets, and whether the
        // target bypasses the filter. Any other arguments print the usage line.
        if (args.length >= 2 && args[0].equalsIgnoreCase("gruppe")) {
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) { sender.sendMessage("Spieler nicht online."); return true; }
            String group = groupOf(target);
            sender.sendMessage(target.getName() + ": Gruppe " + group
                    + ", " + logic.execSet(group).size() + " ausfuehrbar, "
                    + logic.visibleSet(group).size() + " sichtbar"
                    + (exempt(target) ? " (ohne Filter)" : ""));
            return true;
        }
        sender.sendMessage("/" + label + " gruppe <Spieler>   (Config neu laden: /awd reload awd-hide)");
        return true;
    }

    // -------------------------------------------------------------------------
    // Farbcodes
    // -------------------------------------------------------------------------

    private static String color(String text) {
        // "&#ff8800Hi" first becomes "&x&f&f&8&8&0&0Hi", and then every ampersand code is turned
        // into a section sign for the client.
        Matcher matcher = HEX.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            StringBuilder replacement = new StringBuilder("&x");
            for (char c : matcher.group(1).toCharArray()) replacement.append('&').append(c);
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement.toString()));
        }
        matcher.appendTail(out);
        return ChatColor.translateAlternateColorCodes('&', out.toString());
    }
}
