// Stand-in for Discord webhooks (an outside server): prints each message posted to /CHANNEL.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** java -cp ... standin.DiscordHook [port]; answers 204 to every POST. */
public final class DiscordHook {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), content;
            try { JsonElement c = JsonParser.parseString(body).getAsJsonObject().get("content"); content = c == null || c.isJsonNull() ? "" : c.getAsString(); }
            catch (RuntimeException notJson) { content = body; }
            System.out.println("[discord " + ex.getRequestURI().getPath().substring(1) + "] " + content);
            // Any request gets 204 here, whatever its method or body, while Discord rejects an
            // empty message with 400.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
    }
}
