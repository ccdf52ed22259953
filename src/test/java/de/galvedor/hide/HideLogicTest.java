/*
 * Unit tests for HideLogic and HideAddon.brandPayload, run without a server. The fixed group map
 * holds default, mod with the unknown parent ghost, vip at mod's priority, and a and b inheriting
 * each other. This lets picking, inherited sets, paging, matching, op lists, rate limiting and
 * channel filtering be checked against ties, missing parents and cycles.
 */
package de.galvedor.hide;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Die Regeln, auf denen die Jobs ruhen. */
class HideLogicTest {

    private static HideLogic.Group group(String name, int priority, List<String> commands, List<String> tab, String... inherits) {
        return new HideLogic.Group(name, Set.copyOf(commands), Set.copyOf(tab), priority, "nein", List.of(inherits));
    }

    private final HideLogic logic = new HideLogic(Map.of(
            "default", group("default", 0, List.of("list"), List.of("msg")),
            "mod", group("mod", 10, List.of("kick"), List.of(), "default", "ghost"),
            "vip", group("vip", 10, List.of("fly"), List.of()),
            "a", group("a", 1, List.of("x"), List.of(), "b"),
            "b", group("b", 2, List.of("y"), List.of("t"), "a")));

    @Test
    void pickTakesTheHighestPriorityTheFirstOnATieElseDefault() {
        assertEquals("mod", logic.pick(List.of("default", "mod")));
        // mod and vip tie at 10, so the first one listed wins. ghost is unknown and, like an empty
        // list, falls back to default.
        assertEquals("mod", logic.pick(List.of("mod", "vip")));
        assertEquals("vip", logic.pick(List.of("vip", "mod")));
        assertEquals("default", logic.pick(List.of("ghost")));
        assertEquals("default", logic.pick(List.of()));
    }

    @Test
    void setsFollowInheritanceSkippingUnknownParentsAndCycles() {
        assertEquals(Set.of("kick", "list"), logic.execSet("mod"));
        assertEquals(Set.of("kick", "list", "msg"), logic.visibleSet("mod"));
        // a and b inherit each other, yet the walk ends and collects each command once.
        assertEquals(Set.of("x", "y"), logic.execSet("a"));
        assertEquals(Set.of("x", "y", "t"), logic.visibleSet("b"));
        assertEquals(Set.of(), logic.execSet("ghost"));
        // ownSet joins only the groups' own commands, without inheritance, and skips the unknown
        // ghost.
        assertEquals(Set.of("kick", "fly"), logic.ownSet(List.of("mod", "vip", "ghost")));
        assertEquals(Set.of("list"), logic.inheritedSet("mod"));
        assertEquals(Set.of("x", "y"), logic.inheritedSet("a"));
        assertEquals(List.of("default", "mod"), logic.chain("mod").stream().map(HideLogic.Group::name).toList());
        assertEquals("Unbekannter Befehl.", logic.message("ghost"));
    }

    @Test
    void tokensNamespacesAndWildcard() {
        // token drops the slash and the arguments and lower-cases the label, keeping the
        // namespace.
        assertEquals("gang:claim", HideLogic.token("/Gang:Claim foo bar"));
        assertEquals("claim", HideLogic.stripNamespace("gang:claim"));
        assertEquals("claim", HideLogic.stripNamespace("claim"));
        assertTrue(HideLogic.matches(Set.of("*"), "anything"));
        assertTrue(HideLogic.matches(Set.of("list"), "list"));
        assertFalse(HideLogic.matches(Set.of("list"), "minecraft:list"));
    }

    @Test
    void pagesAreClampedAndHelpIsRecognised() {
        List<Integer> items = List.of(1, 2, 3, 4, 5);
        // 5 items at 2 per page make 3 pages. No items still count as 1 page. A page size of 0 is
        // used as 1, giving 5 pages.
        assertEquals(3, HideLogic.pages(5, 2));
        assertEquals(1, HideLogic.pages(0, 10));
        assertEquals(5, HideLogic.pages(5, 0));
        // Page -2 clamps to page 1, and page 7 clamps to the last page, 3, which holds only 5.
        // With size 0, page 2 is the single item 2.
        assertEquals(List.of(1, 2), HideLogic.page(items, -2, 2));
        assertEquals(List.of(5), HideLogic.page(items, 7, 2));
        assertEquals(List.of(2), HideLogic.page(items, 2, 0));
        assertEquals(List.of(), HideLogic.page(List.of(), 1, 10));
        assertTrue(HideLogic.isHelp("help"));
        assertTrue(HideLogic.isHelp("?"));
        assertTrue(HideLogic.isHelp("gang:help"));
        assertFalse(HideLogic.isHelp("helpme"));
    }

    @Test
    void opAllowedByNameOrUuid() {
        UUID uuid = UUID.randomUUID();
        assertTrue(HideLogic.opAllowed(List.of(" Alice "), "alice", null));
        // Names match after trimming and ignoring case. A UUID matches in upper case too, and a
        // null UUID is accepted.
        assertTrue(HideLogic.opAllowed(List.of(uuid.toString().toUpperCase()), "bob", uuid));
        assertFalse(HideLogic.opAllowed(List.of("alice"), "bob", uuid));
        assertFalse(HideLogic.opAllowed(List.of(), "alice", null));
    }

    @Test
    void rateLimiterCountsWithinTheWindowAndForgets() {
        HideLogic.RateLimiter limiter = new HideLogic.RateLimiter();
        UUID player = UUID.randomUUID();
        // Amount 2 in a 2000 ms window: calls at 0 and 1000 pass, and the third, at 2000, exceeds
        // the limit. By 4001 every earlier call is more than 2000 ms old, and forget clears the
        // count.
        assertFalse(limiter.exceeded(player, 0, 2, 2000));
        assertFalse(limiter.exceeded(player, 1000, 2, 2000));
        assertTrue(limiter.exceeded(player, 2000, 2, 2000));
        assertFalse(limiter.exceeded(player, 4001, 2, 2000));
        limiter.forget(player);
        assertFalse(limiter.exceeded(player, 4002, 1, 2000));
    }

    @Test
    void brandPayloadIsAVarintPrefixedString() {
        byte[] payload = HideAddon.brandPayload("x".repeat(300));
        // 300 as a varint: the low seven bits, 0x2C, with the continuation bit set give 0xAC, then
        // 300 >> 7 = 2. Two length bytes plus 300 characters make 302.
        assertEquals((byte) 0xAC, payload[0]);
        assertEquals((byte) 0x02, payload[1]);
        assertEquals(302, payload.length);
        assertArrayEquals(new byte[] {2, 'h', 'i'}, HideAddon.brandPayload("hi"));
    }

    @Test
    void filterChannelsKeepsOnlyWhitelistedNames() {
        byte[] all = bytes("a:b\0c:d");
        // When nothing is removed, the same array comes back. Names match regardless of case but
        // keep their spelling, empty entries between NULs are dropped, and when no entry remains
        // the result is null.
        assertSame(all, HideLogic.filterChannels(all, Set.of("a:b", "c:d")));
        assertArrayEquals(bytes("a:b"), HideLogic.filterChannels(all, Set.of("a:b")));
        assertArrayEquals(bytes("A:B"), HideLogic.filterChannels(bytes("A:B\0\0x:y"), Set.of("a:b")));
        assertNull(HideLogic.filterChannels(all, Set.of()));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
