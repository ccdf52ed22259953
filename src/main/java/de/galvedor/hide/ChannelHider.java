/*
 * Hides plugin channels from clients by rewriting outgoing register and unregister plugin messages
 * so they list only whitelisted channel names. The static field holds at most one registered
 * instance: start always calls stop first, and stop unregisters that instance and clears the
 * field. For each matching packet, HideLogic.filterChannels decides the outcome. If no listed
 * channel is allowed, the packet is cancelled. If some are removed, the trimmed payload is
 * re-encoded. Otherwise the packet is sent untouched.
 */
package de.galvedor.hide;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPluginMessage;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.entity.Player;

/**
 * Filtert Kanalnamen aus {@code minecraft:register} und {@code minecraft:unregister} gegen eine
 * Whitelist, bevor die Pakete an Clients gesendet werden. Spieler, für die {@code bypass} gilt,
 * erhalten die ungefilterten Pakete.
 */
final class ChannelHider extends PacketListenerAbstract {

    private final Set<String> whitelist;
    private final Predicate<Player> bypass;

    /** Aktueller Listener – für sauberes Unregistern beim erneuten Start. */
    private static ChannelHider active;

    private ChannelHider(Set<String> whitelist, Predicate<Player> bypass) {
        this.whitelist = whitelist;
        this.bypass = bypass;
    }

    /** Registriert den Filter mit der übergebenen Whitelist (ersetzt einen früheren, per {@link #stop}). */
    static void start(Set<String> whitelist, Predicate<Player> bypass) {
        // Stopping first keeps two listeners from filtering at once when start is called again.
        stop();
        active = new ChannelHider(whitelist, bypass);
        PacketEvents.getAPI().getEventManager().registerListener(active);
    }

    /** Entfernt einen zuvor registrierten Filter. */
    static void stop() {
        if (active != null) {
            try {
                PacketEvents.getAPI().getEventManager().unregisterListener(active);
            } catch (Throwable ignored) {
                // Fehler beim Unregistern ignorieren – der Listener wird ohnehin verworfen.
            }
            // Cleared even when unregistering threw, so a later start never tries to unregister
            // this instance again.
            active = null;
        }
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // Nur die Registrar-Plugin-Message interessiert uns.
        if (event.getPacketType() != PacketType.Play.Server.PLUGIN_MESSAGE) {
            return;
        }
        WrapperPlayServerPluginMessage message = new WrapperPlayServerPluginMessage(event);
        String name = message.getChannelName();
        if (!"minecraft:register".equals(name) && !"minecraft:unregister".equals(name)) {
            return;
        }
        // Only a Player recipient can bypass; a recipient that is not a Player is always filtered.
        if (event.getPlayer() instanceof Player player && bypass.test(player)) {
            return;
        }

        // For payload "a\0b" and whitelist {a}, only "a" is kept; with an empty whitelist the
        // result is null.
        byte[] filtered = HideLogic.filterChannels(message.getData(), whitelist);
        if (filtered == null) {
            event.setCancelled(true);                  // keiner der Kanäle ist erlaubt – Paket unterdrücken
        } else if (filtered != message.getData()) {
            message.setData(filtered);                 // es wurde etwas entfernt – gefiltertes Paket neu kodieren
            event.markForReEncode(true);
        }
    }

    /** Liefert eine leere Liste. */
    static List<String> noop() {
        return List.of();
    }
}
