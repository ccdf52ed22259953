// Stand-in for packetevents' EventManager: passes each outgoing plugin message through the registered listeners.
package com.github.retrooper.packetevents.event;

import java.util.ArrayList;
import java.util.List;

public final class EventManager {

    private final List<PacketListenerAbstract> listeners = new ArrayList<>();

    public void registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
    }

    public void unregisterListener(PacketListenerAbstract listener) {
        listeners.remove(listener);
    }

    public List<PacketListenerAbstract> getListeners() {
        return List.copyOf(listeners);
    }

    // The payload that goes out after the listeners, or null when one cancelled the packet.
    public byte[] sendPluginMessage(Object player, String channel, byte[] data) {
        PacketSendEvent event = new PacketSendEvent(player, channel, data);
        for (PacketListenerAbstract listener : List.copyOf(listeners)) listener.onPacketSend(event);
        return event.isCancelled() ? null : event.payload();
    }
}
