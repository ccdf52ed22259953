/*
 * Exercises taking over an older plugin's settings, moving inline groups into group files, and
 * reload, all through TestServer. The old config lives in plugins/Pl-Hide-Pro/config.yml. After a
 * takeover the addon's config.yml gains migrated: true, and either that flag or migrate-plhide:
 * false stops the takeover. Tests read the written YAML back with YamlConfiguration.
 */
package de.galvedor.hide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Uebernahme alter Einstellungen, Gruppen aus der config.yml, Gruppendateien und Reload. */
class MigrationTest {

    @TempDir
    Path dir;

    private YamlConfiguration read(String file) {
        return YamlConfiguration.loadConfiguration(new File(TestServer.data(dir).toFile(), file));
    }

    @Test
    void oldPluginSettingsAreTakenOverOnce() throws Exception {
        String old = """
                groups:
                  default: {commands: [list], priority: 0}
                  vip: {commands: [msg], inherited-groups: [default], priority: 5, blocked-command-message: nope, color: aqua}
                /pl-message: "&cNoe"
                f3-server-brand: Alt
                replace-f3-server-brand: false
                op-protection: true
                allowed-operators: [alice]
                plugin_channel_hider: {enabled: true, whitelist: [a:b]}
                command_spam: {amount: 5, kick_message: zu viel}
                """;
        // The old file has inline groups, the key /pl-message, brand replacement switched off, and
        // settings for op protection, channel hiding and spam.
        TestServer.write(dir, "plugins/Pl-Hide-Pro/config.yml", old);
        TestServer server = new TestServer(dir);
        String out = server.run("join bob awd.hide.group.vip", "chat bob /pl");
        assertTrue(out.contains("INFO: Einstellungen aus plugins/Pl-Hide-Pro/config.yml uebernommen"), out);
        assertTrue(out.contains("INFO: Gruppen aus der config.yml in den Ordner groups/ uebernommen."));
        assertTrue(out.contains("Gruppen: [default, vip], Filter an"));
        // bob's vip group keeps its old blocked message, so his /pl prints nope.
        assertTrue(out.contains("[bob] nope"));
        YamlConfiguration config = read("config.yml");
        assertTrue(config.getBoolean("migrated"));
        assertNull(config.get("groups"));
        assertEquals("&cNoe", config.getString("pl-message"));
        // replace-f3-server-brand: false in the old file turns into f3-server-brand none.
        assertEquals("none", config.getString("f3-server-brand"));
        assertEquals(5, config.getInt("command_spam.amount"));
        assertEquals(List.of("a:b"), config.getStringList("plugin_channel_hider.whitelist"));
        assertEquals("aqua", read("groups/vip.yml").getString("color"));
        // default had no title in the old file and gets Befehle.
        assertEquals("Befehle", read("groups/default.yml").getString("title"));
        // The old file is left as it was. A second start finds migrated set and takes over
        // nothing.
        assertEquals(old, Files.readString(dir.resolve("plugins/Pl-Hide-Pro/config.yml")));
        server.stop();
        assertFalse(new TestServer(dir).run().contains("uebernommen"));
    }

    @Test
    void eitherSwitchTurnsTheTakeoverOff() {
        TestServer.write(dir, "plugins/Pl-Hide-Pro/config.yml", "/pl-message: Alt\n");
        TestServer.write(TestServer.data(dir), "config.yml", "migrate-plhide: false\n");
        // migrate-plhide: false alone blocks the takeover even without migrated, so no pl-message
        // appears in the new config.
        assertFalse(new TestServer(dir).run().contains("uebernommen (die alte Datei"));
        assertNull(read("config.yml").get("pl-message"));
    }

    @Test
    void inlineGroupsMoveAndGroupFilesAreNamedByFile() {
        Path data = TestServer.data(dir);
        TestServer.write(data, "config.yml", "migrated: true\ngroups:\n  Staff: {commands: [list]}\n");
        String out = new TestServer(dir).run("join bob awd.hide.group.staff", "chat bob /list");
        // The group file keeps the name Staff, while the group is known as staff. With no default
        // group, the addon warns.
        assertTrue(out.contains("Gruppen: [staff], Filter an"), out);
        assertTrue(out.contains("WARNING: Keine Gruppe 'default'"));
        // Only bob is online, so list reports 1.
        assertTrue(out.contains("[bob] There are 1"));
        assertNull(read("config.yml").get("groups"));
        // A moved group without a color gets gray.
        assertEquals("gray", read("groups/Staff.yml").getString("color"));

        // A file starting with ._ and a non-.yml file are not loaded as groups, so the list stays
        // [staff].
        TestServer.write(data, "groups/._Ghost.yml", "commands: ['*']\n");
        TestServer.write(data, "groups/notes.txt", "x");
        assertTrue(new TestServer(dir).run().contains("Gruppen: [staff], Filter an"));
    }

    @Test
    void reloadAppliesEditedGroupsAtOnce() {
        TestServer server = new TestServer(dir);
        assertTrue(server.run("join alice", "chat alice /pl").contains("[alice] Plugins (2)"));
        Path groupFile = TestServer.data(dir).resolve("groups/default.yml");
        TestServer.write(groupFile.getParent(), "default.yml", "commands: [list]\nblocked-command-message: Weg\n");
        String out = server.run("awd reload awd-hide", "chat alice /pl");
        // Reload resends the command tree with the edited set. The new blocked message appears
        // exactly once, so reload left one chat listener rather than two.
        assertTrue(out.contains("[alice] commands: list\n"), out);
        assertTrue(out.endsWith("[alice] Weg\n"), out);
        assertEquals(1, out.split("Weg", -1).length - 1, "one listener, one message");
        assertTrue(out.contains("Gruppen: [admin, default, moderator]"));
    }
}
