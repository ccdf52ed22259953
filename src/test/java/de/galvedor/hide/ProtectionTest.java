/*
 * Exercises the /pl message, command spam kicks, op protection and the F3 brand through
 * TestServer. The config limits commands to 3, allows only ' Alice ' as an operator and uses a hex
 * colour in the brand.
 */
package de.galvedor.hide;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /pl-Nachricht, Befehls-Spam, op-protection und F3-Brand am Stand-in-Server. */
class ProtectionTest {

    @TempDir
    Path dir;
    TestServer server;

    @BeforeEach
    void start() {
        Path data = TestServer.data(dir);
        TestServer.write(data, "config.yml", """
                migrated: true
                pl-message: "&cGeheim"
                command_spam: {amount: 3, kick_message: Zu schnell}
                op-protection: true
                allowed-operators: [" Alice "]
                op-message: "&cNein"
                f3-server-brand: "&#ff8800Server"
                """);
        TestServer.write(data, "groups/default.yml", "commands: [list, pl, plugins, 'bukkit:plugins']\n");
        server = new TestServer(dir);
    }

    @Test
    void plMessageReplacesThePluginListUnlessBypassed() {
        String out = server.run("join bob", "chat bob /pl", "chat bob /bukkit:plugins",
                "join dan awd.hide.bypass.pl-message", "chat dan /plugins");
        // Both the short /pl and the namespaced /bukkit:plugins are answered with the pl-message.
        // The pl-message bypass node shows the real list.
        assertTrue(out.contains("[bob] Geheim\n[bob] Geheim\n"), out);
        assertFalse(out.contains("[bob] Plugins"));
        assertTrue(out.contains("[dan] Plugins (2): packetevents, GalveDor-Core"));
    }

    @Test
    void commandSpamKicksAndQuittingForgetsTheCount() {
        // With amount 3, the fourth /list kicks bob. After he quits his count is gone, so three
        // more commands pass.
        String out = server.run("join bob", "chat bob /list", "chat bob /list", "chat bob /list", "chat bob /list");
        assertTrue(out.endsWith("[bob] kicked: Zu schnell\n"), out);
        assertFalse(server.run("join bob", "chat bob /list", "chat bob /list", "chat bob /list").contains("kicked"));
        String bypass = server.run("join carol awd.hide.bypass", "chat carol /list", "chat carol /list",
                "chat carol /list", "chat carol /list");
        assertFalse(bypass.contains("kicked"));
    }

    @Test
    void opProtectionBlocksConsoleAndPlayersAndKicksUnlistedOps() {
        // The console may op alice because ' Alice ' matches after trimming and ignoring case. bob
        // is refused with the op-message and a warning.
        String console = server.run("op bob", "op alice");
        assertTrue(console.contains("[console] Nein\n[awd-hide] WARNING: CONSOLE wollte bob zum Operator machen"), console);
        assertTrue(console.contains("[console] Made alice a server operator"));
        // awd.hide.bypass does not lift op protection, and /op without a target goes on to the
        // server's usage line.
        String player = server.run("join alice awd.hide.bypass", "chat alice /minecraft:op bob", "chat alice /op");
        assertTrue(player.contains("[alice] Nein\n[awd-hide] WARNING: alice wollte bob"), player);
        assertTrue(player.contains("[alice] Usage: /op <player>"));
        // mallory is an operator who is not on the list, so the join ends in a kick and the player
        // is not online afterwards.
        String join = server.run("join mallory op", "awdhide gruppe mallory");
        assertTrue(join.startsWith("[mallory] kicked: Du darfst kein Operator sein.\n"), join);
        assertTrue(join.contains("[console] Spieler nicht online."));
        assertFalse(server.run("join mallory").contains("kicked"));
        TestServer.write(TestServer.data(dir), "config.yml", "migrated: true\nop-protection: true\n");
        // op protection with no allowed operators only warns on reload.
        assertTrue(server.run("awd reload awd-hide").contains("WARNING: op-protection ist an, aber allowed-operators ist leer"));
    }

    @Test
    void brandIsSentAfterJoinAsVarintString() {
        // &#ff8800 becomes §x followed by § plus each hex digit: seven § codes of three UTF-8
        // bytes each, 21 bytes. Adding 6 for Server makes the varint length 27, 0x1b.
        String expected = "[alice] plugin message minecraft:brand: \\x1b"
                + "\\xc2\\xa7x\\xc2\\xa7f\\xc2\\xa7f\\xc2\\xa78\\xc2\\xa78\\xc2\\xa70\\xc2\\xa70Server\n";
        assertTrue(server.run("join alice").endsWith(expected));
    }
}
