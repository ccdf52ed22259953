// Stand-in for GalveDor-Core's AddonContext: what the core hands an addon, and the record of what it registered.
package de.galvedor.api;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;

import standin.ConsoleServer;

public final class AddonContext {

    private final Plugin core;
    private final File dataFolder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Command> commands = new ArrayList<>();
    private final List<String> permissions = new ArrayList<>();
    private FileConfiguration config;

    public AddonContext(Plugin core, String name, File dataFolder) {
        this.core = core;
        this.dataFolder = dataFolder;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                ConsoleServer.print("[" + name + "] " + record.getLevel().getName() + ": " + record.getMessage());
            }

            @Override
            public void flush() { }

            @Override
            public void close() { }
        });
        reloadConfig();
    }

    public FileConfiguration config() {
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveConfig() {
        try {
            config.save(new File(dataFolder, "config.yml"));
        } catch (IOException exception) {
            logger.warning("config.yml could not be saved: " + exception.getMessage());
        }
    }

    public File dataFolder() {
        return dataFolder;
    }

    public Logger logger() {
        return logger;
    }

    public void registerPermission(String node, boolean everyone) {
        Bukkit.getPluginManager().addPermission(node, everyone ? PermissionDefault.TRUE : PermissionDefault.OP);
        permissions.add(node);
    }

    public void registerCommand(String name, String permission, CommandExecutor executor, String... aliases) {
        Command command = new Command(name, "", permission, executor, aliases);
        Bukkit.getCommandMap().register(core.getName().toLowerCase(Locale.ROOT), command);
        commands.add(command);
    }

    public void registerListener(Listener listener) {
        Bukkit.getPluginManager().registerEvents(listener, core);
        listeners.add(listener);
    }

    public void runLater(long ticks, Runnable task) {
        Bukkit.getScheduler().runTaskLater(core, task, ticks);
    }

    // Drops every listener, command and permission registered through this context.
    public void unregisterAll() {
        listeners.forEach(Bukkit.getPluginManager()::unregisterEvents);
        Bukkit.getCommandMap().getKnownCommands().values().removeIf(commands::contains);
        permissions.forEach(Bukkit.getPluginManager()::removePermission);
        listeners.clear();
        commands.clear();
        permissions.clear();
    }
}
