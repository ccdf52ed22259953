package de.galvedor.hide;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reine Logik: Gruppen-Auflösung, Mengen-Aufbau, Token-Matching, Registrar-Filter, Paginierung,
 * Hilfe-Erkennung und Rate-Limit.
 */
final class HideLogic {

    /** Eine Gruppe mit Befehlen, zusätzlichen Tab-Einträgen, Priorität, Meldung und Vererbung. */
    record Group(String name, Set<String> commands, Set<String> tab, int priority,
                 String message, List<String> inherits, String color, String title) {
        /** Bequemlichkeits-Konstruktor ohne Farbe/Titel (Standard-Farbe gray, Titel = Name). */
        Group(String name, Set<String> commands, Set<String> tab, int priority,
              String message, List<String> inherits) {
            this(name, commands, tab, priority, message, inherits, "gray", name);
        }
    }

    private final Map<String, Group> groups;

    HideLogic(Map<String, Group> groups) {
        this.groups = new LinkedHashMap<>(groups);
    }

    boolean hasGroups() {
        return !groups.isEmpty();
    }

    Set<String> groupNames() {
        return groups.keySet();
    }

    /**
     * Ermittelt die maßgebliche Gruppe aus den übergebenen Gruppen-Namen:
     * höchste Priorität gewinnt (gleichrangig → erster gefundener), sonst {@code "default"}.
     */
    String pick(Collection<String> names) {
        String picked = "default";
        int best = Integer.MIN_VALUE;
        for (String name : names) {
            Group group = groups.get(name);
            if (group != null && group.priority() > best) {
                best = group.priority();
                picked = name;
            }
        }
        return picked;
    }

    /**
     * Expandiert eine Gruppe vollständig gegen {@link Group#inherits()}: Wurzel-Set plus rekursiv
     * alle geerbten. Unbekannte Namen und Zyklen werden sicher übersprungen (Duplikat-Guard).
     *
     * @param execOnly {@code true} → nur {@link Group#commands()}, sonst zusätzlich {@link Group#tab()}.
     */
    private void collect(String name, boolean execOnly, Set<String> acc, Set<String> seen) {
        if (!seen.add(name)) {
            return;                                   // schon besucht → Zyklus/Duplikat nicht erneut expandieren
        }
        Group group = groups.get(name);
        if (group == null) {
            return;                                   // unbekannte Gruppe → schweigend ignorieren
        }
        acc.addAll(group.commands());
        if (!execOnly) {
            acc.addAll(group.tab());
        }
        for (String parent : group.inherits()) {
            collect(parent, execOnly, acc, seen);
        }
    }

    /** Gruppe + alle geerbten (nur {@code commands}). */
    Set<String> execSet(String group) {
        Set<String> acc = new HashSet<>();
        collect(group, true, acc, new HashSet<>());
        return acc;
    }

    /** Gruppe + alle geerbten ({@code tab} ∪ {@code commands}). */
    Set<String> visibleSet(String group) {
        Set<String> acc = new HashSet<>();
        collect(group, false, acc, new HashSet<>());
        return acc;
    }

    /** Nur die {@code commands} der übergebenen Gruppen, ohne {@code tab} und ohne Vererbung. */
    Set<String> ownSet(Collection<String> names) {
        Set<String> acc = new HashSet<>();
        for (String name : names) {
            Group group = groups.get(name);
            if (group != null) {
                acc.addAll(group.commands());
            }
        }
        return acc;
    }

    /** Nur die geerbten Befehle: {@code commands} aller geerbten Gruppen, rekursiv expandiert. */
    Set<String> inheritedSet(String group) {
        Set<String> acc = new HashSet<>();
        Group root = groups.get(group);
        if (root != null) {
            for (String parent : root.inherits()) {
                collect(parent, true, acc, new HashSet<>());
            }
        }
        return acc;
    }

