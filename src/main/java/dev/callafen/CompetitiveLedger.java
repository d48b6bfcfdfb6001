/*
 * Holds ranked Elo per player and kit, with match counts and performance history, plus match
 * records, known names and an outbox of website events, all in one State that Gson writes to
 * ranked-ledger.json. Each changing call edits State, adds one JSON event to the outbox through
 * queue, raises the revision when a rating or record changed, and rewrites the whole file. A
 * sender reads the oldest event with pending and removes it with acknowledge once delivered, so
 * events leave in the order they were queued. Rules fixes K, placements, tier thresholds and the
 * kit-to-mode map, and its hashed version goes into every event.
 */
package dev.callafen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Ranked Elo per player and kit, match records and the outbox of website events, kept in
 * ranked-ledger.json. Its non-private methods but rules() lock on the ledger (the sync worker calls them too).
 */
final class CompetitiveLedger {
    /**
     * Tier t has the label LABELS[t - 1]; the array's length also fixes how many thresholds Rules
     * needs.
     */
    static final String[] LABELS = {"LT5", "HT5", "LT4", "HT4", "LT3", "HT3", "LT2", "HT2", "LT1", "HT1"};
    /**
     * Without HTML escaping, characters such as < or & in names stay literal in the stored and
     * queued JSON.
     */
    static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int START_ELO = 1000;

