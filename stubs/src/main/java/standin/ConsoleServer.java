// Stand-in for the Paper server: reads console lines (shared/JOBS.md) and prints what players, the console and loggers get.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;
import com.github.retrooper.packetevents.PacketEvents;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public final class ConsoleServer {

    private static final String MOJANG = "A Mojang provided command.";
    private static ConsoleServer current;

    public final PluginManager pluginManager = new PluginManager();
    public final CommandMap commandMap = new CommandMap();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final Messenger messenger = new Messenger();
    // Online players by lower-case name.
    public final Map<String, Player> players = new LinkedHashMap<>();
    // Operators by lower-case name.
    public final Set<String> ops = new HashSet<>();
    private final PrintStream out;
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print("[console] " + ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    // Starts the server in folder; packetevents is there unless packetEvents is false.
    public ConsoleServer(File folder, PrintStream out, boolean packetEvents) {
        current = this;
        this.out = out;
        registerBuiltIns();
        PacketEvents.setAPI(new PacketEvents());
        if (packetEvents) pluginManager.enablePlugin(new Plugin("packetevents"));
        pluginManager.enablePlugin(new GalveDorCore(new File(folder.getAbsoluteFile(), "plugins")));
        ticks();
    }

    public static ConsoleServer current() {
        return current;
    }

    public static void print(String line) {
        current.out.println(line);
    }

    public static void main(String[] args) throws IOException {
        ConsoleServer server = new ConsoleServer(new File(args.length > 0 ? args[0] : "run"), System.out, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.line(line)) { }
        server.stop();
    }

    // Handles one console line, then runs 20 ticks; false for stop.
    public boolean line(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "" -> { }
            case "stop" -> { return false; }
            case "join" -> join(line.trim().split("\\s+"));
            case "quit", "chat", "tab", "register", "unregister" -> {
                Player player = words.length > 1 ? players.get(words[1].toLowerCase(Locale.ROOT)) : null;
                if (player == null) print("[console] No player by that name is online.");
                else if (words[0].equals("quit")) player.quit();
                else if (words[0].equals("chat")) chat(player, rest);
                else if (words[0].equals("tab")) tab(player, rest);
                else player.receivePluginMessage("minecraft:" + words[0],
                        String.join("\0", rest.split("\\s+")).getBytes(StandardCharsets.UTF_8));
            }
            default -> {
                ServerCommandEvent event = new ServerCommandEvent(console, line.trim());
                pluginManager.callEvent(event);
                if (!event.isCancelled()) commandMap.dispatch(console, event.getCommand());
            }
        }
        // After each console line the scheduler gets exactly 20 ticks, so tasks due within one
        // second of game time run before the next line is read; a real server ticks continuously
        // on its own clock whether or not console input arrives.
        ticks();
        return true;
    }

    private void ticks() {
        for (int i = 0; i < 20; i++) scheduler.tick();
    }

    // Disables the plugins, the last enabled first.
    public void stop() {
        List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        for (int i = plugins.size() - 1; i >= 0; i--) pluginManager.disablePlugin(plugins.get(i));
    }

    private void join(String[] words) {
        if (words.length < 2 || players.containsKey(words[1].toLowerCase(Locale.ROOT))) {
            print("[console] join NAME [op] [NODE ...] (a name not yet online)");
            return;
        }
        Player player = new Player(words[1]);
        for (int i = 2; i < words.length; i++) {
            if (words[i].equals("op")) player.setOp(true);
            else if (words[i].startsWith("-")) player.setPermission(words[i].substring(1), false);
            else player.setPermission(words[i], true);
        }
        players.put(words[1].toLowerCase(Locale.ROOT), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        player.updateCommands();
    }

    private void chat(Player player, String text) {
        if (!text.startsWith("/")) {
            // Chat without a slash goes straight to every online player here, whereas the real
            // server first fires its chat event, which plugins can cancel or change; this stub
            // fires no chat event.
            players.values().forEach(other -> other.sendMessage("<" + player.getName() + "> " + text));
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && player.isOnline()) commandMap.dispatch(player, event.getMessage().substring(1));
    }

    private void tab(Player player, String buffer) {
        AsyncTabCompleteEvent event = new AsyncTabCompleteEvent(player, buffer, buffer.startsWith("/"));
        pluginManager.callEvent(event);
        List<String> completions = event.getCompletions();
        if (!event.isHandled() && buffer.indexOf(' ') >= 0) {
            // Like the server for an argument: the online players whose names start with the last word.
            String last = buffer.substring(buffer.lastIndexOf(' ') + 1).toLowerCase(Locale.ROOT);
            completions = new ArrayList<>();
            for (Player online : players.values()) {
                if (online.getName().toLowerCase(Locale.ROOT).startsWith(last)) completions.add(online.getName());
            }
        }
        print("[" + player.getName() + "] completions: " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    private void registerBuiltIns() {
        commandMap.register("minecraft", new Command("op", MOJANG, "minecraft.command.op", (sender, command, label, args) -> op(sender, args, true)));
        commandMap.register("minecraft", new Command("deop", MOJANG, "minecraft.command.deop", (sender, command, label, args) -> op(sender, args, false)));
        commandMap.register("bukkit", new Command("plugins", "Gets a list of plugins running on the server", null, (sender, command, label, args) -> {
            List<String> names = pluginManager.getPlugins().stream().map(Plugin::getName).toList();
            sender.sendMessage("Plugins (" + names.size() + "): " + String.join(", ", names));
            return true;
        }, "pl"));
        commandMap.register("minecraft", new Command("list", MOJANG, null, (sender, command, label, args) -> {
            List<String> names = players.values().stream().map(Player::getName).toList();
            // The maximum is fixed at 20 here, whereas the real list command reports the server's
            // configured player limit.
            sender.sendMessage("There are " + names.size() + " of a max of 20 players online: " + String.join(", ", names));
            return true;
        }));
        commandMap.register("minecraft", new Command("msg", MOJANG, null, (sender, command, label, args) -> {
            Player target = args.length > 1 ? players.get(args[0].toLowerCase(Locale.ROOT)) : null;
            if (target == null) {
                sender.sendMessage("Usage: /" + label + " <player> <message>, to a player who is online");
                return true;
            }
            String text = String.join(" ", List.of(args).subList(1, args.length));
            target.sendMessage(sender.getName() + " whispers to you: " + text);
            sender.sendMessage("You whisper to " + target.getName() + ": " + text);
            return true;
        }, "tell"));
    }

    private boolean op(CommandSender sender, String[] args, boolean op) {
        if (args.length != 1) {
            sender.sendMessage("Usage: /" + (op ? "op" : "deop") + " <player>");
            return true;
        }
        Player player = players.get(args[0].toLowerCase(Locale.ROOT));
        // Any name is added or removed and success is always reported, whereas the vanilla op and
        // deop commands reject an unknown player and report that nothing changed when the status
        // is already as asked.
        if (op) ops.add(args[0].toLowerCase(Locale.ROOT));
        else ops.remove(args[0].toLowerCase(Locale.ROOT));
        sender.sendMessage(op ? "Made " + args[0] + " a server operator" : "Made " + args[0] + " no longer a server operator");
        if (player != null) player.updateCommands();
        return true;
    }
}
