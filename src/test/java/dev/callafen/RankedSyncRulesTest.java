/*
 * Exercises the ranked-sync rule helpers directly, with no server running: endpoint and secret
 * validation, reading a webhook reply, the winner score, the rolling score history, delay alerts
 * and the retry gate. Times are passed to Alerts and RetryGate as plain millisecond arguments, so
 * each case is fixed and needs no clock. Each Result check goes through fails, which asserts both
 * the outcome and a fragment of the message.
 */
package dev.callafen;

import dev.callafen.RankedPerformance.Stats;
import dev.callafen.RankedSyncDiagnostics.Result;
import dev.callafen.RankedSyncHealth.Alerts;
import dev.callafen.RankedSyncHealth.Notice;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static dev.callafen.RankedPerformance.winnerScore;
import static org.junit.jupiter.api.Assertions.*;

class RankedSyncRulesTest {
    /**
     * Passes the message as the assertion text, so a failing check prints what the helper actually
     * said.
     */
    private static void fails(Result r, String part) { assertFalse(r.success(), r.message()); assertTrue(r.message().contains(part), r.message()); }

    @Test void configurationChecksEnabledThenEndpointThenSecret() {
        fails(RankedSyncDiagnostics.configuration(false, "https://site.example/hook", 32), "disabled");
        // Null, a non-http scheme, an empty host and a host with a space all give the same
        // endpoint failure, even with a 64-long third argument.
        for (String bad : new String[] {null, "ftp://site.example/hook", "https:///hook", "http://bad host/"})
            fails(RankedSyncDiagnostics.configuration(true, bad, 64), "http(s) URL");
        // A third argument of 31 fails while 32 passes on the next line, so 32 is the lowest
        // accepted value.
        fails(RankedSyncDiagnostics.configuration(true, "https://site.example/hook", 31), "too short");
        // Surrounding spaces and an upper-case scheme are accepted.
        assertTrue(RankedSyncDiagnostics.configuration(true, " HTTPS://site.example/hook ", 32).success());
    }

    @Test void responseExplainsEachStatus() {
        assertTrue(RankedSyncDiagnostics.response(200, "{\"ok\":true}").success());
        // A 200 only succeeds with ok true; ok false and a body that is not JSON both fail with
        // the same wording.
        for (String body : new String[] {"{\"ok\":false}", "<html>"}) fails(RankedSyncDiagnostics.response(200, body), "without");
        fails(RankedSyncDiagnostics.response(401, ""), "rejected the secret");
        fails(RankedSyncDiagnostics.response(403, ""), "rejected the secret");
        fails(RankedSyncDiagnostics.response(404, ""), "not found");
        fails(RankedSyncDiagnostics.response(400, ""), "refused");
        fails(RankedSyncDiagnostics.response(500, ""), "server error");
        // Redirects and codes past the mapped ones, such as 302 and 600, fall through to the
        // generic message.
        fails(RankedSyncDiagnostics.response(302, ""), "Unexpected");
        fails(RankedSyncDiagnostics.response(600, ""), "Unexpected");
    }

