// Stand-in for the ranked website (an outside server): checks signed POSTs from RankedWebsiteSync and answers them.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** java -cp ... standin.Website [port] [secret]; the secret defaults to $WEBSITE_SECRET, else a fixed development secret. */
public final class Website {
    static final String DEFAULT_SECRET = "standin-website-secret-0123456789";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String env = System.getenv("WEBSITE_SECRET");
        String secret = args.length > 1 ? args[1] : env != null && !env.isEmpty() ? env : DEFAULT_SECRET;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> handle(ex, secret));
        server.start();
    }

    static void handle(HttpExchange ex, String secret) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String ts = ex.getRequestHeaders().getFirst("X-Rift-Timestamp"), sig = ex.getRequestHeaders().getFirst("X-Rift-Signature");
        boolean ok = "POST".equals(ex.getRequestMethod()) && ts != null && sig != null
            && MessageDigest.isEqual(sign(secret, ts, body).getBytes(StandardCharsets.UTF_8), sig.getBytes(StandardCharsets.UTF_8));
        if (ok) {
            String type = "probe", id = "-";
            try { JsonObject o = JsonParser.parseString(body).getAsJsonObject(); if (o.has("type")) type = o.get("type").getAsString(); if (o.has("id")) id = o.get("id").getAsString(); } catch (RuntimeException notAnObject) {}
            System.out.println("[website] accepted " + type + " " + id);
        } else System.out.println("[website] rejected bad signature");
        byte[] reply = (ok ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(ok ? 200 : 401, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    static String sign(String secret, String ts, String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal((ts + "\n" + body).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
