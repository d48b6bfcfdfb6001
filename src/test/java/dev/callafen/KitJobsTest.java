/*
 * Runs a TestServer in a temporary folder with scripted lines (join, give, click, view, inv, wait,
 * quit and player commands) and checks the printed output and the files and config left behind.
 * The tests cover kit creation in the Void Forge, kit settings, delete and restore, import,
 * equipping, mode switches, per-player layouts, the Kit Room with its escrow across an unclean
 * restart, and the XP bottle cap. Tests that open a second TestServer on the same folder check
 * what the first one persisted.
 */
package dev.callafen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server kits, the kit editor and the Kit Room, and the kit rules they rest on. */
class KitJobsTest {
    /**
     * A new folder for each test. Servers opened in turn on it within one test share config, kits
     * and escrow files.
     */
    @TempDir File dir;

    /** Alice (op) joins, fills the given slots ("SLOT MATERIAL [amount]"), opens the Void Forge for id, clicks the given slots, then confirms. */
    private static String[] forge(String id, String clicks, String... items) {
        // Alice joins as op because kit creation is refused to plain players, as the Bob cases
        // below show. The items are given before /kitcreate.
        List<String> lines = new ArrayList<>(List.of("join Alice op"));
        for (String item : items) lines.add("give Alice " + item);
        lines.add("Alice: /kitcreate " + id);
        // Splitting an empty string gives one empty entry, which is skipped, so "" means no
        // toggles. For example, "46" clicks the Kit Room toggle once before confirming.
        for (String c : clicks.split(" ")) if (!c.isEmpty()) lines.add("click Alice " + c);
        // Slot 49 confirms the forge, so it is always the last click.
        lines.add("click Alice 49");
        return lines.toArray(String[]::new);
    }
    /**
     * The default kit: a diamond sword in slot 0 and 8 golden apples in slot 1.
     */
    private static final String[] SWORD = {"0 DIAMOND_SWORD", "1 GOLDEN_APPLE 8"};
    private static void has(String out, String... parts) { for (String p : parts) assertTrue(out.contains(p), "missing '" + p + "' in:\n" + out); }
    /**
     * Reloaded on every call so each assertion sees the config as last saved to disk.
     */
    private YamlConfiguration config() { return YamlConfiguration.loadConfiguration(new File(dir, "config.yml")); }

    /**
     * After a clean stop, no SEVERE or WARNING may be logged, and the plugin's commands are gone.
     * A second server on the same folder loads the kit again, and non-op Alice can equip it.
     */
    @Test void enablesWritesDataFilesAndDisablesCleanly() {
        try (TestServer s = new TestServer(dir)) {
            has(s.out(forge("sword", "", SWORD)), "[Alice] Created sword!");
            for (String f : List.of("config.yml", "ranked-sync.yml", "tier-tagger.yml", "ranks.yml", "kits/sword.yml", "kit-room", "kit-room-escrow", "custom-kits"))
                assertTrue(new File(dir, f).exists(), f);
            String stop = s.out("stop");
            has(stop, "Disabling CallaFen");
            assertFalse(stop.contains("SEVERE") || stop.contains("WARNING"), stop);
            has(s.out("Alice: /kit sword"), "Unknown command");
        }
        try (TestServer s = new TestServer(dir)) { has(s.out("join Alice", "Alice: /kit sword", "inv Alice"), "[Alice] Equipped kit sword.", "[inv Alice] 0: DIAMOND_SWORD x1"); }
    }

    @Test void voidForgeCreatesKitWithXpCapAndKitRoomToggles() {
        try (TestServer s = new TestServer(dir)) {
            // 64 bottles in slot 1 plus 40 in slot 2 exceed the cap. While the XP limit is on,
            // view slot 29 shows a gray pane where the 40 bottles stand; switching it off shows
            // them.
            String out = s.out("join Alice op", "give Alice 0 DIAMOND_SWORD", "give Alice 1 EXPERIENCE_BOTTLE 64", "give Alice 2 EXPERIENCE_BOTTLE 40", "Alice: /kitcreate sword", "view Alice");
            has(out, "45: ENDER_EYE x1 \"XP Limit: ON\"", "46: BARRIER x1 \"Kit Room: OFF\"", "[view Alice] 29: GRAY_STAINED_GLASS_PANE");
            out = s.out("click Alice 45", "click Alice 46", "view Alice");
            has(out, "45: ECHO_SHARD x1 \"XP Limit: OFF\"", "46: CHEST x1 \"Kit Room: ON\"", "[view Alice] 29: EXPERIENCE_BOTTLE x40");
            // Dirt overwrites slot 2 first, so seeing 40 bottles there after /kit proves the equip
            // filled it despite the 104 total.
            has(s.out("click Alice 49", "give Alice 2 DIRT", "Alice: /kit sword", "inv Alice"), "[Alice] Created sword!", "[inv Alice] 1: EXPERIENCE_BOTTLE x64", "[inv Alice] 2: EXPERIENCE_BOTTLE x40");
            assertFalse(config().getBoolean("kits.sword.xp-bottle-cap-enabled"));
            assertTrue(config().getBoolean("kits.sword.kit-room-enabled"));
        }
    }

