/*
 * Drives a scripted TestServer through text commands and checks its chat, title, inventory and
 * position output for queue matches, duels, custom kits, parties, ping limits and maintenance
 * mode. Each test starts a server on the temp directory and replays KIT so that Alice holds a
 * server kit named sword. Most tests also replay CUSTOM so that she has custom kit 1. Command
 * batches then go through out, and the returned text is checked with has or assertFalse. Steps
 * within a test depend on each other, because queues, hosts, parties, pending duels and saved kits
 * carry over from one batch to the next.
 */
package dev.callafen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Queue matches, duels, custom kits and parties, and the queue and custom-kit rules they rest on. */
class MatchJobsTest {
    /**
     * JUnit gives each test its own empty directory, so saved kits and other files never leak
     * between tests.
     */
    @TempDir File dir;

    /** Alice (op) forges the server kit sword: a diamond sword and 8 golden apples. */
    private static final String[] KIT = {"join Alice op", "give Alice 0 DIAMOND_SWORD", "give Alice 1 GOLDEN_APPLE 8", "Alice: /kitcreate sword", "click Alice 49"};
    /** Outside the lobby Alice equips sword, splits the apples 3 + 5 and saves that as custom kit 1. */
    private static final String[] CUSTOM = {"tp Alice world 200 65 200", "Alice: /kit sword", "give Alice 1 GOLDEN_APPLE 3", "give Alice 5 GOLDEN_APPLE 5", "Alice: /customkit save 1"};

