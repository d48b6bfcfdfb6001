/*
 * Runs ranked matches end to end on a scripted TestServer and checks the Elo and tier results, the
 * integrity pair log and its webhook notice, the signed website sync with its retries and staff
 * commands, staff Elo changes and tier tags. Each test writes config.yml, and sometimes
 * ranked-sync.yml, tier-tagger.yml, ranked-integrity.yml or ranked-ledger.json, into the temp
 * directory before the server starts, so the server opens with that setup. A loopback Receiver
 * collects the HTTP posts and answers them with scripted statuses. Because the sync runs on other
 * threads, until keeps ticking and polling until the expected text shows up.
 */
package dev.callafen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.bukkit.block.Biome;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ranked matches, integrity, the website sync, Elo set and tier tags, and the rules under them. */
class RankedJobsTest {
    /**
     * This secret is written into ranked-sync.yml and reused to recompute each request's expected
     * signature.
     */
    private static final String SECRET = "test-secret-0123456789-0123456789-abcdef";
    @TempDir File dir;

    /** config.yml from the jar with these path/value pairs set; hits land at once and tags last no time unless a test sets them. */
    private void config(Object... pairs) throws IOException {
        // The bundled config.yml is the base, so each test only overrides the paths it cares
        // about.
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new InputStreamReader(getClass().getResourceAsStream("/config.yml"), UTF_8));
        c.set("combat.arrival-protection-seconds", 0); c.set("combat.tag-seconds", 0);
        // Arguments alternate path and value, so an odd count throws out of bounds and a
        // non-String path throws a ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) c.set((String) pairs[i], pairs[i + 1]);
        // The file has to be saved before the TestServer is built, since the server reads it from
        // this directory.
        c.save(new File(dir, "config.yml"));
    }
    private void write(String file, String text) throws IOException { Files.writeString(new File(dir, file).toPath(), text, UTF_8); }
    /**
     * The endpoint carries the receiver's port, which is chosen anew for each Receiver.
     */
    private void sync(Receiver r) throws IOException { write("ranked-sync.yml", "enabled: true\nendpoint: " + r.url("/api/ranked/sync") + "\nsecret: " + SECRET + "\n"); }
    /**
     * The sword kit holds only a diamond sword in slot 0; run is used instead of out because this
     * setup's output is not checked.
     */
    private static TestServer start(File dir) { TestServer s = new TestServer(dir); s.run("join Alice op", "join Bob", "give Alice 0 DIAMOND_SWORD", "Alice: /kitsave sword"); return s; }
    /** A ranked sword match that Alice wins with one 30-damage hit after the in-arena countdown. */
    private static String ranked(TestServer s) throws InterruptedException { return s.out("Alice: /ranked sword", "Bob: /ranked sword") + until(s, 0, "[Bob] title: FIGHT!") + s.out("hit Alice Bob 30", "wait 2"); }
    /** Runs the lines and one tick, again and again (sleeping ms before each round, for the plug-in's threads), until the output holds text. */
    private static String until(TestServer s, long ms, String text, String... lines) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        // The first round does not sleep. There are at most 400 rounds, each running the lines and
        // then one tick; with ms 20 the sleeps add up to about 8 seconds before the test gives up.
        for (int i = 0; i < 400 && !out.toString().contains(text); i++) { if (i > 0) Thread.sleep(ms); out.append('\n').append(s.out(lines)).append('\n').append(s.out("wait 1")); }
        // The supplier builds the message only on failure, and it prints everything that was
        // gathered.
        assertTrue(out.toString().contains(text), out::toString);
        return out.toString();
    }
    /**
     * Parsing with the ledger's own Gson instance keeps these tests reading JSON the same way the
     * ledger writes it.
     */
    private static JsonObject json(String text) { return CompetitiveLedger.JSON.fromJson(text, JsonObject.class); }
    /**
     * This yields the name-based UUID for "OfflinePlayer:" plus the name, which the equality
     * checks on ratings expect to match the ids the ledger stores.
     */
    private static UUID id(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)); }

    /** Loopback HTTP receiver: keeps each request as {path, timestamp, signature, body}; answers with the queued statuses, then 200. */
    private static final class Receiver implements AutoCloseable {
        /**
         * Requests arrive on the HTTP server's threads, so got is a blocking queue that next can
         * wait on, and statuses is a concurrent queue that the handler drains.
         */
        final HttpServer server; final BlockingQueue<String[]> got = new LinkedBlockingQueue<>(); final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
        Receiver(Integer... statuses) throws IOException {
            this.statuses.addAll(List.of(statuses));
            // Port 0 lets the system pick a free loopback port, which url reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                // The signature and timestamp headers are null if a request leaves them out.
                got.add(new String[] {ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("X-Rift-Timestamp"), ex.getRequestHeaders().getFirst("X-Rift-Signature"), new String(ex.getRequestBody().readAllBytes(), UTF_8)});
                // Each request takes the next scripted status; once none are left, it gets 200
                // with ok true. For example, Receiver(500) fails only the first post.
                Integer status = this.statuses.poll(); byte[] reply = (status == null ? "{\"ok\":true}" : "{\"ok\":false,\"error\":\"refused\"}").getBytes(UTF_8);
                ex.sendResponseHeaders(status == null ? 200 : status, reply.length); ex.getResponseBody().write(reply); ex.close();
            });
            server.start();
        }
        String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }
        /**
         * Requests come out in arrival order, and the test fails if none arrives within 10
         * seconds.
         */
        String[] next() throws InterruptedException { String[] r = got.poll(10, TimeUnit.SECONDS); assertNotNull(r, "no request arrived"); return r; }
        @Override public void close() { server.stop(0); }
    }

    @Test void rankedMatchUsesPlainsSpotsProtectsTheStartAndRecordsEloTierAndIntegrity() throws Exception {
        config("ranked.tier-step", 25);
        try (TestServer s = start(dir)) {
            // With the whole area turned to desert there is no Plains spot, so ranked reports
            // failure instead of starting.
            s.run("biome world -3000 -3000 3000 3000 DESERT");
            assertTrue(s.out("Alice: /ranked sword", "Bob: /ranked sword", "wait 300").contains("[Bob] Ranked: Could not find two safe Plains spawn points. Please retry."));
            s.run("biome world 0 0 3000 3000 PLAINS");
            // Output is gathered up to the countdown's "3" title, and Alice hits Bob while that
            // countdown is still running.
            String out = s.out("Alice: /ranked sword", "Bob: /ranked sword") + until(s, 0, "[Bob] title: 3 | Get ready...") + s.out("hit Alice Bob 30");
            assertTrue(out.contains("[Alice] Match found: sword.") && out.contains("[Bob] Fight!"), out);
            Player a = s.host.player("Alice"), b = s.host.player("Bob");
            // Full health shows that the hit during the countdown did not land.
            assertEquals(20.0, b.getHealth(), "the in-arena countdown cancels hits");
            double dx = a.getLocation().getX() - b.getLocation().getX(), dz = a.getLocation().getZ() - b.getLocation().getZ();
            // If the spots are 10 to 12 blocks apart on each axis, their distance stays under 18;
            // at 12 and 12 it is about 16.97.
            assertTrue(Math.hypot(dx, dz) >= 10 && Math.hypot(dx, dz) < 18, "two spots 10-12 blocks apart per axis");
            for (Player p : new Player[] {a, b}) assertEquals(Biome.PLAINS, p.getLocation().getBlock().getBiome());
            out = until(s, 0, "[Bob] title: FIGHT!") + s.out("hit Alice Bob 30", "wait 2");
            // A tier step of 25 produces the tier names expected here.
            assertTrue(out.contains("[Alice] Ranked: +32 Elo -> 1032 tier HT5"), out);
            assertTrue(out.contains("[Bob] Ranked: -32 Elo -> 968 tier LT5"), out);
            assertEquals(Map.of(id("Alice"), Map.of("sword", 1032), id("Bob"), Map.of("sword", 968)), s.plugin().matchLedger().ratings());
            // The outbox hands out its oldest event first, and here that is the match.
            assertEquals("match", json(s.plugin().matchLedger().pending().getValue()).get("type").getAsString());
            YamlConfiguration integrity = YamlConfiguration.loadConfiguration(new File(dir, "ranked-integrity.yml"));
            // The pair key puts Bob's id first, then Alice's, then the kit, and one timestamp has
            // been logged under it.
            assertEquals(1, integrity.getLongList("pairs." + id("Bob") + ":" + id("Alice") + ":sword").size());
        }
    }

    @Test void repeatedPairIsReportedAndPostedToDiscord() throws Exception {
        try (Receiver discord = new Receiver()) {
            // Three matches within the window flag the pair, and notices go to the receiver's
            // /integrity path.
            config("ranked.integrity.flag-after-matches", 3, "discord.webhooks.integrity", discord.url("/integrity"));
            try (TestServer s = start(dir)) {
                String pair = id("Bob") + ":" + id("Alice") + ":sword";
                ranked(s); ranked(s);
                // Below the threshold the pair is not yet listed.
                assertFalse(s.out("Alice: /rankedintegrity").contains(pair), "two matches are below the threshold");
                // The third match crosses the threshold and prints the warning.
                assertTrue(ranked(s).contains("WARNING: RANKED INTEGRITY"));
                assertTrue(s.out("Alice: /rankedintegrity").contains("[Alice] " + pair));
                assertTrue(s.out("Bob: /rankedintegrity").contains("[Bob] You do not have permission."));
                String[] post = discord.next();
                assertEquals("/integrity", post[0]);
                assertTrue(json(post[3]).get("content").getAsString().startsWith("Repeated ranked pair, sword, 3 matches. Record "), post[3]);
                // The ledger file also records the pairing count behind the flag.
                assertTrue(Files.readString(new File(dir, "ranked-ledger.json").toPath()).contains("Pairings=3 in 60m"));
            }
        }
    }

    @Test void websiteSyncSendsSignedResultsAndAnswersStatusCheckSnapshotAndRetry() throws Exception {
        try (Receiver site = new Receiver(500)) {
            config(); sync(site);
            try (TestServer s = start(dir)) {
                ranked(s);
                // This consumes the first post, which was refused with 500.
                site.next();
                // The status line reports the backoff, the HTTP code and the one event still
                // pending.
                until(s, 20, "Retry in 4s (HTTP 500) | Pending: 1", "Alice: /ranksync");
                // A manual retry sends again without waiting out the 4 seconds.
                assertTrue(s.out("Alice: /ranksync retry").contains("[Alice] Website sync retry queued."));
                String[] sent = site.next();
                assertEquals("/api/ranked/sync", sent[0]);
                // The signature header has to equal one recomputed from the secret, the timestamp
                // header and the body.
                assertEquals(RankedWebsiteSync.signature(SECRET, sent[1], sent[3]), sent[2]);
                JsonObject match = json(sent[3]);
                assertEquals("match", match.get("type").getAsString());
                assertEquals("Alice", match.getAsJsonObject("winner").get("name").getAsString());
                // The 200 answer acknowledges the event, which empties the outbox.
                until(s, 20, "Pending: 0", "Alice: /ranksync");
                assertTrue(s.out("Alice: /ranksync").contains("[Alice] Rift Ranked: Synced at "));
                assertTrue(s.out("Alice: /ranksync check").contains("[Alice] Connection check queued."));
                until(s, 20, "[Alice] Connected: the website accepted the signed request.");
                // The connection check posts a bare body with schema version 0.
                assertEquals("{\"schemaVersion\":0}", site.next()[3]);
                assertTrue(s.out("Alice: /ranksync snapshot").contains("[Alice] Full ranked snapshot queued."));
                String[] snapshot = site.next();
                assertEquals(RankedWebsiteSync.signature(SECRET, snapshot[1], snapshot[3]), snapshot[2]);
                // The snapshot lists both players who have ranked data.
                assertEquals(2, json(snapshot[3]).getAsJsonArray("players").size());
                assertTrue(s.out("Bob: /ranksync").contains("[Bob] You do not have permission."));
            }
        }
    }

    @Test void staffSetsEloAndTheChangeIsQueued() throws Exception {
        config();
        try (TestServer s = start(dir)) {
            // The kit is named as "Sword" but stored as "sword", so the kit name is matched
            // without regard to case.
            String out = s.out("Alice: /rankedelo set Bob Sword 1450 appeal won");
            assertTrue(out.contains("[Alice] Elo updated, tier recalculated and synchronization queued."), out);
            assertTrue(out.contains("[Bob] Your ranked Elo was adjusted by staff: appeal won"), out);
            assertEquals(Map.of("sword", 1450), s.plugin().matchLedger().ratings().get(id("Bob")));
            JsonObject e = json(s.plugin().matchLedger().pending().getValue());
            assertEquals("adjustment", e.get("type").getAsString());
            // Bob had no rating yet, so the previous Elo is the 1000 starting value.
            assertEquals(1000, e.get("previousElo").getAsInt());
            assertEquals("appeal won", e.get("reason").getAsString());
            assertTrue(s.out("Bob: /rankedelo set Bob sword 2000 me").contains("[Bob] You do not have permission."));
            assertTrue(s.out("Alice: /rankedelo set Zed sword 1 x").contains("[Alice] Player must be online."));
            // Only the first command queued an event; the denied and offline attempts added
            // nothing.
            assertEquals(1, s.plugin().matchLedger().pendingCount());
        }
    }

    @Test void tierTagsShowInTabListWithStatusReloadAndPresets() throws Exception {
        // With zero placements, a single Elo set is enough to give a tier tag.
        config("ranked.placements", 0);
        try (TestServer s = start(dir)) {
            // The ticks before show let Bob's new tier reach his tab entry.
            s.run("Alice: /rankedelo set Bob sword 1450 seed", "wait 41");
            assertTrue(s.out("show Bob").contains("tab \"[Member] [#1] [LT3 · Sword] Bob\" | prefix \"[Member] [#1] [LT3 · Sword] \""));
            assertTrue(s.out("Alice: /rifttags status").contains("[Alice] Built-in tier tags: enabled | Sources: BEST_CORE / BEST_SUBTIER | Style: BRACKETS | Ranked profiles: 1"));
            // The minimal preset changes both sources and the style, and it is persisted to
            // tier-tagger.yml, as the next asserts show.
            assertTrue(s.out("Alice: /rifttags preset minimal").contains("Sources: BEST_CORE / NONE | Style: COMPACT"));
            assertTrue(s.out("show Bob").contains("tab \"[Member] LT3 Bob\""));
            assertTrue(Files.readString(new File(dir, "tier-tagger.yml").toPath()).contains("tag-style: COMPACT"));
            // Overwriting the file leaves only show-score set, so the reload falls back to
            // defaults for everything else and adds the score.
            write("tier-tagger.yml", "show-score: true\n");
            assertTrue(s.out("Alice: /rifttags reload").contains("[Alice] Tier tagger configuration reloaded."));
            assertTrue(s.out("show Bob").contains("tab \"[Member] [#1 · 5 pts] [LT3 · Sword] Bob\""));
            // An unknown preset name gets the usage line back.
            assertTrue(s.out("Alice: /rifttags preset loud").contains("[Alice] /rifttags preset <balanced|minimal|detailed>"));
            assertTrue(s.out("Bob: /rifttags status").contains("[Bob] You do not have permission."));
        }
    }

    // ---- rules ----

    @Test void integrityCountsOnlyTheWindowFlagsAtThresholdNotifiesOnceAndMaySuppressElo() throws Exception {
        // The threshold of 2 and window of 1 asked for here fall below the floors, so the floors
        // of 3 matches and 5 minutes apply.
        config("ranked.integrity.flag-after-matches", 2, "ranked.integrity.window-minutes", 1, "ranked.integrity.suppress-repeat-elo", true);
        long now = System.currentTimeMillis();
        // Window and threshold are floored at 5 minutes and 3 matches: -6 min and the future are dropped, -4 min counts.
        write("ranked-integrity.yml", "pairs:\n  " + id("Bob") + ":" + id("Alice") + ":sword: [" + (now - 360_000) + ", " + (now - 240_000) + ", " + (now + 3_600_000) + "]\n");
        try (TestServer s = start(dir)) {
            // Only the seeded -4 minute match and this one count, which makes 2, so there is no
            // flag yet.
            String first = ranked(s);
            assertTrue(first.contains("[Alice] Ranked: +32 Elo") && !first.contains("RANKED INTEGRITY"), first);
            String second = ranked(s);
            assertTrue(second.contains("RANKED INTEGRITY") && second.contains("repeats=3"), second);
            // The second match brings the count to 3, so suppression leaves Alice at the 1032 she
            // reached in the first match.
            assertTrue(second.contains("[Alice] Ranked: +0 Elo -> 1032 tier LT5 (no Elo: repeated pairing)"), second);
            String third = ranked(s);
            assertTrue(third.contains("(no Elo: repeated pairing)") && !third.contains("RANKED INTEGRITY"), "one notice per pair and window");
        }
    }

    @Test void tagSourcesPlacementAndStylesFollowTierTaggerYml() throws Exception {
        config("ranked.placements", 0);
        try (TestServer s = start(dir)) {
            // Bob gets a core tier in sword and a higher tier in boxing, which gives the two sides
            // different sources.
            s.run("Alice: /rankedelo set Bob sword 1450 seed", "Alice: /rankedelo set Bob boxing 1850 seed");
            // Defaults: best core tier left with the position, best other kit right.
            assertTrue(s.out("Alice: /rifttags reload", "show Bob").contains("tab \"[Member] [#1] [LT3 · Sword] Bob [LT1 · boxing]\""));
            write("tier-tagger.yml", "swap-sides: true\nstats-placement: RIGHT\ntag-style: PLAIN\nshow-tested-count: true\n");
            // With the sides swapped, boxing moves left and sword moves right; the PLAIN style
            // drops the brackets, and the stats sit at the far right with a tested count.
            assertTrue(s.out("Alice: /rifttags reload", "show Bob").contains("tab \"[Member] LT1 · boxing Bob LT3 · Sword #1 · 1/5\""));
            write("tier-tagger.yml", "left-source: sword\nright-source: boxing\ntag-style: COMPACT\nshow-mode: false\noverall-position: 'OFF'\nnametags: false\n");
            String out = s.out("Alice: /rifttags reload", "show Bob");
            assertTrue(out.contains("WARNING: Unknown tier-tagger source 'boxing'; hiding that side."), out);
            // Turning nametags off leaves the prefix with only the rank and the suffix empty,
            // while the tab list still shows the sword tier.
            assertTrue(out.contains("tab \"[Member] LT3 Bob\" | prefix \"[Member] \" | suffix \"\""), out);
            write("tier-tagger.yml", "left-source: No Debuff\nright-source: OVERALL\ntab-list: false\n");
            // Bob has no No Debuff tier, so the left side is empty. OVERALL on the right gives his
            // best tier, boxing, and with tab-list off the tab entry shows only his rank and name.
            assertTrue(s.out("Alice: /rifttags reload", "show Bob").contains("tab \"[Member] Bob\" | prefix \"[Member] [#1] \" | suffix \" [LT1 · boxing]\""));
        }
    }

    @Test void syncBacksOffThenSetsAsideAnEventRefusedFiveTimes() throws Exception {
        // The first four posts are refused with 400 and the fifth with 409; every post after that
        // gets 200.
        try (Receiver site = new Receiver(400, 400, 400, 400, 409)) {
            config(); sync(site);
            try (TestServer s = start(dir)) {
                // Two staff changes queue two events, and the first of them blocks the second
                // until it is resolved.
                s.run("Alice: /rankedelo set Bob sword 1200 first", "Alice: /rankedelo set Bob sword 1300 second");
                String refused = null;
                // Each 400 doubles the backoff from 4 seconds, and skipBackoff ends each wait so
                // the next attempt is sent.
                for (int delay : new int[] {4, 8, 16, 32}) {
                    String[] sent = site.next();
                    assertTrue(refused == null || refused.equals(json(sent[3]).get("id").getAsString()), "the same event is retried");
                    refused = json(sent[3]).get("id").getAsString();
                    until(s, 20, "Retry in " + delay + "s (HTTP 400) | Pending: 2", "Alice: /ranksync");
                    skipBackoff(s);
                }
                // The fifth attempt sends the same event and is refused with 409.
                assertEquals(refused, json(site.next()[3]).get("id").getAsString());
                String[] next = site.next();
                // After the fifth refusal the event is set aside, and the queue moves on to the
                // second change.
                assertEquals("second", json(next[3]).get("reason").getAsString(), "the queue moves on");
                until(s, 20, "Pending: 0", "Alice: /ranksync");
                // The set-aside event is written as a JSON line that records the status and the
                // event's original JSON text.
                String line = Files.readString(new File(dir, "ranked-sync-rejected.jsonl").toPath()).strip();
                JsonObject record = json(line);
                assertEquals(409, record.get("status").getAsInt());
                assertEquals(refused, json(record.get("event").getAsString()).get("id").getAsString());
            }
        }
    }

    /** Ends the current backoff wait of the sync worker, which would take a minute in real time. */
    private static void skipBackoff(TestServer s) throws ReflectiveOperationException {
        // Setting the private field to 0 makes the worker treat the backoff as already over.
        Field retryAt = RankedWebsiteSync.class.getDeclaredField("retryAt"); retryAt.setAccessible(true); retryAt.setLong(s.plugin().websiteSync(), 0L);
    }

    @Test void delayedSyncAlertsStaffOnceAndTellsWhenRecovered() throws Exception {
        try (Receiver site = new Receiver(500)) {
            config(); sync(site);
            // This outbox event is backdated by ten minutes, which is old enough to trigger the
            // delayed-sync alert.
            String old = "{\"schemaVersion\":1,\"id\":\"old-1\",\"type\":\"adjustment\",\"occurredAt\":\"" + Instant.now().minusSeconds(600) + "\"}";
            write("ranked-ledger.json", CompetitiveLedger.JSON.toJson(Map.of("revision", 1, "outbox", Map.of("old-1", old))));
            try (TestServer s = start(dir)) {
                // The stored event is posted as soon as the server starts and is refused with 500.
                site.next();
                String out = s.out("wait 200");
                assertTrue(out.contains("[Alice] Rift Ranked: 1 website update(s) waiting; oldest 60") && out.contains("[Retry now]"), out);
                // Bob lacks the sync permission and so gets no alert.
                assertFalse(out.contains("[Bob]"), "only staff with callafen.rankedsync");
                // The alert is not repeated over the next 200 ticks.
                assertFalse(s.out("wait 200").contains("waiting"), "no repeat within five minutes");
                s.run("Alice: /ranksync retry");
                assertEquals("old-1", json(site.next()[3]).get("id").getAsString());
                String done = until(s, 20, "Pending: 0", "Alice: /ranksync") + s.out("wait 200");
                // Once the outbox is empty, staff are told that the sync has recovered.
                assertTrue(done.contains("[Alice] Rift Ranked: website sync recovered; all queued updates were delivered."), done);
            }
        }
    }
}