    /**
     * The forge clicks 45, so the kit starts with the cap off and the settings menu shows it OFF.
     * Bob, not an op, is refused.
     */
    @Test void kitSettingsChangeXpCapAndKitRoom() {
        try (TestServer s = new TestServer(dir)) {
            s.out(forge("sword", "45", "0 DIAMOND_SWORD", "1 EXPERIENCE_BOTTLE 64", "2 EXPERIENCE_BOTTLE 40"));
            has(s.out("join Bob", "Bob: /kitsettings sword"), "[Bob] Only Admins and Founders can edit kit settings.");
            has(s.out("Alice: /kit sword", "Alice: /kitsettings sword", "view Alice"), "45: ECHO_SHARD x1 \"XP Limit: OFF\"", "49: CRYING_OBSIDIAN x1 \"SAVE KIT SETTINGS\"");
            // Saving the cap trims what Alice already wears; the next equip is capped too.
            String out = s.out("click Alice 45", "click Alice 46", "click Alice 49", "inv Alice");
            has(out, "[Alice] Saved XP settings for sword.", "[inv Alice] 1: EXPERIENCE_BOTTLE x64");
            // Saving with the cap back on removes the 40 bottles past 64 from what Alice already
            // carries, and a later equip also leaves slot 2 empty.
            assertFalse(out.contains("2: EXPERIENCE_BOTTLE"), out);
            assertFalse(s.out("Alice: /kit sword", "inv Alice").contains("2: EXPERIENCE_BOTTLE"));
            assertTrue(config().getBoolean("kits.sword.xp-bottle-cap-enabled"));
            assertTrue(config().getBoolean("kits.sword.kit-room-enabled"));
        }
    }

    /**
     * A confirm without an earlier request fails. The request opens a 30-second window. Archiving
     * cancels Bob's queue and disables the kit, yet the id stays taken for /kitcreate until
     * /kitrestore, which works only once.
     */
    @Test void kitDeleteNeedsConfirmArchivesAndRestores() {
        try (TestServer s = new TestServer(dir)) {
            s.out(forge("sword", "", SWORD));
            has(s.out("join Bob", "Bob: /rtpq sword", "Alice: /kitdelete sword confirm"), "[Alice] No valid confirmation. Run /kitdelete sword first.");
            has(s.out("Alice: /kitdelete sword"), "[Alice] Confirm in 30 seconds: /kitdelete sword confirm");
            has(s.out("Alice: /kitdelete sword confirm"), "[Alice] Kit sword archived", "[Bob] This kit was removed by staff; your queue was cancelled.");
            assertFalse(config().getBoolean("kits.sword.enabled"));
            has(s.out("Alice: /kit sword", "Alice: /kitcreate sword"), "[Alice] That kit is not loaded.", "[Alice] A kit named sword already exists or was archived.");
            has(s.out("Alice: /kitrestore sword", "Alice: /kit sword"), "[Alice] Restored kit sword.", "[Alice] Equipped kit sword.");
            has(s.out("Alice: /kitrestore sword"), "[Alice] Kit not archived");
        }
    }

    /**
     * Wraps the item's serialized bytes, Base64-encoded, in the inline YAML form the import file
     * below uses for each item.
     */
    private static String b64(Material m, int n) { return "{item: {b64: " + Base64.getEncoder().encodeToString(new ItemStack(m, n).serializeAsBytes()) + "}}"; }

