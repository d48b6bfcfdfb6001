package dev.callafen;

/** Tracks delayed background syncs and gates retries. */
final class RankedSyncHealth {

    enum Notice {NONE, DELAYED, RECOVERED}

    /** Alerts only for a new incident or after the repeat interval has passed. */
    static final class Alerts {
        private final long delayMillis;
        private final long repeatMillis;
        private boolean alerted;
        private long lastAlert = Long.MIN_VALUE;

        Alerts(final long delayMillis, final long repeatMillis) {
            // Floors the thresholds at 2 minutes before a delay alert and 5 minutes between
            // repeats, so smaller settings are raised to these.
            this.delayMillis = Math.max(120_000L, delayMillis);
            this.repeatMillis = Math.max(300_000L, repeatMillis);
        }

        Notice observe(final long now, final int pending, final long oldestAgeMillis) {
            // An empty queue closes the incident. RECOVERED is returned only if DELAYED was
            // reported for it.
            if (pending == 0) {
                final boolean recovered = alerted;
                alerted = false;
                lastAlert = Long.MIN_VALUE;
                return recovered ? Notice.RECOVERED : Notice.NONE;
            }
            if (oldestAgeMillis < delayMillis) return Notice.NONE;
            // Only read while alerted, so lastAlert is then a real time and never the initial
            // minimum value.
            if (alerted && now - lastAlert < repeatMillis) return Notice.NONE;
            alerted = true;
            lastAlert = now;
            return Notice.DELAYED;
        }
    }

    /** At most one retry is queued at a time, and retries are spaced apart. */
    static final class RetryGate {
        private boolean queued;
        private long notBefore = Long.MIN_VALUE;

        synchronized boolean acquire(final long now) {
            if (queued || now < notBefore) return false;
            queued = true;
            notBefore = now + 10_000L; // spaces retries by 10 s
            return true;
        }

        /**
         * Leaves notBefore set, so the next acquire still waits out the 10 s spacing.
         */
        synchronized void complete() {
            this.queued = false;
        }
    }
}
