// Stand-in for packetevents' WrapperPlayServerPluginMessage: reads and rewrites a plugin message packet.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;

public final class WrapperPlayServerPluginMessage {

    private final PacketSendEvent event;
    private byte[] data;

    public WrapperPlayServerPluginMessage(PacketSendEvent event) {
        this.event = event;
        this.data = event.data();
    }

    public String getChannelName() {
        return event.channel();
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        event.write(data);
    }
}