    @Test void kitImportSaveAndIcon() throws IOException {
        new File(dir, "kit-imports").mkdirs();
        // Two slotMap entries (slots 0 and 3), a helmet and an offhand shield. After import they
        // land in slots 0 and 3, 36 for the helmet and 40 for the offhand.
        Files.writeString(new File(dir, "kit-imports/axe.yml").toPath(), "inventoryLayout:\n  slotMap:\n    '0': " + b64(Material.DIAMOND_AXE, 1) + "\n    '3': " + b64(Material.COOKED_BEEF, 16)
                + "\n  armor:\n    helmet: " + b64(Material.IRON_HELMET, 1) + "\n  offhand: " + b64(Material.SHIELD, 1) + "\n");
        try (TestServer s = new TestServer(dir)) {
            // Bob is refused for rights before any file lookup; Alice, an op, gets the not-found
            // message for a name with no file.
            has(s.out("join Bob", "Bob: /kitimport axe", "join Alice op", "Alice: /kitimport nope"), "[Bob] Only OP/Admin/Founder may change kits.", "[Alice] No kit file was found for nope");
            has(s.out("Alice: /kitimport axe", "Alice: /kit axe", "inv Alice"), "[Alice] Imported kit axe.", "0: DIAMOND_AXE x1", "3: COOKED_BEEF x16", "36: IRON_HELMET x1", "40: SHIELD x1");
            // The icon is taken from the item held in slot 5. /kitsave then stores the whole
            // inventory, the 3 apples included, as the axe kit.
            has(s.out("give Alice 5 GOLDEN_APPLE 3", "hold Alice 5", "Alice: /kiticon axe", "Alice: /kitsave axe"), "[Alice] Set the icon of kit axe.", "[Alice] Saved your inventory as kit axe.");
            // Dirt overwrites slot 5, so apples there after /kit come from the saved kit. The kit
            // menu then shows the apple icon in slot 10.
            has(s.out("give Alice 5 DIRT", "Alice: /kit axe", "inv Alice", "Alice: /kit", "view Alice"), "[inv Alice] 5: GOLDEN_APPLE x3", "[view Alice] 10: GOLDEN_APPLE x3 \"axe\"");
            // Slot 7 holds nothing, so /kiticon is refused.
            has(s.out("hold Alice 7", "Alice: /kiticon axe"), "[Alice] Unknown kit or empty hand.");
        }
        assertTrue(new File(dir, "icons.yml").isFile() && new File(dir, "kits/axe.yml").isFile());
    }

    /**
     * Picking from the menu equips a tick later (wait 1) and closes the view. Once Alice and Bob
     * are matched, /kit is refused.
     */
    @Test void kitEquipsFromCommandAndMenuButNotInAMatch() {
        try (TestServer s = new TestServer(dir)) {
            s.out(forge("sword", "", SWORD));
            has(s.out("Alice: /kit nope"), "[Alice] That kit is not loaded.");
            has(s.out("join Bob", "Bob: /kit", "view Bob"), "[view Bob] title: Kits", "[view Bob] 10: DIAMOND_SWORD x1 \"sword\"");
            has(s.out("click Bob 10", "wait 1", "inv Bob", "view Bob"), "[Bob] Equipped kit sword.", "[inv Bob] 1: GOLDEN_APPLE x8", "[view Bob] no open view");
            has(s.out("Alice: /rtpq sword", "Bob: /rtpq sword", "Alice: /kit sword"), "[Alice] Match found", "[Alice] You cannot change kits during a match.");
        }
    }

    /**
     * Turning off each mode clears what was waiting on it: Bob's queue, Carol's ranked queue and
     * Alice's duel request to Bob. The custom mode stays ON.
     */
    @Test void kitModesOffClearsWhatWaits() {
        try (TestServer s = new TestServer(dir)) {
            s.out(forge("sword", "", SWORD));
            s.out("join Bob", "join Carol", "Bob: /rtpq sword", "Carol: /ranked sword", "Alice: /duel Bob sword");
            has(s.out("Alice: /kitmodes sword queue off", "Alice: /kitmodes sword ranked off", "Alice: /kitmodes sword duel off"),
                    "[Bob] This kit was removed by staff; your queue was cancelled.", "[Carol] The ranked queue for sword was closed by staff.", "[Alice] sword duel is now disabled.");
            // The pending duel and the queue are both gone, and joining either queue again is
            // refused while the mode is off.
            has(s.out("Bob: /duel accept Alice", "Bob: /rtpq leave", "Bob: /rtpq sword", "Carol: /ranked sword", "Alice: /kitmodes sword"), "[Bob] No duel request from that player.", "[Bob] You are not in a queue.",
                    "[Bob] sword is currently disabled for queue matches.", "[Carol] sword is currently disabled for ranked matches.", "[Alice] sword queue: OFF", "[Alice] sword custom: ON");
            has(s.out("Alice: /kitmodes sword queue on", "Bob: /rtpq sword"), "[Bob] Joined the sword queue.");
            // Switching modes back needs op rights; Bob has none.
            has(s.out("Bob: /kitmodes sword queue off"), "[Bob] Only OP/Admin/Founder may change kit modes.");
        }
    }

