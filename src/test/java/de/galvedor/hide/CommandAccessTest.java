/*
 * Exercises command filtering, the command tree, tab completion, /befehle and /awdhide gruppe
 * through TestServer. start writes four group files that differ in priority, inheritance and
 * message, then joins alice with no node and bob with two group nodes. Each test feeds more
 * console lines and asserts on the printed output.
 */
package de.galvedor.hide;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Befehlsfilter, Befehlsbaum, Tab-Vervollstaendigung, /befehle und /awdhide gruppe am Stand-in-Server. */
class CommandAccessTest {

    @TempDir
    Path dir;
    TestServer server;

    @BeforeEach
    void start() {
        Path data = TestServer.data(dir);
        TestServer.write(data, "config.yml", "migrated: true\nop-bypass: true\n");
        // default lets msg be tab-completed but not run, so msg is visible to alice yet blocked
        // for her. The blocked message fills in {player} and {cmd}.
        TestServer.write(data, "groups/default.yml", """
                commands: [list, befehle]
                tabcomplete: [msg]
                blocked-command-message: "&c{player}: /{cmd} gibt es nicht"
                """);
        TestServer.write(data, "groups/moderator.yml", """
                priority: 10
                commands: [msg, kick, "minecraft:list"]
                inherited-groups: [default]
                color: "#00ff00"
                title: Mods
                """);
        TestServer.write(data, "groups/helfer.yml", "priority: 5\ncommands: [msg]\n");
        TestServer.write(data, "groups/admin.yml", "priority: 100\ncommands: ['*']\nblocked-command-message: none\n");
        server = new TestServer(dir);
        // bob holds the plhide form of the moderator node and the awd.hide form of the helfer
        // node. moderator wins on priority, 10 over 5.
        server.run("join alice", "join bob plhide.group.moderator awd.hide.group.helfer");
    }

    @Test
    void filterBlocksWithGroupMessageAndLetsAllowedCommandsRun() {
        String out = server.run("chat alice /plugins", "chat alice /MSG", "chat alice /LIST");
        assertTrue(out.contains("[alice] alice: /plugins gibt es nicht"));
        assertFalse(out.contains("Plugins ("));
        assertTrue(out.contains("[alice] alice: /msg gibt es nicht"));
        // /LIST still matches list because the typed label is compared in lower case.
        assertTrue(out.contains("[alice] There are 2 of a max of 20 players online"));
        // /MSG arrives lower-cased: the server names the label it got.
        assertTrue(server.run("chat bob /MSG").contains("Usage: /msg "));
        // moderator's msg, kick and minecraft:list plus default's list and befehle make 5
        // executable. default's tab entry msg is already among them, so 5 are visible.
        assertTrue(server.run("awdhide gruppe bob").contains("bob: Gruppe moderator, 5 ausfuehrbar, 5 sichtbar"));
    }

    @Test
    void bypassNodeOpBypassAndFilterOffLetEverythingThrough() {
        String out = server.run("join carol awd.hide.bypass", "chat carol /plugins",
                "join dave op", "chat dave /plugins", "awdhide gruppe dave");
        assertTrue(out.contains("[carol] Plugins (2)"));
        assertTrue(out.contains("[dave] Plugins (2)"));
        // dave is an operator and op-bypass is on, so /plugins runs for him. His group stays
        // default, with list and befehle executable and msg visible only.
        assertTrue(out.contains("dave: Gruppe default, 2 ausfuehrbar, 3 sichtbar (ohne Filter)"));
        TestServer.write(TestServer.data(dir), "config.yml", "migrated: true\nfilter-enabled: false\n");
        assertTrue(server.run("awd reload awd-hide", "chat alice /plugins").contains("[alice] Plugins (2)"));
    }

    @Test
    void commandTreeKeepsOnlyTheVisibleSet() {
        // Rejoining resends the command tree. alice's tree holds her executable list and befehle
        // plus the tab-only msg.
        assertTrue(server.run("quit alice", "join alice").contains("[alice] commands: befehle, list, msg\n"));
        assertTrue(server.run("quit bob", "join bob awd.hide.group.moderator")
                .contains("[bob] commands: befehle, list, minecraft:list, msg\n"));
        assertTrue(server.run("join root awd.hide.group.admin")
                .contains("[root] commands: befehle, bukkit:pl, bukkit:plugins, commands, galvedor-core:befehle"));
    }

    @Test
    void tabCompletionOfAnInvisibleCommandIsEmpty() {
        // kick is not in alice's visible set, so completing its arguments yields nothing, while
        // msg is tab-visible for her.
        assertTrue(server.run("tab alice /kick b").contains("[alice] completions: (none)"));
        assertTrue(server.run("tab alice /msg b").contains("[alice] completions: bob"));
        assertTrue(server.run("tab bob /kick a").contains("[bob] completions: alice"));
    }

    @Test
    void befehleListsOneBlockPerGroupOfTheChain() {
        String out = server.run("chat bob /befehle");
        // Each group in bob's chain gets a block under its title: default first as Befehle, then
        // moderator as Mods. root's '*' group names no listable commands, and the console gets a
        // refusal.
        assertTrue(out.contains("[bob] Befehle:\n[bob] /befehle  /list  \n[bob] Mods:\n[bob] /kick  /msg  \n"), out);
        assertTrue(server.run("join root awd.hide.group.admin", "chat root /befehle").contains("[root] Keine Befehle freigegeben."));
        assertTrue(server.run("befehle").contains("[console] Nur im Spiel."));
    }

    @Test
    void awdhideGruppeAnswersForOnlinePlayersOnly() {
        assertTrue(server.run("awdhide gruppe alice").contains("[console] alice: Gruppe default, 2 ausfuehrbar, 3 sichtbar\n"));
        assertTrue(server.run("awdhide gruppe nobody").contains("[console] Spieler nicht online."));
        assertTrue(server.run("awdhide hilfe").contains("[console] /awdhide gruppe <Spieler>"));
        // awd.hide.bypass lets carol past the filter but gives her no permission for /awdhide.
        assertTrue(server.run("join carol awd.hide.bypass", "chat carol /awdhide gruppe alice")
                .contains("[carol] You do not have permission"));
    }
}
