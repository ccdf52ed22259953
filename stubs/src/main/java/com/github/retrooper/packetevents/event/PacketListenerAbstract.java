// Stand-in for packetevents' PacketListenerAbstract: a listener for outgoing packets.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {

    public void onPacketSend(PacketSendEvent event) { }
}
