/*
 * Stand-in for the vendor's HTTP backend at Constants.BASE_URL, a server that can't be had here:
 * a small HTTP server on this machine's loopback. The one who starts it points BASE_URL at url().
 *   POST check-ads-free (form field uid): the ads-free record of that uid, always unpaid (full
 *     false), for this is a purchase service.
 *   POST check-data-backup (form field user, a user's JSON): the backup kept for the user's
 *     CONTACT in the backups folder, as <CONTACT>.json holding {"codes":[...],"products":[...]},
 *     answered as {"status":true,"codes":[...],"products":"[...]"}; else {"status":false,...}.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class BackendServer {
    private final HttpServer server;
    private final File backups;

    private BackendServer(File backups) throws IOException {
        this.backups = backups;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/check-ads-free", this::adsFree);
        server.createContext("/check-data-backup", this::backup);
        server.start();
    }

    /**
     * Starts it on a free loopback port.
     */
    public static BackendServer start(File backups) throws IOException {
        return new BackendServer(backups);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void adsFree(HttpExchange exchange) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("uid", form(exchange).get("uid"));
        json.addProperty("full", false);
        answer(exchange, json);
    }

    private void backup(HttpExchange exchange) throws IOException {
        JsonObject json = new JsonObject();
        String user = form(exchange).get("user");
        JsonObject fields = user == null ? null : JsonParser.parseString(user).getAsJsonObject();
        String contact = fields != null && fields.has("CONTACT") ? fields.get("CONTACT").getAsString() : null;
        File file = contact == null ? null : new File(backups, contact + ".json");
        if (file != null && file.getParentFile().equals(backups) && file.isFile()) {
            JsonObject stored = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
            json.addProperty("status", true);
            json.add("codes", stored.get("codes"));
            json.addProperty("products", new Gson().toJson(stored.get("products")));
        } else {
            json.addProperty("status", false);
            json.addProperty("message", "No backup for this user");
        }
        answer(exchange, json);
    }
}
