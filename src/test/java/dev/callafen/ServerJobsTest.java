/*
 * Runs the plug-in end to end through console lines: each test may write config.yml into a fresh
 * temp folder, boots a TestServer there with Alice (op) and Bob online and a saved sword kit, then
 * drives it with chat commands ("Alice: /rank …") and host lines such as join, quit, wait, hit,
 * show and inv. Checks look at the printed output, where each line starts with the bracketed
 * recipient, at live player state, and at the YAML and log files the plug-in saves in the folder.
 * Tick-driven timers are advanced with "wait N" or until; the arrival-protection check uses a real
 * sleep.
 */
package dev.callafen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.format.TextColor;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ranks, maintenance, preferences, combat, reconnect, trims, the lobby and the staff audit, and the rank rules. */
class ServerJobsTest {
    /**
     * Shared reply for every /rank change refused in the rules test.
     */
    private static final String REFUSED = "[Alice] That change was refused: check the rank id and value.";
    /**
     * JUnit gives each test a new empty folder, used as the server's data folder; config, yaml and
     * the audit log read and write here.
     */
    @TempDir File dir;

    /** config.yml from the jar with these path/value pairs set. */
    private void config(Object... pairs) throws IOException {
        // Starts from the bundled default config.yml on the test class path.
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new InputStreamReader(getClass().getResourceAsStream("/config.yml"), UTF_8));
        // Pairs are read as path then value; an odd count would index past the end. Tests call
        // this before start so the server boots with the values.
        for (int i = 0; i < pairs.length; i += 2) c.set((String) pairs[i], pairs[i + 1]);
        c.save(new File(dir, "config.yml"));
    }
    /** Alice (op) and Bob online, and a sword kit with a chestplate. */
    private static TestServer start(File dir) { TestServer s = new TestServer(dir); s.run("join Alice op", "join Bob", "give Alice 0 DIAMOND_SWORD", "give Alice 37 DIAMOND_CHESTPLATE", "Alice: /kitsave sword", "wait 2"); return s; }
    /**
     * Re-reads the file from disk each time, so it shows what the plug-in last saved.
     */
    private YamlConfiguration yaml(String file) { return YamlConfiguration.loadConfiguration(new File(dir, file)); }
    /** Runs one tick at a time until the output holds text. */
    private static String until(TestServer s, String text, String... lines) {
        // The given lines run once first; only then does waiting begin.
        StringBuilder out = new StringBuilder(s.out(lines));
        // Up to 400 single ticks, stopping as soon as the text appears.
        for (int i = 0; i < 400 && !out.toString().contains(text); i++) out.append('\n').append(s.out("wait 1"));
        // The supplier prints the whole collected output when the text never showed.
        assertTrue(out.toString().contains(text), out::toString);
        return out.toString();
    }
    /**
     * Both players join the sword queue, then ticks run until Bob's fight start is printed.
     */
    private static String queueMatch(TestServer s) { return until(s, "[Bob] Fight started!", "Alice: /rtpq sword", "Bob: /rtpq sword"); }
    /**
     * Builds the name-based UUID Bukkit uses for offline-mode players, to match the ids the
     * plug-in stores.
     */
    private static UUID id(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)); }
    /**
     * Gives null when the chestplate has no trim.
     */
    private static ArmorTrim trim(TestServer s, String name) { return ((ArmorMeta) s.host.player(name).getInventory().getChestplate().getItemMeta()).getTrim(); }

    @Test void ownerManagesRanksThatShowInChatAndTabAndTheFounderNameBindsOnJoin() throws Exception {
        try (TestServer s = start(dir)) {
            assertTrue(s.out("Bob: /rank list").contains("[Bob] Only the owner can manage ranks."));
            // Only the owner may manage ranks; the default six are listed alphabetically.
            assertTrue(s.out("Alice: /rank list").contains("[Alice] Ranks: admin, founder, member, moderator, owner, vip"));
            for (String c : List.of("create elite", "prefix elite [Elite]", "color elite #FFAA00", "admin elite true", "assign Bob elite"))
                assertTrue(s.out("Alice: /rank " + c).contains("[Alice] Rank updated."), c);
            Player bob = s.host.player("Bob");
            // The new prefix shows in both the tab name and the chat prefix.
            assertTrue(s.out("show Bob").contains("tab \"[Elite] Bob\" | prefix \"[Elite] \""));
            assertEquals(TextColor.fromHexString("#FFAA00"), bob.playerListName().color());
            assertTrue(s.out("Bob: hello").contains("[Alice] [Elite] Bob: hello"));
            // The admin flag is saved under plugin-admin.
            assertTrue(yaml("ranks.yml").getBoolean("ranks.elite.plugin-admin"));
            // Deleting a rank falls its holders back to member, stored by UUID on the next line.
            assertTrue(s.out("Alice: /rank delete elite", "show Bob").contains("tab \"[Member] Bob\""));
            assertEquals("member", yaml("ranks.yml").getString("players." + id("Bob")));
            // The founder rank goes to the player named ExampleFounder on join, and their UUID is
            // recorded.
            assertTrue(s.out("join ExampleFounder", "wait 2", "show ExampleFounder").contains("tab \"[Founder] ExampleFounder\""));
            assertEquals(id("ExampleFounder").toString(), yaml("ranks.yml").getString("founder.uuid"));
        }
    }

    @Test void maintenancePausesMatchmakingClearsWaitingAndResumes() throws Exception {
        try (TestServer s = start(dir)) {
            assertTrue(s.out("Bob: /maintenance on").contains("[Bob] Only admins can use maintenance mode."));
            // Bob is queued before maintenance starts, so the clear notice reaches him.
            String out = s.out("Bob: /rtpq sword", "Alice: /maintenance on");
            assertTrue(out.contains("[Bob] Matchmaking paused for server maintenance; your queue was cleared.") && out.contains("[Alice] Maintenance on:"), out);
            assertTrue(yaml("config.yml").getBoolean("maintenance.active"), "kept over a restart");
            assertTrue(s.out("Bob: /rtpq sword").contains("[Bob] Matchmaking is paused for maintenance."));
            assertTrue(s.out("Bob: /ranked sword").contains("[Bob] Matchmaking is paused for maintenance."));
            assertTrue(s.out("Alice: /maintenance off").contains("[Alice] Maintenance off: matchmaking resumed."));
            // Alice finds no match because Bob's earlier queue entry was removed.
            assertFalse(s.out("Alice: /rtpq sword").contains("Match found"), "Bob's old place was cleared");
            assertTrue(s.out("Bob: /rtpq sword").contains("[Bob] Match found: sword."));
        }
    }

    @Test void preferencesSilenceQueueNoticesAndLimitPingForPairing() throws Exception {
        try (TestServer s = start(dir)) {
            assertTrue(s.out("Bob: /prefs queue-notifications off").contains("[Bob] queue-notifications is now off."));
            // Each second /rtpq or /ranked leaves the queue, so two leave notices still appear
            // while join notices stay silent.
            String out = s.out("Bob: /rtpq sword", "Bob: /rtpq sword", "Bob: /ranked sword", "Bob: /ranked sword");
            assertFalse(out.contains("[Bob] Joined") || out.contains("[Bob] Ranked: queued"), out);
            // Splitting with −1 keeps trailing empty parts, so parts minus one counts every
            // occurrence.
            assertEquals(2, out.split("\\[Bob\\] You left the queue.", -1).length - 1, out);
            assertFalse(yaml("preferences.yml").getBoolean(id("Bob") + ".queue-notifications"));
            // Bob reports 120 ms and waits in the ranked queue.
            s.run("ping Bob 120", "Bob: /ranked sword");
            assertTrue(s.out("Alice: /prefs ping 50").contains("[Alice] Ping range is now 50 ms."));
            assertFalse(s.out("Alice: /ranked sword").contains("Match found"), "120 ms apart is more than Alice accepts");
            assertTrue(s.out("Alice: /prefs").contains("[Alice] ping range: 50 ms"));
            // Alice's second /ranked takes her back out before she drops the limit, so the next
            // /ranked is a fresh join that pairs with Bob.
            s.run("Alice: /ranked sword", "Alice: /prefs ping off");
            assertTrue(s.out("Alice: /ranked sword").contains("[Alice] Match found: sword."));
        }
    }

    @Test void combatTagBlocksKitAndQueueAndArrivalProtectsRankedFighters() throws Exception {
        // Arrival protection of one second after the fight starts.
        config("combat.arrival-protection-seconds", 1);
        try (TestServer s = start(dir)) {
            until(s, "[Bob] title: FIGHT!", "Alice: /ranked sword", "Bob: /ranked sword");
            s.run("hit Alice Bob 5");
            // Bob stays at full health while protected.
            assertEquals(20.0, s.host.player("Bob").getHealth(), "arrival protection");
            assertFalse(s.out("Bob: /kit sword").contains("in combat"), "a cancelled hit tags nobody");
            // A real 1.1 s pause, just over the configured 1 s.
            Thread.sleep(1100);
            s.run("hit Alice Bob 5");
            // 20 − 5 = 15: this hit lands and tags both fighters.
            assertEquals(15.0, s.host.player("Bob").getHealth());
            assertTrue(s.out("Bob: /kit sword").contains("[Bob] You cannot use /kit while in combat."));
            assertTrue(s.out("Alice: /rtpq sword").contains("[Alice] You cannot use /queue while in combat."));
        }
    }

    @Test void quitterMayRejoinInTimeElseForfeitsWhenTheWindowEnds() throws Exception {
        // Two seconds is 40 ticks of waiting.
        config("matchmaking.reconnect-seconds", 2);
        try (TestServer s = start(dir)) {
            queueMatch(s);
            // Cloned because the location is read back after Bob leaves and rejoins.
            Location fight = s.host.player("Bob").getLocation().clone();
            assertTrue(s.out("quit Bob").contains("[Alice] Bob disconnected; they have 2s to reconnect or they forfeit."));
            // 30 ticks is inside the 40-tick window.
            String out = s.out("wait 30", "join Bob");
            assertTrue(out.contains("[Bob] Reconnected: your fight goes on.") && out.contains("[Alice] Bob reconnected; the fight goes on."), out);
            // Bob comes back at his fight position.
            assertEquals(fight.getX(), s.host.player("Bob").getLocation().getX());
            assertEquals(fight.getZ(), s.host.player("Bob").getLocation().getZ());
            assertFalse(s.out("wait 60").contains("forfeit"), "the window closed on rejoin");
            s.run("quit Bob");
            // 39 ticks pass quietly; the forfeit lands within the next 2, after the 40-tick window
            // ends.
            assertFalse(s.out("wait 39").contains("forfeit"));
            assertTrue(s.out("wait 2").contains("[Alice] You won against Bob (forfeit)!"));
            // Alice can queue again, so the pair was released.
            assertTrue(s.out("Alice: /rtpq sword").contains("[Alice] Joined the sword queue."), "the pairing ended");
        }
    }

    @Test void vipTrimGoesOnTheArmourOfEveryEquippedKit() throws Exception {
        try (TestServer s = start(dir)) {
            assertTrue(s.out("Alice: /trims wild gold").contains("[Alice] Armour trim set: wild / gold"));
            s.run("Alice: /kit sword");
            // Alice, as op, gets the chosen trim on her kit chestplate.
            assertEquals(new ArmorTrim(TrimMaterial.GOLD, TrimPattern.WILD), trim(s, "Alice"));
            assertTrue(s.out("Bob: /trims wild gold").contains("[Bob] Armour trims are a VIP perk."));
            s.run("Bob: /kit sword");
            // Bob's refused request leaves his kit untrimmed.
            assertNull(trim(s, "Bob"));
            assertTrue(s.out("Alice: /trims wild bogus").contains("[Alice] Unknown trim material: bogus"));
            // Turning trims off clears the trim on the next kit.
            s.run("Alice: /trims off", "Alice: /kit sword");
            assertNull(trim(s, "Alice"));
        }
    }

    @Test void lobbyGivesHotbarItemsAndVipFlightAndEndsAMatch() throws Exception {
        try (TestServer s = start(dir)) {
            String bob = s.out("inv Bob", "show Bob", "show Alice");
            // Hotbar slots 0, 4 and 8 hold the lobby items.
            assertTrue(bob.contains("[inv Bob] 0: COMPASS x1 \"Queue\"") && bob.contains("[inv Bob] 4: BOOK x1 \"Kit Editor\"") && bob.contains("[inv Bob] 8: NETHER_STAR x1 \"Custom Kits\""), bob);
            // Both spawn at the lobby point; only Alice may fly there.
            assertTrue(bob.contains("[show Bob] world 0.5 65.0 0.5 | health 20.0 | SURVIVAL | flight off") && bob.contains("[show Alice] world 0.5 65.0 0.5 | health 20.0 | SURVIVAL | flight allowed"), bob);
            // Using the compass in slot 0 opens the queue menu.
            assertTrue(s.out("hold Bob 0", "use Bob", "view Bob").contains("[view Bob] title: Queues"));
            // Leaving the lobby area removes the hotbar items.
            assertTrue(s.out("close Bob", "tp Bob world 500 65 500", "wait 2", "inv Bob").contains("[inv Bob] no items"));
            assertTrue(s.out("Bob: /lobby", "wait 2", "inv Bob").contains("[inv Bob] 0: COMPASS x1 \"Queue\""));
            // Bob going to the lobby mid-match cancels it and counts as his forfeit.
            String out = queueMatch(s) + s.out("Bob: /lobby", "wait 2", "show Bob", "inv Alice");
            assertTrue(out.contains("[Alice] Your opponent left; the match was cancelled.") && out.contains("[Alice] You won against Bob (forfeit)!"), out);
            assertTrue(out.contains("[inv Alice] 0: DIAMOND_SWORD x1"), "the winner keeps the kit's items in the lobby: " + out);
            assertTrue(out.contains("[show Bob] world 0.5 65.0 0.5"), out);
            // Granting the flight permission takes effect after a rejoin.
            assertTrue(s.out("perm Bob callafen.vipflight", "quit Bob", "join Bob", "wait 2", "show Bob").contains("flight allowed"));
        }
    }

    @Test void kitCommandsAppendOneStaffAuditLineEach() throws Exception {
        try (TestServer s = start(dir)) {
            // Six commands, five lines: start's kitsave gives the first, while the unconfirmed
            // delete and Bob's kitsave add none.
            s.run("Alice: /kiticon sword", "Alice: /kitmodes sword duel off", "Alice: /kitdelete sword", "Alice: /kitdelete sword confirm", "Alice: /kitrestore sword", "Bob: /kitsave sword");
            List<String> lines = Files.readAllLines(new File(dir, "staff-audit.log").toPath());
            List<String> expected = List.of("kitsave sword", "kiticon sword", "kit-mode sword duel false", "kit-delete sword archived (restorable)", "kit-restore sword");
            assertEquals(expected.size(), lines.size(), lines::toString);
            for (int i = 0; i < lines.size(); i++) {
                // At most four parts, so the action text keeps its own spaces.
                String[] f = lines.get(i).split(" ", 4);
                // The first field must be an ISO-8601 instant.
                assertDoesNotThrow(() -> Instant.parse(f[0]));
                assertEquals(List.of("Alice", id("Alice").toString(), expected.get(i)), List.of(f[1], f[2], f[3]));
            }
        }
    }

    // ---- rules ----

    @Test void protectedRanksAndTheFounderNameRefuseChanges() throws Exception {
        String other = UUID.randomUUID().toString();
        // Seeds moderator as plugin-admin, founder as not, and the founder id as some other random
        // UUID.
        Files.writeString(new File(dir, "ranks.yml").toPath(), "ranks:\n  moderator: {name: Moderator, prefix: '[Mod] ', color: '#55AAFF', plugin-admin: true}\n  founder: {name: Founder, prefix: '[Founder] ', color: '#BB66FF', plugin-admin: false}\nfounder:\n  uuid: " + other + "\n", UTF_8);
        try (TestServer s = start(dir)) {
            // Both flags are corrected when the file is loaded.
            assertFalse(yaml("ranks.yml").getBoolean("ranks.moderator.plugin-admin"), "moderator is never plugin-admin");
            assertTrue(yaml("ranks.yml").getBoolean("ranks.founder.plugin-admin"), "founder always is");
            // ExampleFounder joins with a UUID that differs from the recorded one, so they are
            // refused the rank and get Member.
            String out = s.out("join ExampleFounder", "wait 2", "show ExampleFounder");
            assertTrue(out.contains("WARNING: Rejected mismatched UUID for protected founder username ExampleFounder.") && out.contains("tab \"[Member] ExampleFounder\""), out);
            // Covers protected assignments and admin flags, deleting built-in ranks, an invalid
            // name, a duplicate, a non-hex colour, a 49-character prefix and an unknown rank.
            for (String c : List.of("assign ExampleFounder founder", "assign ExampleFounder vip", "assign Bob founder", "admin owner false", "admin founder false", "admin moderator true",
                    "delete member", "delete moderator", "delete admin", "delete owner", "delete founder", "create Bad!", "create vip", "color vip gold", "prefix vip " + "x".repeat(49), "assign Bob nosuch"))
                assertTrue(s.out("Alice: /rank " + c).contains(REFUSED), c);
            // The recorded founder id is left untouched.
            assertEquals(other, yaml("ranks.yml").getString("founder.uuid"));
            assertTrue(s.out("Alice: /rank admin vip true").contains("[Alice] Rank updated."), "vip is not protected");
        }
    }
}
