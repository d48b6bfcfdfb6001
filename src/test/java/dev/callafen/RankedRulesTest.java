/*
 * Unit-tests CompetitiveLedger and its Rules directly, without a server, covering Elo with
 * placements and performance weighting, tier thresholds, rule validation and version hashing, tag
 * building and source selection, and the event outbox. Each test builds a ledger on the temp
 * directory with Rules adjusted through rules(), records matches, staff adjustments or integrity
 * flags, and checks the Outcome values, tags(), ratings() and pending events. The last test opens
 * a second ledger on the same directory to show that pending events and ratings are read back from
 * disk.
 */
package dev.callafen;

import com.google.gson.JsonObject;
import dev.callafen.CompetitiveLedger.Outcome;
import dev.callafen.CompetitiveLedger.Rules;
import dev.callafen.TierTagData.KitTag;
import dev.callafen.TierTagData.PlayerTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class RankedRulesTest {
    @TempDir File dir;

    /**
     * The Consumer changes fields on a fresh Rules, so each test starts from the defaults and sets
     * only what it needs.
     */
    private static Rules rules(Consumer<Rules> change) { Rules r = new Rules(); change.accept(r); return r; }
    private static UUID id() { return UUID.randomUUID(); }

    @Test void eloDoublesKInPlacementsScalesByPerformanceAndSuppressionChangesNothing() throws IOException {
        CompetitiveLedger l = new CompetitiveLedger(dir, rules(r -> r.placements = 1));
        UUID a = id(), b = id();
        // Both in placements: K 64, even ratings, score 500 -> +-32.
        assertEquals(new Outcome(1032, 32, 1, 968, -32, 1), l.recordMatch("m1", a, "A", b, "B", "sword", 500, false));
        // Placements done: K 32; the lower-rated winner gains more than half of K.
        assertEquals(new Outcome(987, 19, 1, 1013, -19, 1), l.recordMatch("m2", b, "B", a, "A", "sword", 500, false));
        // Weight 50: score 1000 -> x1.5, score 0 -> x0.5, for both sides.
        assertEquals(new Outcome(1048, 48, 1, 952, -48, 1), l.recordMatch("m3", id(), "C", id(), "D", "sword", 1000, false));
        // The fresh E and F are still in placements, so K is 64: 64 × 0.5 expected × 0.5 weight =
        // 16.
        assertEquals(new Outcome(1016, 16, 1, 984, -16, 1), l.recordMatch("m4", id(), "E", id(), "F", "sword", 0, false));
        UUID g = id(), h = id();
        // With suppression on, the ratings stay at 1000 even though G won.
        assertEquals(new Outcome(1000, 0, 1, 1000, 0, 1), l.recordMatch("m5", g, "G", h, "H", "sword", 900, true));
        assertEquals(Map.of("sword", 1000), l.ratings().get(g));
        assertEquals(Map.of("sword", 1000), l.ratings().get(h));
    }

    @Test void tierIsHighestThresholdReachedAndTagsWaitForPlacements() throws IOException {
        // The thresholds run from 900 to 1800 in steps of 100.
        Rules rules = rules(r -> { r.placements = 2; for (int i = 0; i < 10; i++) r.thresholds[i] = 900 + 100 * i; });
        CompetitiveLedger l = new CompetitiveLedger(dir, rules);
        UUID a = id(), b = id();
        // Alice's 1032 clears 1000 for tier 2, and Bob's 968 clears 900 for tier 1.
        assertEquals(new Outcome(1032, 32, 2, 968, -32, 1), l.recordMatch("m1", a, "A", b, "B", "nodebuff", 500, false));
        assertTrue(l.tags().isEmpty(), "one match of two placements: not tested yet");
        // Both players are still in placements, so K stays 64: Alice's expected score at 1032
        // against 968 is about 0.59, and 64 × 0.41 ≈ 26.
        assertEquals(new Outcome(1058, 26, 2, 942, -26, 1), l.recordMatch("m2", a, "A", b, "B", "nodebuff", 500, false));
        assertEquals(new KitTag(2, "nodebuff"), l.tags().get(a).select("nodebuff"));
        assertEquals(new KitTag(1, "nodebuff"), l.tags().get(b).select("nodebuff"));
        l.adjust(a, "A", "nodebuff", 1800, "Staff", "test");
        // 1800 reaches thresholds[9], the highest, which is tier 10; one point less drops to tier
        // 9.
        assertEquals(10, l.tags().get(a).select("nodebuff").tier());
        l.adjust(a, "A", "nodebuff", 1799, "Staff", "test");
        assertEquals(9, l.tags().get(a).select("nodebuff").tier());
        l.adjust(b, "B", "nodebuff", 899, "Staff", "test");
        assertFalse(l.tags().containsKey(b), "below thresholds[0] is tier 0 and has no tag");
    }

    @Test void validateRejectsBadRulesAndVersionFollowsEveryValue() {
        // K 1 with no placements is the smallest valid setup.
        assertDoesNotThrow(rules(r -> { r.kFactor = 1; r.placements = 0; })::validate);
        // Each of these is rejected: nine thresholds instead of ten, two equal neighbouring
        // thresholds, K 0, and negative placements.
        List<Consumer<Rules>> bad = List.of(r -> r.thresholds = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, r -> r.thresholds[5] = r.thresholds[4], r -> r.kFactor = 0, r -> r.placements = -1);
        for (Consumer<Rules> c : bad) assertThrows(IllegalArgumentException.class, rules(c)::validate);

        String v = new Rules().version();
        assertTrue(v.matches("[0-9a-f]{16}"), v);
        assertEquals(v, new Rules().version());
        // Each rule field, including the kit name map, feeds the 16-hex-digit version.
        List<Consumer<Rules>> changes = List.of(r -> r.placements++, r -> r.kFactor++, r -> r.performanceWeight++, r -> r.thresholds[9]++, r -> r.kitMap.put("sword", "Sword"));
        for (Consumer<Rules> c : changes) assertNotEquals(v, rules(c).version());
    }

    @Test void tagsRankPlayersAndSelectEachSourceKind() throws IOException {
        // The map gives display names, and two kit ids can share one; boxing is left unmapped, so
        // it keeps its raw id.
        Rules rules = rules(r -> { r.placements = 0; r.kitMap.putAll(Map.of("nodebuff", "No Debuff", "sword", "Sword", "sword2", "Sword", "smp", "SMP")); });
        CompetitiveLedger l = new CompetitiveLedger(dir, rules);
        UUID p = id(), q = id(), s = id();
        Map.of("nodebuff", 1300, "sword", 1500, "sword2", 1000, "smp", 1700, "boxing", 1100).forEach((kit, elo) -> {
            // forEach cannot throw a checked exception, so the IOException is wrapped.
            try { l.adjust(p, "P", kit, elo, "Staff", "test"); } catch (IOException e) { throw new RuntimeException(e); }
        });
        l.adjust(q, "Q", "sword", 1900, "Staff", "test");
        l.adjust(s, "S", "boxing", 1900, "Staff", "test");
        Map<UUID, PlayerTag> tags = l.tags();
        PlayerTag tag = tags.get(p);
        // Default thresholds: tier t from 1000 + (t-1)*100 (t >= 2); score is the sum of tiers; core modes counted once.
        assertEquals(new PlayerTag(Map.of("nodebuff", new KitTag(4, "No Debuff"), "sword", new KitTag(6, "Sword"), "sword2", new KitTag(1, "Sword"),
                "smp", new KitTag(8, "SMP"), "boxing", new KitTag(2, "boxing")), 1, 21, 2), tag);
        // Q and S each score 10 from a single tier-10 kit and both rank below P's 21.
        assertEquals(2, tags.get(q).position());
        assertEquals(2, tags.get(s).position(), "ties share a place");

        // BEST_CORE picks Sword at 6 over the higher SMP at 8, which BEST_SUBTIER returns instead.
        assertEquals(new KitTag(6, "Sword"), tag.select("BEST_CORE"));
        assertEquals(new KitTag(8, "SMP"), tag.select("BEST_SUBTIER"));
        // OVERALL takes the highest tier of any kit, whether core or not.
        assertEquals(new KitTag(10, "Sword"), tags.get(q).select("OVERALL"));
        assertEquals(new KitTag(10, "boxing"), tags.get(s).select("OVERALL"));
        assertNull(tag.select("NONE"));
        assertNull(tag.select(null));
        // A source can be a display name, as here, or a raw kit id, as sword2 is a few lines
        // below.
        assertEquals(new KitTag(4, "No Debuff"), tag.select("No Debuff"));
        assertNull(tag.select("Mace"), "a mode name nobody is tested in");
        assertEquals(new KitTag(1, "Sword"), tag.select("sword2"));
        // Q is tested only in sword, so Q has no subtier kit to select.
        assertNull(tags.get(q).select("BEST_SUBTIER"));
    }

    @Test void outboxHandsOutOldestFirstAndSurvivesANewLedger() throws IOException {
        Rules rules = new Rules();
        CompetitiveLedger l = new CompetitiveLedger(dir, rules);
        UUID a = id(), b = id();
        l.recordMatch("m1", a, "A", b, "B", "sword", 500, false);
        l.adjust(a, "A", "sword", 1200, "Staff", "test");
        l.flagIntegrity("m1", "reach");
        // The match, the adjustment and the integrity flag each add one event to the outbox.
        assertEquals(3, l.pendingCount());
        Map.Entry<String, String> first = l.pending();
        JsonObject e = CompetitiveLedger.JSON.fromJson(first.getValue(), JsonObject.class);
        // Each event carries a schema version, its own id as the outbox key, its type, an ISO time
        // and the current rules version.
        assertEquals(1, e.get("schemaVersion").getAsInt());
        assertEquals(first.getKey(), e.get("id").getAsString());
        assertEquals("match", e.get("type").getAsString());
        assertDoesNotThrow(() -> Instant.parse(e.get("occurredAt").getAsString()));
        assertEquals(rules.version(), e.get("rulesVersion").getAsString());

        // Acknowledging removes only that event, so the adjustment becomes the oldest.
        l.acknowledge(first.getKey());
        Map.Entry<String, String> second = l.pending();
        assertEquals("adjustment", CompetitiveLedger.JSON.fromJson(second.getValue(), JsonObject.class).get("type").getAsString());
        // A new ledger on the same directory reads back the unacknowledged events and the ratings.
        CompetitiveLedger again = new CompetitiveLedger(dir, rules);
        assertEquals(2, again.pendingCount());
        assertEquals(second, again.pending());
        assertEquals(l.ratings(), again.ratings());
    }
}