    /** Die {@link Group}-Objekte der Vererbungskette (Wurzel + geerbte), rang-aufsteigend (höchster zuletzt). */
    List<Group> chain(String root) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        chainWalk(root, names);
        List<Group> out = new ArrayList<>();
        for (String name : names) {
            Group group = groups.get(name);
            if (group != null) {
                out.add(group);
            }
        }
        out.sort(Comparator.comparingInt(Group::priority));
        return out;
    }

    private void chainWalk(String name, Set<String> seen) {
        if (!seen.add(name)) {
            return;                                   // Duplikat-/Zyklus-Guard
        }
        Group group = groups.get(name);
        if (group == null) {
            return;
        }
        for (String parent : group.inherits()) {
            chainWalk(parent, seen);
        }
    }

    /** Denial-Message einer Gruppe (Fallback für unbekannte Gruppen). */
    String message(String group) {
        Group found = groups.get(group);
        return found == null ? "Unbekannter Befehl." : found.message();
    }

    /** Normalisiert Rohtext zu einem Stamm-Token: führendes '/' und Argumente entfernt, lowercase. */
    static String token(String raw) {
        String text = raw.startsWith("/") ? raw.substring(1) : raw;
        int space = text.indexOf(' ');
        if (space >= 0) {
            text = text.substring(0, space);          // Argumente abschneiden
        }
        return text.toLowerCase(Locale.ROOT);
    }

    /** {@code gang:claim} → {@code claim} (Namespace ab erstem ':' abtrennen). */
    static String stripNamespace(String token) {
        int colon = token.indexOf(':');
        return colon >= 0 ? token.substring(colon + 1) : token;
    }

    /** true, wenn {@code key} in der Menge liegt oder die Menge {@code "*"} enthält. */
    static boolean matches(Set<String> set, String key) {
        return set.contains("*") || set.contains(key);
    }

    /**
     * Filtert die Kanalnamen einer mit {@code \0} getrennten Registrar-Liste gegen die Whitelist
     * (Vergleich lowercase). Liefert die unveränderten {@code data} zurück, wenn nichts zu entfernen
     * ist, das gefilterte Byte-Array (gleiches Trennformat), oder {@code null}, wenn keine Kanäle
     * übrig bleiben (Paket unterdrücken).
     */
    static byte[] filterChannels(byte[] data, Set<String> whitelist) {
        String[] names = new String(data, StandardCharsets.UTF_8).split("\u0000");
        List<String> keep = new ArrayList<>();
        boolean changed = false;
        for (String name : names) {
            if (name.isEmpty()) {
                continue;
            }
            if (whitelist.contains(name.toLowerCase(Locale.ROOT))) {
                keep.add(name);
            } else {
                changed = true;
            }
        }
        if (!changed) {
            return data;
        }
        if (keep.isEmpty()) {
            return null;
        }
        return String.join("\u0000", keep).getBytes(StandardCharsets.UTF_8);
    }

    /** Seitenanzahl: {@code ceil(count / perPage)} (mindestens 1). */
    static int pages(int count, int perPage) {
        int size = Math.max(1, perPage);
        return Math.max(1, (count + size - 1) / size);
    }

    /**
     * Begrenzter Auszug der {@code page}-ten Seite (1-basiert, auf 1..pages geklemmt).
     * Null- oder Negativ-Eingaben werden so zu Seite 1; out-of-range fällt auf die letzte Seite.
     */
    static <T> List<T> page(List<T> items, int page, int perPage) {
        int size = Math.max(1, perPage);
        int total = pages(items.size(), size);
        int clamped = Math.max(1, Math.min(total, page));
        int from = (clamped - 1) * size;
        int to = Math.min(from + size, items.size());
        return items.subList(Math.min(from, items.size()), to);
    }

    /** true, wenn die Eingabe eine Hilfe-Anfrage ist: "gang:help", "gang:?" oder nackt "help"/"?". */
    static boolean isHelp(String token) {
        String stripped = stripNamespace(token);
        return stripped.equals("help") || stripped.equals("?");
    }

    /**
     * true NUR, wenn Name ODER UUID (case-insensitiv, Eintrag getrimmt) exakt in {@code allowlist} steht.
     * Eine leere {@code allowlist} erlaubt niemanden. {@code uuid} darf {@code null} sein.
     */
    static boolean opAllowed(Collection<String> allowlist, String name, UUID uuid) {
        for (String entry : allowlist) {
            String trimmed = entry.trim();
            if (trimmed.equalsIgnoreCase(name)
                    || (uuid != null && trimmed.equalsIgnoreCase(uuid.toString()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sliding-Window-Rate-Limit pro Spieler. Das Zählen wird per {@code synchronized} auf der
     * Deque des Spielers threadsicher gehalten.
     */
    static final class RateLimiter {
        private final Map<UUID, ArrayDeque<Long>> hits = new ConcurrentHashMap<>();

        /** true, wenn dieser Treffer das Limit überschreitet (und unterdrückt werden soll). */
        boolean exceeded(UUID player, long now, int max, long windowMillis) {
            ArrayDeque<Long> queue = hits.computeIfAbsent(player, key -> new ArrayDeque<>());
            synchronized (queue) {
                queue.addLast(now);
                while (!queue.isEmpty() && now - queue.peekFirst() > windowMillis) {
                    queue.pollFirst();
                }
                return queue.size() > max;
            }
        }

        /** Vergisst den Zustand eines Spielers. */
        void forget(UUID player) {
            hits.remove(player);
        }
    }
}
