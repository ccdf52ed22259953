// Stand-in for packetevents' PacketSendEvent: one outgoing plugin message packet on its way to a player.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;

public final class PacketSendEvent {

    private final Object player;
    private final String channel;
    private final byte[] data;
    private byte[] written;
    private boolean reEncode;
    private boolean cancelled;

    public PacketSendEvent(Object player, String channel, byte[] data) {
        this.player = player;
        this.channel = channel;
        this.data = data;
    }

    public Object getPlayer() {
        return player;
    }

    /**
     * Always plugin message here, whereas packetevents gives the type of whichever packet is being
     * sent.
     */
    public PacketType.Play.Server getPacketType() {
        return PacketType.Play.Server.PLUGIN_MESSAGE;
    }

    public String channel() {
        return channel;
    }

    public byte[] data() {
        return data;
    }

    // A wrapper's changed data; it goes out only after markForReEncode(true).
    public void write(byte[] changed) {
        written = changed;
    }

    public void markForReEncode(boolean reEncode) {
        this.reEncode = reEncode;
    }

    public byte[] payload() {
        return reEncode && written != null ? written : data;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
