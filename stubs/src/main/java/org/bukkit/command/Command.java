// Stand-in for Bukkit's Command: a named command with aliases, description, permission and executor.
package org.bukkit.command;

import java.util.List;

public class Command {

    private final String name;
    private final String description;
    private final String permission;
    private final CommandExecutor executor;
    private final List<String> aliases;

    public Command(String name, String description, String permission, CommandExecutor executor, String... aliases) {
        this.name = name;
        this.description = description;
        this.permission = permission;
        this.executor = executor;
        this.aliases = List.of(aliases);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public boolean testPermissionSilent(CommandSender sender) {
        // Unlike Bukkit, an empty permission string is tested as a node, and nodes separated by
        // ';' are not split.
        return permission == null || sender.hasPermission(permission);
    }

    public boolean testPermission(CommandSender sender) {
        if (testPermissionSilent(sender)) return true;
        sender.sendMessage("You do not have permission to use this command.");
        return false;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }
}
