/*
 * Starts TestServer on an empty folder and expects the addon to do three things: write the three
 * template group files, leave a config.yml holding only migrated: true, and register befehle,
 * commands and awdhide in the command map.
 */
package de.galvedor.hide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnableTest {

    @Test
    void enableCreatesTemplateGroupsAndRegistersCommands(@TempDir Path dir) throws Exception {
        TestServer server = new TestServer(dir);
        // Group names are printed sorted, and the filter is on by default.
        assertTrue(server.run().contains("[awd-hide] INFO: Gruppen: [admin, default, moderator], Filter an"));
        Path data = TestServer.data(dir);
        for (String group : new String[] {"default", "moderator", "admin"}) {
            assertTrue(Files.isRegularFile(data.resolve("groups/" + group + ".yml")), group);
        }
        assertEquals("migrated: true\n", Files.readString(data.resolve("config.yml")));
        for (String command : new String[] {"befehle", "commands", "awdhide"}) {
            assertNotNull(Bukkit.getCommandMap().getCommand(command), command);
        }
    }
}
