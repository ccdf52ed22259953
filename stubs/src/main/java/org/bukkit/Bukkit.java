// Stand-in for Paper's Bukkit: static access to the parts of the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

import standin.ConsoleServer;

public final class Bukkit {

    private Bukkit() { }

    public static PluginManager getPluginManager() {
        return ConsoleServer.current().pluginManager;
    }

    public static Messenger getMessenger() {
        return ConsoleServer.current().messenger;
    }

    public static BukkitScheduler getScheduler() {
        return ConsoleServer.current().scheduler;
    }

    public static CommandMap getCommandMap() {
        return ConsoleServer.current().commandMap;
    }

    public static Collection<Player> getOnlinePlayers() {
        // Gives a copy taken at the time of the call, which later joins and quits do not change,
        // unlike Bukkit, whose collection is a live view of the online players.
        return List.copyOf(ConsoleServer.current().players.values());
    }

    public static Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }
}