    /**
     * Editor slot 27 holds what the kit puts in slot 0. Moving it to 35 and saving with 45 sends
     * the sword to slot 8 for Bob only.
     */
    @Test void kitEditorLayoutIsUsedOnEquip() {
        try (TestServer s = new TestServer(dir)) {
            s.out(forge("sword", "", SWORD));
            has(s.out("join Bob", "Bob: /kiteditor sword", "view Bob"), "[view Bob] title: Kit Editor | sword", "[view Bob] 27: DIAMOND_SWORD x1");
            has(s.out("click Bob 27", "click Bob 35", "click Bob 45"), "[Bob] Saved your layout for sword.");
            has(s.out("Bob: /kit sword", "inv Bob"), "[inv Bob] 8: DIAMOND_SWORD x1", "[inv Bob] 1: GOLDEN_APPLE x8");
            assertFalse(s.out("Alice: /kit sword", "inv Alice").contains("8: DIAMOND_SWORD"), "a layout is per player");
            // Cancel keeps the saved layout, and the item picked up in the draft is not handed to the player.
            has(s.out("Bob: /kiteditor sword", "click Bob 35", "click Bob 53", "inv Bob"), "Nothing was saved.", "[inv Bob] cursor: empty");
            has(s.out("Bob: /kit sword", "inv Bob"), "[inv Bob] 8: DIAMOND_SWORD x1");
        }
        // Only Bob saved a layout, so exactly one file exists.
        assertEquals(1, new File(dir, "layouts").list().length);
    }

    /**
     * first is never closed, so no stop runs and the escrow file stays behind as after a crash.
     */
    @Test void kitRoomPresetsSaveOnCloseAndEscrowSurvivesACrash() {
        TestServer first = new TestServer(dir);
        first.out(forge("sword", "46", SWORD));
        has(first.out("join Bob", "give Bob 20 DIRT 5", "Bob: /kiteditor sword", "view Bob"), "49: CHEST x1 \"Kit Room\"");
        has(first.out("click Bob 49", "wait 1", "view Bob", "inv Bob"), "[view Bob] title: Kit Room | sword", "[view Bob] 0: DIAMOND_SWORD x1", "[inv Bob] 0: DIAMOND_SWORD x1");
        // Opening the Kit Room writes one escrow file holding Bob's own inventory, the dirt
        // included.
        assertEquals(1, new File(dir, "kit-room-escrow").list().length);
        // Clicks 81 and 89 move the sword so a later /kit puts it in slot 8. Closing saves the
        // preset, gives the dirt back in slot 20 and removes the escrow file.
        has(first.out("click Bob 81", "click Bob 89", "close Bob", "inv Bob"), "[inv Bob] 20: DIRT x5");
        assertEquals(0, new File(dir, "kit-room-escrow").list().length);
        has(first.out("Bob: /kit sword", "inv Bob"), "[inv Bob] 8: DIAMOND_SWORD x1");
        // Preset 2 starts from the kit; preset 1 keeps its arrangement.
        has(first.out("give Bob 0 BOW", "give Bob 20 DIRT 5", "Bob: /kiteditor sword", "click Bob 49", "wait 1", "click Bob 46", "inv Bob"), "[inv Bob] 0: DIAMOND_SWORD x1");
        has(first.out("click Bob 45", "inv Bob"), "[inv Bob] 8: DIAMOND_SWORD x1");
        // The server dies with the Kit Room open (no stop): the next start gives the inventory back on join, and the lobby items take no held slot.
        try (TestServer second = new TestServer(dir)) {
            // On join the escrow is replayed: the bow and the dirt come back, the lobby book takes
            // slot 4, and the escrow folder ends empty.
            has(second.out("join Bob", "wait 2", "inv Bob"), "[Bob] Recovered your inventory after an interrupted Kit Room session.", "[inv Bob] 0: BOW x1", "[inv Bob] 4: BOOK x1", "[inv Bob] 20: DIRT x5");
            assertEquals(0, new File(dir, "kit-room-escrow").list().length);
        }
    }

