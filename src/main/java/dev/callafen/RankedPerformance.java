/*
 * Turns both players' match stats and recent score histories into a winner score out of 1000,
 * where 500 means an even match. Each stat becomes the winner's share of the combined total. The
 * shares are weighted, pulled toward 500 when few hits landed, and blended with the split of both
 * history averages. remember() keeps each history bounded.
 */
package dev.callafen;

import java.util.List;

/**
 * Computes a server-side score, from 0 to 1000, of how decisively a player
 * won a Ranked match.
 */
final class RankedPerformance {
    private static final int SCALE = 1000;
    private static final int HISTORY_LIMIT = 10;

    private RankedPerformance() { }

    record Stats(int hits, int criticalHits, double damage, double armorRetention) {
        /**
         * A negative armorRetention marks it as unknown, which scores as an even 0.5.
         */
        static Stats neutral() { return new Stats(0, 0, 0, -1D); }
    }

    static int winnerScore(Stats winner, Stats loser,
            List<Integer> winnerHistory, List<Integer> loserHistory) {
        Stats a = winner == null ? Stats.neutral() : winner;
        Stats b = loser == null ? Stats.neutral() : loser;
        double damageEdge = share(nonNegative(a.damage()), nonNegative(b.damage()));
        double hitEdge = share(Math.max(0, a.hits()), Math.max(0, b.hits()));
        double criticalEdge = share(criticalRate(a), criticalRate(b));
        double armorEdge = a.armorRetention() < 0 || b.armorRetention() < 0
                ? 0.5D : share(clamp(a.armorRetention()), clamp(b.armorRetention()));
        double match = 0.35D * damageEdge + 0.20D * hitEdge
                + 0.20D * criticalEdge + 0.25D * armorEdge;
        // Fewer than 20 combined hits shrink the edge toward 0.5: a weighted 0.8 with 10 hits
        // becomes 0.65.
        double attempts = Math.min(1D, (Math.max(0, a.hits()) + (double) Math.max(0, b.hits())) / 20D);
        match = 0.5D + (match - 0.5D) * attempts;

        // With empty histories both averages are 500, so this edge is 0.5, and the example above
        // ends at 0.8*0.65 + 0.2*0.5 = 0.62, returned as 620.
        double historyEdge = share(historyAverage(winnerHistory), historyAverage(loserHistory));
        // Blend the current match with both players' recent history.
        return (int) Math.round(SCALE * clamp(0.80D * match + 0.20D * historyEdge));
    }

    /**
     * Scores are clamped to 0..1000, and the oldest entries are dropped once there are more than
     * 10.
     */
    static void remember(List<Integer> history, int score) {
        history.add(Math.max(0, Math.min(SCALE, score)));
        while (history.size() > HISTORY_LIMIT) history.remove(0);
    }

    private static double criticalRate(Stats stats) {
        int hits = Math.max(0, stats.hits());
        return hits == 0 ? 0D : Math.min(1D, Math.max(0, stats.criticalHits()) / (double) hits);
    }

    private static double historyAverage(List<Integer> history) {
        if (history == null || history.isEmpty()) return 500D;
        long total = 0;
        for (int value : history) total += Math.max(0, Math.min(SCALE, value));
        return total / (double) history.size();
    }

    /**
     * A combined total of zero or less counts as an even split.
     */
    private static double share(double left, double right) {
        double total = left + right;
        return total <= 0D ? 0.5D : left / total;
    }

    private static double nonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0D, value) : 0D;
    }

    private static double clamp(double value) { return Math.max(0D, Math.min(1D, value)); }
}
