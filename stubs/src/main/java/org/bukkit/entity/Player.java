// Stand-in for Paper's Player: an online player of the console stand-in server; what it receives is printed.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import com.github.retrooper.packetevents.PacketEvents;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;

import standin.ConsoleServer;

public class Player implements CommandSender {

    private final String name;
    private final UUID uuid;
    private final Map<String, Boolean> nodes = new LinkedHashMap<>();
    private boolean online = true;

    public Player(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isOp() {
        return ConsoleServer.current().ops.contains(name.toLowerCase(Locale.ROOT));
    }

    public void setOp(boolean op) {
        Set<String> ops = ConsoleServer.current().ops;
        if (op) ops.add(name.toLowerCase(Locale.ROOT));
        else ops.remove(name.toLowerCase(Locale.ROOT));
    }

    // Grants (true) or denies (false) a permission node for this player.
    public void setPermission(String node, boolean value) {
        nodes.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean hasPermission(String permission) {
        String node = permission.toLowerCase(Locale.ROOT);
        if (nodes.containsKey(node)) return nodes.get(node);
        PermissionDefault registered = Bukkit.getPluginManager().getPermissions().get(node);
        return registered != null ? registered.getValue(isOp()) : isOp();
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new HashSet<>();
        nodes.forEach((node, value) -> result.add(new PermissionAttachmentInfo(node, value)));
        Bukkit.getPluginManager().getPermissions().forEach((node, value) -> {
            if (!nodes.containsKey(node) && value.getValue(isOp())) result.add(new PermissionAttachmentInfo(node, true));
        });
        return result;
    }

    @Override
    public void sendMessage(String message) {
        ConsoleServer.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void kick(Component reason) {
        if (!online) return;
        // No PlayerKickEvent is called here, unlike Paper, where a listener can cancel the kick or
        // change its reason.
        ConsoleServer.print("[" + name + "] kicked: " + PlainTextComponentSerializer.plainText().serialize(reason));
        quit();
    }

    // The player leaves: PlayerQuitEvent, then the player is no longer online.
    public void quit() {
        Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(this));
        online = false;
        ConsoleServer.current().players.remove(name.toLowerCase(Locale.ROOT));
    }

    // Sends the command tree: every known label the player may use, less what PlayerCommandSendEvent removes.
    public void updateCommands() {
        if (!online) return;
        Set<String> labels = new HashSet<>();
        Bukkit.getCommandMap().getKnownCommands().forEach((label, command) -> {
            if (command.testPermissionSilent(this)) labels.add(label);
        });
        Bukkit.getPluginManager().callEvent(new PlayerCommandSendEvent(this, labels));
        ConsoleServer.print("[" + name + "] commands: " + String.join(", ", new TreeSet<>(labels)));
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!Bukkit.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException(source.getName() + " tried to send on unregistered channel " + channel);
        }
        // The message is delivered even if the client never registered the channel, while Paper
        // drops such a message.
        receivePluginMessage(channel, message);
    }

    // A plugin message from the server to this player; it passes packetevents when that plugin runs.
    public void receivePluginMessage(String channel, byte[] data) {
        if (Bukkit.getPluginManager().isPluginEnabled("packetevents")) {
            data = PacketEvents.getAPI().getEventManager().sendPluginMessage(this, channel, data);
            if (data == null) return;
        }
        StringBuilder payload = new StringBuilder();
        for (byte b : data) {
            if (b >= 0x20 && b < 0x7f) payload.append((char) b);
            else payload.append(String.format("\\x%02x", b & 0xff));
        }
        ConsoleServer.print("[" + name + "] plugin message " + channel + ": " + payload);
    }
}