    static final class Rules {
        /**
         * Defaults: five placement matches per kit, K of 32, and a performance weight of 50
         * percent.
         */
        int placements = 5, kFactor = 32, performanceWeight = 50;
        /** thresholds[t-1] is the lowest Elo of tier t. */
        int[] thresholds = new int[LABELS.length];
        Map<String, String> kitMap = new HashMap<>();
        /**
         * Index 0 stays 0 and index i gets 1000 + 100i, giving 0, 1100, 1200 up to 1900: a new
         * rating of 1000 is tier 1 and 1100 is tier 2.
         */
        Rules() { for (int i = 1; i < thresholds.length; i++) thresholds[i] = 1000 + i * 100; }
        /**
         * The constructor does not call this; performanceWeight and kitMap are not checked.
         */
        void validate() {
            if (thresholds == null || thresholds.length != LABELS.length) throw new IllegalArgumentException("Ranked tier thresholds need " + LABELS.length + " values.");
            for (int i = 1; i < thresholds.length; i++) if (thresholds[i] <= thresholds[i - 1]) throw new IllegalArgumentException("Ranked tier thresholds must ascend.");
            if (kFactor < 1) throw new IllegalArgumentException("Ranked k-factor must be at least 1.");
            if (placements < 0) throw new IllegalArgumentException("Ranked placements must not be negative.");
        }
        /** First 16 hex characters of the SHA-256 of the rule values. */
        String version() {
            // The TreeMap fixes key order, so equal rules give the same text and the same version
            // whatever the hash order of kitMap.
            String values = placements + "|" + kFactor + "|" + performanceWeight + "|" + Arrays.toString(thresholds) + "|" + new TreeMap<>(kitMap);
            // Sixteen hex characters keep 64 bits of the digest.
            try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(values.getBytes(StandardCharsets.UTF_8))).substring(0, 16); }
            catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        }
        /**
         * A kit with no mapping is its own mode.
         */
        private String mode(String kit) { return kitMap.getOrDefault(kit, kit); }
        /** Highest t with elo >= thresholds[t-1]; 0 below thresholds[0]. */
        private int tier(int elo) { int t = 0; for (int i = 0; i < thresholds.length; i++) if (elo >= thresholds[i]) t = i + 1; return t; }
    }

    record Outcome(int winnerElo, int winnerChange, int winnerTier, int loserElo, int loserChange, int loserTier) { }

    /**
     * New ratings start at START_ELO with no matches; history holds the performance scores passed
     * to RankedPerformance.remember.
     */
    private static final class Rating { int elo = START_ELO, matches; List<Integer> history = new ArrayList<>(); }
    private static final class Match { String kit, winner, loser, at, flag; int winnerScore, winnerChange, loserChange; boolean suppressed; }
    /**
     * The whole persisted state; the LinkedHashMaps keep insertion order, which makes the outbox
     * first in, first out.
     */
    private static final class State {
        /**
         * Counts changes to ratings and records; snapshots do not raise it.
         */
        long revision;
        Map<UUID, String> names = new HashMap<>();
        Map<UUID, Map<String, Rating>> ratings = new HashMap<>();
        LinkedHashMap<String, Match> matches = new LinkedHashMap<>();
        LinkedHashMap<String, String> outbox = new LinkedHashMap<>();
    }

    private final Rules rules; private final File file; private final State state;

    /** Reads ranked-ledger.json when present; an unreadable file stops the start rather than being overwritten. */
    CompetitiveLedger(File dataFolder, Rules rules) {
        this.rules = rules; file = new File(dataFolder, "ranked-ledger.json"); State loaded = null;
        // An empty file makes Gson return null, which starts a fresh State; malformed JSON throws
        // from Gson and also stops the start.
        if (file.exists()) try { loaded = JSON.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), State.class); }
        catch (IOException e) { throw new UncheckedIOException("Could not read " + file, e); }
        state = loaded == null ? new State() : loaded;
    }

    /**
     * Not synchronized: the rules object is fixed at construction.
     */
    Rules rules() { return rules; }
    synchronized long revision() { return state.revision; }
    /** A copy: player -> kit -> Elo. */
    synchronized Map<UUID, Map<String, Integer>> ratings() {
        Map<UUID, Map<String, Integer>> out = new HashMap<>();
        // Kits go into a TreeMap, so each player's copy lists kits in name order.
        state.ratings.forEach((id, kits) -> { Map<String, Integer> m = new TreeMap<>(); kits.forEach((k, r) -> m.put(k, r.elo)); out.put(id, m); });
        return out;
    }
    /**
     * Unknown players or kits give a new empty list; a found history is copied.
     */
    synchronized List<Integer> history(UUID player, String kit) { Rating r = state.ratings.getOrDefault(player, Map.of()).get(kit); return r == null ? new ArrayList<>() : new ArrayList<>(r.history); }

    /** Tags of every player with a tested kit (placements played and a tier of at least 1). */
    synchronized Map<UUID, TierTagData.PlayerTag> tags() {
        Map<UUID, Map<String, TierTagData.KitTag>> kits = new HashMap<>(); Map<UUID, Integer> scores = new HashMap<>();
        state.ratings.forEach((id, m) -> {
            Map<String, TierTagData.KitTag> tested = new TreeMap<>();
            // A kit counts as tested only after the placement matches and with a tier above 0.
            m.forEach((k, r) -> { int t = rules.tier(r.elo); if (r.matches >= rules.placements && t > 0) tested.put(k, new TierTagData.KitTag(t, rules.mode(k))); });
            // The score is the sum of tested tiers: tiers 3 and 5 give 8.
            if (!tested.isEmpty()) { kits.put(id, Collections.unmodifiableMap(tested)); scores.put(id, tested.values().stream().mapToInt(TierTagData.KitTag::tier).sum()); }
        });
        List<Integer> sorted = new ArrayList<>(scores.values()); sorted.sort(Collections.reverseOrder());
        Map<UUID, TierTagData.PlayerTag> out = new HashMap<>();
        // Rank is the first index of the score in the descending list plus one, so ties share a
        // place and the next is skipped: scores 12, 9, 9, 5 give ranks 1, 2, 2, 4. Core counts
        // distinct modes of tested kits found in TierTagData.CORE.
        kits.forEach((id, m) -> { int score = scores.get(id); int core = (int) m.values().stream().map(TierTagData.KitTag::mode).filter(TierTagData.CORE::contains).distinct().count(); out.put(id, new TierTagData.PlayerTag(m, sorted.indexOf(score) + 1, score, core)); });
        return out;
    }

    /** Elo by K from the expected score (K doubled in placements), scaled by the winner's performance; no change when suppressed. */
    synchronized Outcome recordMatch(String matchId, UUID winner, String winnerName, UUID loser, String loserName, String kit, int winnerScore, boolean suppressed) throws IOException {
        // Creates either rating at 1000 on first play and records a non-null name.
        Rating w = rating(winner, winnerName, kit), l = rating(loser, loserName, kit);
        // expected is the winner's win chance from the Elo gap; factor maps winnerScore 0, 500 and
        // 1000 to 0.5, 1 and 1.5 at the default weight of 50.
        double expected = 1 / (1 + Math.pow(10, (l.elo - w.elo) / 400.0)), factor = 1 + rules.performanceWeight / 100.0 * (winnerScore - 500) / 500.0;
        // Each side uses its own K, so changes can differ: two 1000-rated players, expected 0.5,
        // factor 1, give +16 for a tested winner and -32 for a loser still in placements with K
        // 64.
        int wc = suppressed ? 0 : (int) Math.round(k(w) * (1 - expected) * factor), lc = suppressed ? 0 : (int) Math.round(-k(l) * (1 - expected) * factor);
        // Matches count even when suppressed, so suppressed games still use up placements.
        w.elo += wc; l.elo += lc; w.matches++; l.matches++;
        // The loser's history gets the complement of the winner's score on the 0 to 1000 scale.
        RankedPerformance.remember(w.history, winnerScore); RankedPerformance.remember(l.history, 1000 - winnerScore);
        // An existing record, such as one flagIntegrity created first, keeps its flag while its
        // other fields are overwritten.
        Match m = state.matches.computeIfAbsent(matchId, id -> new Match());
        m.kit = kit; m.winner = winner.toString(); m.loser = loser.toString(); m.at = Instant.now().toString(); m.winnerScore = winnerScore; m.winnerChange = wc; m.loserChange = lc; m.suppressed = suppressed;
        Map<String, Object> e = event("match"); e.put("matchId", matchId); e.put("kit", kit); e.put("mode", rules.mode(kit));
        e.put("winner", player(winner, kit, wc)); e.put("loser", player(loser, kit, lc)); e.put("winnerScore", winnerScore); e.put("suppressed", suppressed);
        if (m.flag != null) e.put("integrityFlag", m.flag);
        // If the save throws, the changes above stay in memory and the exception reaches the
        // caller.
        queue(e, true);
        return new Outcome(w.elo, wc, rules.tier(w.elo), l.elo, lc, rules.tier(l.elo));
    }

    /** Staff sets a kit's Elo (/rankedelo set); the tier follows from the new Elo. */
    synchronized void adjust(UUID player, String name, String kit, int elo, String by, String reason) throws IOException {
        // The match count is untouched; the event's change is the new Elo minus the old, so
        // setting 1200 over 1000 reports +200.
        Rating r = rating(player, name, kit); int previous = r.elo; r.elo = elo;
        Map<String, Object> e = event("adjustment"); e.put("player", player(player, kit, elo - previous)); e.put("previousElo", previous); e.put("by", by); e.put("reason", reason);
        queue(e, true);
    }

    /** Queues one snapshot event of every rating; names given here replace remembered ones. */
    synchronized void syncAll(Map<UUID, String> names) throws IOException {
        // Null names are skipped so they never erase a remembered one.
        names.forEach((id, n) -> { if (n != null) state.names.put(id, n); });
        List<Object> players = new ArrayList<>();
        state.ratings.forEach((id, kits) -> {
            Map<String, Object> p = new LinkedHashMap<>(); p.put("uuid", id.toString()); p.put("name", state.names.get(id));
            List<Object> list = new ArrayList<>(); new TreeMap<>(kits).forEach((k, r) -> list.add(kitData(k, r))); p.put("kits", list); players.add(p);
        });
        // False: a snapshot changes no rating, so the revision stays, yet the file is still
        // written with the new event.
        Map<String, Object> e = event("snapshot"); e.put("players", players); queue(e, false);
    }

    /** Marks the match record (which may be recorded just after) and queues an integrity event. A failed write stays in memory and is saved with the next change. */
    synchronized void flagIntegrity(String matchId, String note) {
        // computeIfAbsent lets the flag land before recordMatch, which then keeps it and adds it
        // to its event.
        state.matches.computeIfAbsent(matchId, id -> new Match()).flag = note;
        Map<String, Object> e = event("integrity"); e.put("matchId", matchId); e.put("note", note);
        try { queue(e, true); } catch (IOException ignored) { }
    }

    /** The oldest queued event as id -> JSON, or null. */
    synchronized Map.Entry<String, String> pending() { if (state.outbox.isEmpty()) return null; Map.Entry<String, String> first = state.outbox.entrySet().iterator().next(); return Map.entry(first.getKey(), first.getValue()); }
    synchronized int pendingCount() { return state.outbox.size(); }
    /**
     * An unknown id changes nothing and skips the write.
     */
    synchronized void acknowledge(String id) throws IOException { if (state.outbox.remove(id) != null) save(); }

    /**
     * With placements 5, matches 0 to 4 use 64 and every later match uses 32.
     */
    private int k(Rating r) { return r.matches < rules.placements ? rules.kFactor * 2 : rules.kFactor; }
    /**
     * Builds missing maps on demand; this is the only place ratings are created.
     */
    private Rating rating(UUID id, String name, String kit) { if (name != null) state.names.put(id, name); return state.ratings.computeIfAbsent(id, x -> new HashMap<>()).computeIfAbsent(kit, x -> new Rating()); }
    private Map<String, Object> kitData(String kit, Rating r) {
        int t = rules.tier(r.elo); Map<String, Object> d = new LinkedHashMap<>();
        // A tier of 0 is sent as null rather than a label.
        d.put("kit", kit); d.put("mode", rules.mode(kit)); d.put("elo", r.elo); d.put("tier", t < 1 ? null : LABELS[t - 1]); d.put("matches", r.matches); d.put("tested", r.matches >= rules.placements);
        return d;
    }
    private Map<String, Object> player(UUID id, String kit, int change) {
        Map<String, Object> p = new LinkedHashMap<>(); p.put("uuid", id.toString()); p.put("name", state.names.get(id));
        // Requires a rating for this player and kit, which each caller has already created through
        // rating.
        p.putAll(kitData(kit, state.ratings.get(id).get(kit))); p.put("change", change); return p;
    }
    private Map<String, Object> event(String type) {
        // The random id is also the outbox key that acknowledge later removes.
        Map<String, Object> e = new LinkedHashMap<>(); e.put("schemaVersion", 1); e.put("id", UUID.randomUUID().toString()); e.put("type", type);
        e.put("occurredAt", Instant.now().toString()); e.put("rulesVersion", rules.version()); return e;
    }
    /**
     * Each call rewrites the whole ledger file.
     */
    private void queue(Map<String, Object> event, boolean changed) throws IOException { state.outbox.put((String) event.get("id"), JSON.toJson(event)); if (changed) state.revision++; save(); }
    /** Written to ranked-ledger.json.new, then moved over the file. */
    private void save() throws IOException {
        // The temporary file sits beside the target so the move stays within one directory.
        File tmp = new File(file.getParentFile(), file.getName() + ".new"); Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(tmp.toPath(), JSON.toJson(state), StandardCharsets.UTF_8);
        // The atomic move means a reader sees the old file or the new one, never half of one;
        // where the file system cannot do that, a plain replace is used.
        try { Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException e) { Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING); }
    }
}
