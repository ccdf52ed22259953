// Stand-in for packetevents' PacketType: the one packet type that the stand-in passes to listeners.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {

    public static final class Play {

        public enum Server { PLUGIN_MESSAGE }
    }
}
