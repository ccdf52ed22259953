/*
 * Exercises the plugin channel hider through TestServer, with a config.yml that whitelists
 * Foo:Keep and sets brand B. With packetevents present, register and unregister messages to a
 * player are cut down to whitelisted channels unless the player holds a bypass node. Reload keeps
 * the addon at one packet listener, and stop removes it. Without packetevents the addon only
 * warns, and messages go out unfiltered.
 */
package de.galvedor.hide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.github.retrooper.packetevents.PacketEvents;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Der Plugin-Kanal-Hider ueber packetevents am Stand-in-Server. */
class ChannelHiderTest {

    @TempDir
    Path dir;

    private void configure() {
        TestServer.write(TestServer.data(dir), "config.yml", """
                migrated: true
                plugin_channel_hider: {enabled: true, whitelist: [Foo:Keep]}
                f3-server-brand: B
                """);
    }

    @Test
    void registerPacketsListOnlyWhitelistedChannels() {
        configure();
        TestServer server = new TestServer(dir);
        assertTrue(server.run().contains("[awd-hide] INFO: Plugin-Kanal-Hider aktiv (1 erlaubte Kanaele)."));
        // alice holds no bypass node, so of 'FOO:KEEP other:x' only FOO:KEEP may reach her, and
        // her unregister of other:x is dropped entirely. bob and carl hold the awd.hide and the
        // plhide forms of the bypass node, so their messages pass.
        String out = server.run("join alice", "register alice FOO:KEEP other:x", "unregister alice other:x",
                "register alice foo:keep", "join bob awd.hide.bypass.channelhide", "join carl plhide.bypass.channelhide",
                "unregister bob other:x", "register carl other:y");
        // Matching ignores case but keeps the spelling that was sent. The brand goes out first, as
        // length byte 1 followed by B.
        assertTrue(out.contains("[alice] plugin message minecraft:brand: \\x01B\n"
                + "[alice] plugin message minecraft:register: FOO:KEEP\n"
                + "[alice] plugin message minecraft:register: foo:keep\n"), out);
        assertFalse(out.contains("[alice] plugin message minecraft:unregister"));
        assertTrue(out.contains("[bob] plugin message minecraft:unregister: other:x"));
        assertTrue(out.contains("[carl] plugin message minecraft:register: other:y"));

        server.run("awd reload awd-hide");
        // Reload must swap the listener rather than add a second one, and stop must unregister it.
        assertEquals(1, PacketEvents.getAPI().getEventManager().getListeners().size());
        server.stop();
        assertEquals(0, PacketEvents.getAPI().getEventManager().getListeners().size());
    }

    @Test
    void withoutPacketEventsOnlyAWarning() {
        configure();
        TestServer server = new TestServer(dir, false);
        assertTrue(server.run().contains("[awd-hide] WARNING: plugin_channel_hider ist an, aber packetevents fehlt"));
        assertTrue(server.run("join alice", "register alice other:x").contains("[alice] plugin message minecraft:register: other:x"));
    }
}
