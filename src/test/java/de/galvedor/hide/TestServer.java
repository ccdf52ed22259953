package de.galvedor.hide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.ConsoleServer;

/** Startet den Stand-in-Server wie der Startbefehl und liefert, was er auf Konsolenzeilen ausgibt. */
final class TestServer {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final ConsoleServer server;

    TestServer(Path folder, boolean packetEvents) {
        server = new ConsoleServer(folder.toFile(), new PrintStream(buffer, true, StandardCharsets.UTF_8), packetEvents);
    }

    TestServer(Path folder) {
        this(folder, true);
    }

    /** Der Datenordner des Addons unter {@code folder}. */
    static Path data(Path folder) {
        return folder.resolve("plugins/GalveDor-Core/addons/awd-hide");
    }

    /** Schreibt eine Datei unterhalb von {@code folder} (Ordner werden angelegt). */
    static void write(Path folder, String file, String text) {
        try {
            Path path = folder.resolve(file);
            Files.createDirectories(path.getParent());
            Files.writeString(path, text);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Fuehrt die Zeilen aus; liefert alles, was seit dem letzten Aufruf ausgegeben wurde. */
    String run(String... lines) {
        for (String line : lines) server.line(line);
        String out = buffer.toString(StandardCharsets.UTF_8);
        buffer.reset();
        return out;
    }

    String stop() {
        server.stop();
        return run();
    }
}