    @Test void kitRoomCloseWithAFailedSaveLeavesNoEscrowToReplayOnJoin() {
        try (TestServer s = new TestServer(dir)) {
            s.out(forge("sword", "46", SWORD));
            // Alice swaps the kit's sword for a bow while Bob is in the Kit Room, so his draft no longer fits.
            s.out("join Bob", "give Bob 20 DIRT 5", "Bob: /kiteditor sword", "click Bob 49", "wait 1", "give Alice 0 BOW", "Alice: /kitsave sword");
            // The kit changed under Bob's draft, so his save fails and his inventory is put back
            // at once.
            has(s.out("click Bob 49"), "[Bob] Kit Room inventory was restored; failed save was not applied.");
            // The diamonds given after the failed save must survive a quit and rejoin, and no
            // recovery message may appear. Either would mean a stale escrow was replayed.
            String out = s.out("give Bob 2 DIAMOND 3", "quit Bob", "join Bob", "wait 2", "inv Bob");
            has(out, "[inv Bob] 2: DIAMOND x3", "[inv Bob] 20: DIRT x5");
            assertFalse(out.contains("Recovered"), out);
        }
    }

    @Test void xpBottleCapKeepsTheFirst64AndNeverCapsEndgame() {
        ItemStack a = new ItemStack(Material.EXPERIENCE_BOTTLE, 40), sword = new ItemStack(Material.DIAMOND_SWORD), b = new ItemStack(Material.EXPERIENCE_BOTTLE, 40);
        ItemStack[] slots = {a, sword, b, null, new ItemStack(Material.EXPERIENCE_BOTTLE, 10)};
        KitManager.limitXpBottles(slots, 64);
        // 40 bottles are kept, then only 24 of the next 40 (40 + 24 = 64), and the last stack is
        // removed. slots[2] is a new 24-bottle stack while b keeps its 40, and the sword is not
        // touched.
        assertSame(a, slots[0]); assertSame(sword, slots[1]); assertEquals(24, slots[2].getAmount()); assertEquals(40, b.getAmount()); assertNull(slots[4]);
        try (TestServer s = new TestServer(dir)) {
            s.out(forge("endgame", "", "1 EXPERIENCE_BOTTLE 64", "2 EXPERIENCE_BOTTLE 40"));
            // The endgame kit keeps all 104 bottles on equip, and its cap toggle is refused.
            has(s.out("give Alice 2 DIRT", "Alice: /kit endgame", "inv Alice"), "[inv Alice] 2: EXPERIENCE_BOTTLE x40");
            has(s.out("Alice: /kitsettings endgame", "click Alice 45"), "[Alice] Endgame always has unlimited XP bottles.");
            // /kitsave stores all 104 bottles; the cap (on unless set) trims them when the kit is equipped.
            String out = s.out("give Alice 2 EXPERIENCE_BOTTLE 40", "Alice: /kitsave nodebuff", "Alice: /kit nodebuff", "inv Alice");
            has(out, "[inv Alice] 1: EXPERIENCE_BOTTLE x64");
            assertFalse(out.contains("2: EXPERIENCE_BOTTLE"), out);
        }
    }

    @Test void kitRoomPresetMustFitTheKit() {
        try (TestServer s = new TestServer(dir)) {
            // The kit already carries 64 bottles, so the catalogue's bottle click in the Kit Room
            // is refused.
            s.out(forge("sword", "46", "0 DIAMOND_SWORD", "1 GOLDEN_APPLE 8", "2 EXPERIENCE_BOTTLE 64"));
            // The catalogue hands out no bottle past the cap.
            has(s.out("join Bob", "Bob: /kiteditor sword", "click Bob 49", "wait 1", "click Bob 2", "wait 1"), "[Bob] This kit is limited to 64 XP bottles.");
            // After the preset is saved, equipping uses it (sword in slot 8). Once staff put an
            // iron sword in the kit, the preset no longer fits and the plain kit is equipped
            // instead.
            has(s.out("click Bob 81", "click Bob 89", "close Bob", "Bob: /kit sword", "inv Bob"), "[inv Bob] 8: DIAMOND_SWORD x1", "[inv Bob] 2: EXPERIENCE_BOTTLE x64");
            // Staff change the kit: the saved preset no longer fits and equip falls back to the kit.
            has(s.out("give Alice 0 IRON_SWORD", "Alice: /kitsave sword", "Bob: /kit sword", "inv Bob"), "[inv Bob] 0: IRON_SWORD x1");
        }
    }
}
