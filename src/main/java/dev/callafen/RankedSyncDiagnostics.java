/*
 * Turns the sync settings and the HTTP answer to a test request into a success flag and a message
 * staff can act on. configuration runs its checks in a fixed order: enabled, then endpoint, then
 * secret length. It returns at the first failure, so only one problem is reported at a time.
 * response sorts the status code and, for 200, also needs the JSON body to carry "ok": true.
 */
package dev.callafen;

import java.net.URI;
import java.util.Map;

/** Plain-language results for the website sync setup and connection check. */
final class RankedSyncDiagnostics {
    private static final int MIN_SECRET = 32;
    private RankedSyncDiagnostics() { }

    record Result(boolean success, String message) { }

    static Result configuration(boolean enabled, String endpoint, int secretLength) {
        if (!enabled) return new Result(false, "Website sync is disabled in ranked-sync.yml.");
        try {
            // A null endpoint becomes empty, which has no scheme and so fails below. Text that
            // URI.create cannot parse throws IllegalArgumentException and reaches the same catch.
            URI uri = URI.create(endpoint == null ? "" : endpoint.trim());
            String scheme = uri.getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) || uri.getHost() == null) throw new IllegalArgumentException();
        } catch (IllegalArgumentException bad) { return new Result(false, "The endpoint in ranked-sync.yml must be an http(s) URL with a host."); }
        if (secretLength < MIN_SECRET) return new Result(false, "The secret in ranked-sync.yml is too short (at least " + MIN_SECRET + " characters).");
        return new Result(true, "Website sync is configured.");
    }

    static Result response(int status, String body) {
        if (status == 200) {
            Object ok = null;
            // Any RuntimeException here leaves ok null and gives the failure result, for example a
            // body that is not JSON or that parses to something other than an object.
            try { ok = ((Map<?, ?>) CompetitiveLedger.JSON.fromJson(body, Map.class)).get("ok"); } catch (RuntimeException unreadable) { }
            // Only a JSON boolean true passes; the string "true" or the number 1 fails.
            return Boolean.TRUE.equals(ok) ? new Result(true, "Connected: the website accepted the signed request.")
                    : new Result(false, "The website answered HTTP 200 without \"ok\": true. Check the endpoint.");
        }
        // The exact codes are tested before the 4xx range, so 404 gets its own hint. A status such
        // as 302 matches no range and falls through to the last message.
        if (status == 401 || status == 403) return new Result(false, "The website rejected the secret (HTTP " + status + "). Use the same secret on both sides.");
        if (status == 404) return new Result(false, "The endpoint was not found (HTTP 404). Check the endpoint in ranked-sync.yml.");
        if (status >= 400 && status < 500) return new Result(false, "The website refused the request (HTTP " + status + ").");
        if (status >= 500 && status < 600) return new Result(false, "The website had a server error (HTTP " + status + "). Try again later.");
        return new Result(false, "Unexpected answer from the website (HTTP " + status + ").");
    }
}