    @Test void winnerScoreIsEvenAt500PulledByFewHitsArmourUnknownEvenAndBlendsHistory() {
        List<Integer> none = List.of();
        Stats even = new Stats(10, 2, 50, 0.5);
        // Equal stats and no history give the midpoint, 500 on the 0 to 1000 scale that remember
        // clamps to.
        assertEquals(500, winnerScore(even, even, none, none));
        // Same 4:1 edge on damage and hits: 5 hits pull the match value 0.665 a quarter of the way from 0.5, 20 hits keep it.
        assertEquals(533, winnerScore(new Stats(4, 0, 40, -1), new Stats(1, 0, 10, -1), none, none));
        // Same ratios as the case above with four times the hits (20 in all), so the gap from 533
        // comes from hit count alone.
        assertEquals(632, winnerScore(new Stats(16, 0, 40, -1), new Stats(4, 0, 10, -1), none, none));
        // Armour: known on both sides counts, unknown on either side is even.
        assertEquals(600, winnerScore(new Stats(20, 0, 0, 1), new Stats(20, 0, 0, 0), none, none));
        assertEquals(500, winnerScore(new Stats(20, 0, 0, 1), new Stats(20, 0, 0, -1), none, none));
        assertEquals(500, winnerScore(new Stats(20, 0, 0, -1), new Stats(20, 0, 0, 0), none, none));
        // Critical rate is crits per hit: 5 of 10 against 2 of 20.
        assertEquals(527, winnerScore(new Stats(10, 5, 0, -1), new Stats(20, 2, 0, -1), none, none));
        // History: average 800 against none (500) gives 800/1300 of a 20 % share.
        assertEquals(523, winnerScore(even, even, List.of(900, 700), none));
        // Null stats count as an even match: 0.8 × 500 + 0.2 × 1000 × 1000/(1000 + 0) = 400 + 200
        // = 600.
        assertEquals(600, winnerScore(null, null, List.of(1000), List.of(0)));
    }

    @Test void rememberClampsAndKeepsTheLastTen() {
        List<Integer> h = new ArrayList<>();
        // Eleven values 0 to 100 go in; the oldest, 0, is dropped to keep ten.
        for (int i = 0; i <= 10; i++) RankedPerformance.remember(h, i * 10);
        assertEquals(List.of(10, 20, 30, 40, 50, 60, 70, 80, 90, 100), h);
        // 1500 is stored as 1000 and −3 as 0, each pushing out the oldest entry.
        RankedPerformance.remember(h, 1500);
        RankedPerformance.remember(h, -3);
        assertEquals(List.of(30, 40, 50, 60, 70, 80, 90, 100, 1000, 0), h);
    }

    @Test void alertsFloorThresholdsRepeatAfterIntervalAndRecoverOnlyAfterDelay() {
        Alerts a = new Alerts(0, 0);
        // Zero settings are raised to a floor: a third argument of 119_999 stays NONE and 120_000
        // gives DELAYED.
        assertEquals(Notice.NONE, a.observe(0, 1, 119_999));
        assertEquals(Notice.DELAYED, a.observe(1_000, 1, 120_000));
        // A repeat comes 300_000 ms after the DELAYED at 1_000, so 300_999 is too early and
        // 301_000 repeats.
        assertEquals(Notice.NONE, a.observe(300_999, 1, 500_000));
        assertEquals(Notice.DELAYED, a.observe(301_000, 1, 500_000));
        // A second argument of 0 after a DELAYED gives RECOVERED once; the following 0 gives NONE.
        assertEquals(Notice.RECOVERED, a.observe(302_000, 0, 0));
        assertEquals(Notice.NONE, a.observe(303_000, 0, 0));
        assertEquals(Notice.DELAYED, a.observe(304_000, 1, 120_000), "a new incident alerts at once");

        Alerts quiet = new Alerts(600_000, 0);
        // 599_999 is just under the kept 600_000 threshold.
        assertEquals(Notice.NONE, quiet.observe(0, 1, 599_999), "settings above the floor are kept");
        assertEquals(Notice.NONE, quiet.observe(1, 0, 0), "no RECOVERED without DELAYED");
    }

    @Test void retryGateAllowsOneAtATimeAndKeepsTenSecondSpacing() {
        RankedSyncHealth.RetryGate g = new RankedSyncHealth.RetryGate();
        // The first acquire at time 0 succeeds and holds the gate.
        assertTrue(g.acquire(0));
        assertFalse(g.acquire(20_000), "one retry at a time");
        g.complete();
        // complete takes no time, so the 10_000 ms spacing here runs from the acquire at 0.
        assertFalse(g.acquire(9_999), "spacing kept after complete");
        assertTrue(g.acquire(10_000));
    }
}
