// Stand-in for Bukkit's CommandMap: the server's known command labels and the dispatch of a command line.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CommandMap {

    private final Map<String, Command> known = new HashMap<>();

    public void register(String prefix, Command command) {
        List<String> labels = new ArrayList<>(command.getAliases());
        labels.add(0, command.getName());
        for (String label : labels) {
            String key = label.toLowerCase(Locale.ROOT);
            known.putIfAbsent(key, command);
            known.put(prefix + ":" + key, command);
        }
    }

    public Map<String, Command> getKnownCommands() {
        return known;
    }

    public Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        Command command = getCommand(parts[0]);
        if (command == null) {
            // Bukkit's dispatch only returns false for an unknown label, while this stub also
            // sends the unknown-command message itself.
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (command.testPermission(sender)) {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
        return true;
    }
}
