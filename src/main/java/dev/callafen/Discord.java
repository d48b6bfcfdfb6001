package dev.callafen;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import com.google.gson.JsonObject;

/**
 * Posts {"content": text} to the webhook URL at discord.webhooks.<channel>, asynchronously; an
 * unset or blank URL sends nothing, a failure is only logged (the URL, which holds the token, never is).
 */
final class Discord {
    private final CallaFenPlugin plugin;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build();
    Discord(CallaFenPlugin plugin) { this.plugin = plugin; }

    void send(String channel, String text) {
        String url = plugin.getConfig().getString("discord.webhooks." + channel, "");
        if (url == null || url.isBlank()) return;
        JsonObject body = new JsonObject(); body.addProperty("content", text);
        HttpRequest request;
        try { request = HttpRequest.newBuilder(URI.create(url.trim())).timeout(Duration.ofSeconds(10)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(); }
        catch (IllegalArgumentException e) { plugin.getLogger().warning("Discord webhook " + channel + " has an invalid URL."); return; }
        http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
            if (error != null) plugin.getLogger().warning("Discord webhook " + channel + " failed: " + error.getMessage());
        });
    }
}