    /**
     * Each fragment only has to appear somewhere in the output, so the order of lines and any
     * extra lines are not checked; a failure prints the whole output.
     */
    private static void has(String out, String... parts) { for (String p : parts) assertTrue(out.contains(p), "missing '" + p + "' in:\n" + out); }
    /** x, y, z from the show line of that player. */
    private static double[] at(TestServer s, String name) { String[] w = s.out("show " + name).split(" "); return new double[]{Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])}; }

    @Test void queuePairsCountsDownTeleportsEquipsAndEndsOnAKill() {
        try (TestServer s = new TestServer(dir)) {
            s.out(KIT);
            // Bob's bare /rtpq followed by a click on slot 10 is expected to put him in the sword
            // queue; one tick later he is paired with Alice, who queued by name.
            has(s.out("join Bob", "Alice: /rtpq sword", "Bob: /rtpq", "click Bob 10", "wait 1"), "[Bob] Joined the sword queue.", "[Alice] Match found: sword.", "[Bob] Match found: sword.");
            // After 100 ticks the countdown, kit equip and fight start have all happened; the 8
            // apples in Bob's slot 1 show that the kit was applied to him as well as to Alice.
            has(s.out("wait 100", "inv Bob"), "[Bob] title: MATCH | Teleporting in 3...", "[Alice] Equipped kit sword.", "[Bob] Fight started!", "[inv Bob] 1: GOLDEN_APPLE x8");
            double[] a = at(s, "Alice"), b = at(s, "Bob");
            // Only x and z (indices 0 and 2) are compared, so height is ignored; for example,
            // spots at 300,0 and 312,5 give hypot(12, 5) = 13.
            double apart = Math.hypot(a[0] - b[0], a[2] - b[2]);
            // The spots must be 10 to 17 blocks apart, and Alice must stand at least 250 blocks
            // from the origin column, which is far from the 0.5, 0.5 spawn used for the respawn
            // below.
            assertTrue(apart >= 10 && apart <= 17 && Math.hypot(a[0], a[2]) >= 250, "spots " + a[0] + "," + a[2] + " and " + b[0] + "," + b[2]);
            // A 5-damage crit followed by 30 damage is expected to kill Bob: Alice is declared the
            // winner, Bob drops nothing, and both end up at the world spawn.
            has(s.out("hit Alice Bob 5 crit", "hit Alice Bob 30", "wait 2", "show Alice"), "[Alice] You won against Bob!", "[death] Bob drops: none",
                    "[respawn] Bob world 0.5 65.0 0.5", "[show Alice] world 0.5 65.0 0.5");
            // Once the match is over, Bob can equip a kit himself and is no longer in any queue.
            has(s.out("Bob: /kit sword", "Bob: /rtpq leave"), "[Bob] Equipped kit sword.", "[Bob] You are not in a queue.");
        }
    }

    @Test void duelWithServerKitThenCustomKit() {
        try (TestServer s = new TestServer(dir)) {
            s.out(KIT); s.out(CUSTOM);
            // Only slot 1 was saved, so custom:3 is refused, while the server-kit challenge
            // reaches Bob along with the command to accept it.
            has(s.out("join Bob", "Alice: /duel Bob custom:3", "Alice: /duel Bob sword"), "[Alice] Save custom kit #3 first", "[Bob] Alice challenged you to a duel: sword. /duel accept Alice");
            has(s.out("Bob: /duel accept Alice", "wait 100", "inv Bob"), "[Alice] Bob accepted your duel (sword).", "[Bob] Equipped kit sword.", "[Bob] Fight started!", "[inv Bob] 1: GOLDEN_APPLE x8");
            // Leaving for the lobby in mid-fight counts as a forfeit and hands Bob the win.
            has(s.out("Alice: /lobby"), "[Bob] You won against Alice (forfeit)!");
            // A custom:1 duel equips Bob with Alice's saved layout, 3 apples in slot 1 and 5 in
            // slot 5, instead of the server kit's 8 in one slot.
            has(s.out("Alice: /duel Bob custom:1", "Bob: /duel accept Alice", "wait 100", "inv Bob"), "[Bob] Alice challenged you to a duel: Alice's Custom #1.",
                    "[Bob] Equipped kit Alice's Custom #1.", "[inv Bob] 1: GOLDEN_APPLE x3", "[inv Bob] 5: GOLDEN_APPLE x5");
            // The first accept used up the request, so a second accept finds none.
            has(s.out("Bob: /duel accept Alice"), "[Bob] No duel request from that player.");
        }
    }

    @Test void customKitsSaveListDeleteHostInviteJoinAndRandomQueue() {
        try (TestServer s = new TestServer(dir)) {
            s.out(KIT);
            has(s.out(CUSTOM), "[Alice] Saved custom kit #1 from sword.");
            // Deleting slot 2 leaves it reading Empty, while slot 1 still shows the server kit it
            // came from.
            has(s.out("Alice: /customkit save 2", "Alice: /customkit delete 2", "Alice: /customkit list"), "[Alice] Deleted custom kit #2.", "[Alice] #1 » Saved (sword)", "[Alice] #2 » Empty");
            // Alice hosts publicly, and Carol opens the custom-kit menu, where slot 21 holds the
            // random-host compass; clicking it pairs her with Alice after one tick.
            has(s.out("Alice: /customkit host 1", "join Carol", "Carol: /customkit", "view Carol", "click Carol 21", "wait 1"), "[view Carol] 21: COMPASS x1 \"Find Random Custom Host\"",
                    "[Alice] Custom match found against Carol.", "[Carol] Custom match found! Kit: Alice's Custom #1");
            // Carol receives Alice's layout, so her slot 5 holds the 5 apples that Alice split
            // off.
            has(s.out("wait 100", "inv Carol", "Alice: /lobby"), "[Carol] Equipped kit Alice's Custom #1.", "[inv Carol] 5: GOLDEN_APPLE x5");
            String out = s.out("Alice: /customkit host 1 private", "Carol: /customkit queue", "join Bob", "Bob: /customkit join Alice");
            has(out, "[Alice] Hosting custom kit #1 (private).", "[Bob] This custom host is restricted; ask for an invitation.");
            // The lowercase fragment catches "Custom match found" lines, so neither Carol's random
            // queue nor Bob's direct join may have produced a custom match.
            assertFalse(out.contains("match found"), out);
            // An invitation lets Bob into the private host that refused him a step earlier.
            has(s.out("Alice: /customkit invite Bob", "Bob: /customkit join Alice", "wait 100"), "[Bob] Alice invited you to their custom match.", "[Alice] Custom match found against Bob.", "[Bob] Equipped kit Alice's Custom #1.");
        }
    }

    @Test void partiesAndPartyOnlyCustomHosts() {
        try (TestServer s = new TestServer(dir)) {
            s.out(KIT); s.out(CUSTOM);
            // A party-only host neither pairs Bob through the random queue nor accepts his direct
            // join while he is outside Alice's party.
            String out = s.out("Alice: /customkit host 1 party", "join Bob", "Bob: /customkit queue", "Bob: /customkit join Alice");
            has(out, "[Bob] Searching for a random player's custom kit.", "[Bob] This custom host is restricted; ask for an invitation.");
            assertFalse(out.contains("match found"), out);
            // Carol cannot join without an invitation, and since she is not a leader she cannot
            // invite anyone either.
            has(s.out("join Carol", "Alice: /party create", "Alice: /party invite Bob", "Carol: /party join Alice", "Carol: /party invite Bob"), "[Alice] Party created.",
                    "[Bob] Alice invited you to their party.", "[Carol] You have no invitation to that party.", "[Carol] Only a party leader can invite.");
            // Joining the party is enough for Bob's direct join to reach the party-only host.
            has(s.out("Bob: /party join Alice", "Bob: /customkit join Alice"), "[Alice] Bob joined the party.", "[Alice] Custom match found against Bob.");
            // The leader's leave disbands the party once she is its last member; a third leave
            // finds no party at all.
            has(s.out("Bob: /party leave", "Alice: /party leave", "Alice: /party leave"), "[Bob] You left the party.", "[Alice] Bob left the party.", "[Alice] The party was disbanded.", "[Alice] You are not in a party.");
        }
    }

    @Test void aHostDroppedInCombatReleasesTheGuestsPinnedToIt() {
        try (TestServer s = new TestServer(dir)) {
            s.out(KIT); s.out(CUSTOM);
            // Carol's hit tags Alice, so Bob's join finds her unable to host: Bob is no longer held for her.
            has(s.out("Alice: /customkit host 1", "join Bob", "join Carol", "hit Carol Alice 1", "Bob: /customkit join Alice", "Bob: /rtpq sword"),
                    "[Bob] Waiting for custom match with Alice", "[Bob] Joined the sword queue.");
        }
    }

    @Test void customKitMustComeFromTheServerKit() {
        try (TestServer s = new TestServer(dir)) {
            // The bedrock is placed in slot 2 and stored into the server kit by /kitsave, so the
            // kit itself now holds a blocked material.
            s.out(KIT); s.out("give Alice 2 BEDROCK", "Alice: /kitsave sword");
            // Blocked materials are refused even when the server kit holds them; so is anything the kit lacks.
            has(s.out("tp Alice world 200 65 200", "Alice: /kit sword", "Alice: /customkit save 1"), "[Alice] Cannot save: your inventory contains more items or different items");
            // A second sword in slot 3 is also refused, because the server kit holds only one
            // sword.
            has(s.out("give Alice 2 AIR", "give Alice 3 DIAMOND_SWORD", "Alice: /customkit save 1"), "[Alice] Cannot save");
            // 3 + 5 apples match the kit's 8, and the blocked item and the extra sword have been
            // cleared, so the save succeeds.
            has(s.out("give Alice 3 AIR", "give Alice 1 GOLDEN_APPLE 3", "give Alice 5 GOLDEN_APPLE 5", "Alice: /customkit save 1"), "[Alice] Saved custom kit #1 from sword.");
            // Staff shrink the kit to 3 apples: the saved 3 + 5 no longer fits, so the slot reads as empty.
            has(s.out("give Alice 5 AIR", "Alice: /kitsave sword", "Alice: /customkit list"), "[Alice] #1 » Empty");
            // Custom kits can only be saved from a server kit equipped outside the lobby.
            has(s.out("Alice: /lobby", "Alice: /kit sword", "Alice: /customkit save 2"), "[Alice] Equip a server kit outside the lobby");
        }
    }

    @Test void queuePairsOnlyPlayersWithinBothPingRanges() {
        try (TestServer s = new TestServer(dir)) {
            s.out(KIT);
            // Each player's ping is set, and Alice and Carol each set their own range limit;
            // /prefs echoes both Alice's limit and her ping.
            has(s.out("join Bob", "join Carol", "ping Alice 20", "ping Bob 200", "ping Carol 60", "Alice: /prefs ping 50", "Carol: /prefs ping 30", "Alice: /prefs"),
                    "[Alice] Ping range is now 50 ms.", "[Alice] ping range: 50 ms (your ping 20 ms)");
            // Bob is 180 ms from Alice (her limit 50); Carol is 40 from Alice and 140 from Bob (her own limit 30).
            String out = s.out("Alice: /rtpq sword", "Bob: /rtpq sword", "Carol: /rtpq sword");
            // No pair is within both limits, so all three stay queued.
            assertFalse(out.contains("Match found"), out);
            // With her limit off, only Alice's 50 ms limit applies to the Alice–Carol pair (40
            // ms), so a re-queue pairs them, while Bob's 180 ms distance keeps him out.
            out = s.out("Carol: /prefs ping off", "Carol: /rtpq leave", "Carol: /rtpq sword");
            has(out, "[Carol] Ping range is now any.", "[Alice] Match found", "[Carol] Match found");
            assertFalse(out.contains("[Bob] Match found"), out);
        }
    }

    @Test void maintenanceDropsCustomHostsAndRefusesDuelsUntilOff() {
        try (TestServer s = new TestServer(dir)) {
            s.out(KIT); s.out(CUSTOM);
            // This sets up a public host and a pending duel request, both of which maintenance is
            // expected to cancel.
            s.out("Alice: /customkit host 1", "join Bob", "Alice: /duel Bob sword");
            has(s.out("console: /maintenance on"), "[Alice] Custom matchmaking paused for server maintenance.");
            // While maintenance is on, the host is gone, the pending duel cannot start and a new
            // host is refused.
            has(s.out("Bob: /customkit join Alice", "Bob: /duel accept Alice", "Alice: /customkit host 1"), "[Bob] That player is not hosting a custom kit.",
                    "[Bob] The duel could not start right now.", "[Alice] Matchmaking is paused for maintenance.");
            // Once maintenance is off, hosting works again and Bob's random queue finds Alice.
            has(s.out("console: /maintenance off", "Alice: /customkit host 1", "Bob: /customkit queue"), "[Alice] Custom match found against Bob.");
        }
    }
}
