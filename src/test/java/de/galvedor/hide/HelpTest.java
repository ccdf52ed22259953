/*
 * Exercises /help and the configured help tiers through TestServer, with two entries per page, msg
 * hidden and a description for list. Default, moderator and admin form one inheritance chain, and
 * alice, bob and root each join with one group. Tests compare the printed pages exactly, including
 * the footer that names the next page.
 */
package de.galvedor.hide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /help mit Suche und Seiten und die Hilfe-Stufen am Stand-in-Server. */
class HelpTest {

    private static final String CONFIG = """
            migrated: true
            help:
              per-page: 2
              hidden: [msg]
              descriptions:
                list: Zeigt wer online ist
              tiers:
                ModHelp:
                  title: Moderator
                  groups: [moderator]
                adminhelp:
                  title: Admin
                  groups: [admin]
                tophelp:
                  groups: [top]
            """;

    @TempDir
    Path dir;
    TestServer server;

    @BeforeEach
    void start() {
        Path data = TestServer.data(dir);
        TestServer.write(data, "config.yml", CONFIG);
        TestServer.write(data, "groups/default.yml", "commands: [help, befehle, list, msg, tell, plugins, pl]\n");
        TestServer.write(data, "groups/moderator.yml",
                "priority: 10\ncommands: [modhelp, kick, list, plugins]\ninherited-groups: [default]\n");
        TestServer.write(data, "groups/admin.yml",
                "priority: 100\ncommands: ['*']\ninherited-groups: [moderator]\n");
        server = new TestServer(dir);
        server.run("join alice", "join bob awd.hide.group.moderator", "join root awd.hide.group.admin");
    }

    @Test
    void helpPagesSearchAndFooter() {
        // Of default's seven commands only befehle, list and plugins are listed, so two per page
        // gives 2 pages. The footer appears only while a next page exists.
        assertEquals("""
                [alice] Hilfe (Seite 1/2)
                [alice] /befehle
                [alice] /list - Zeigt wer online ist
                [alice] Weiter mit /help 2
                """, server.run("chat alice /help"));
        // Page 7 is clamped to the last page, 2.
        assertEquals("""
                [alice] Hilfe (Seite 2/2)
                [alice] /plugins - Gets a list of plugins running on the server
                """, server.run("chat alice /help 7"));
        // A search keeps its term in the footer and is matched regardless of case, as E 2 shows.
        assertTrue(server.run("chat alice /help e").contains("[alice] Weiter mit /help e 2"));
        assertTrue(server.run("chat alice /help E 2").contains("Seite 2/2)\n[alice] /plugins"));
        assertEquals("[alice] Keine passenden Befehle gefunden.\n", server.run("chat alice /help zzz"));
        // The appended line sits under help:, so help.enabled becomes false and /help is no longer
        // answered after reload.
        TestServer.write(TestServer.data(dir), "config.yml", CONFIG + "  enabled: false\n");
        assertTrue(server.run("awd reload awd-hide", "chat alice /help").contains("[alice] Unknown command."));
    }

    @Test
    void tierCommandsPageThroughThemselves() {
        // The tier key ModHelp becomes the lower-case command modhelp, and its title gets the
        // -Hilfe suffix.
        assertEquals("""
                [bob] Moderator-Hilfe (Seite 1/2)
                [bob] /list - Zeigt wer online ist
                [bob] /modhelp
                [bob] Weiter mit /modhelp 2
                """, server.run("chat bob /modhelp"));
        assertTrue(server.run("chat bob /modhelp 2").contains("Moderator-Hilfe (Seite 2/2)\n[bob] /plugins - Gets"));
        // Tier commands refuse the console.
        assertTrue(server.run("modhelp").contains("[console] Dieser Befehl ist nur fuer Spieler im Spiel."));
    }

    @Test
    void wildcardTierListsAllButTheInheritedCommands() {
        // per-page 20 puts every entry on one page. The top group inherits admin, which makes
        // tophelp a tier with its own command.
        TestServer.write(TestServer.data(dir), "config.yml", CONFIG.replace("per-page: 2", "per-page: 20"));
        TestServer.write(TestServer.data(dir), "groups/top.yml", "priority: 200\ncommands: ['*']\ninherited-groups: [admin]\n");
        String out = server.run("awd reload awd-hide", "chat root /adminhelp");
        // "commands" is an alias that no inherited group lists; befehle, list, msg and the rest are inherited.
        assertTrue(out.endsWith("""
                [root] Admin-Hilfe (Seite 1/1)
                [root] /adminhelp
                [root] /commands
                [root] /tophelp
                """), out);
        // top inherits admin's '*', so everything top could list counts as inherited, and tophelp
        // finds nothing.
        assertTrue(server.run("join boss awd.hide.group.top", "chat boss /tophelp").endsWith("[boss] Keine passenden Befehle gefunden.\n"));
    }
}
