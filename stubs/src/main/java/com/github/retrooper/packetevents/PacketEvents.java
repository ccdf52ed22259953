// Stand-in for packetevents' PacketEvents: the API entry that holds the packet event manager.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;

public final class PacketEvents {

    private static PacketEvents api = new PacketEvents();

    private final EventManager eventManager = new EventManager();

    public static PacketEvents getAPI() {
        return api;
    }

    public static void setAPI(PacketEvents value) {
        api = value;
    }

    public EventManager getEventManager() {
        return eventManager;
    }
}
