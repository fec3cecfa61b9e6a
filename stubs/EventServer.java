// Stand-in for the event's registration server (POST /Register.ashx) and trigger server
// (POST /TriggerHandler.ashx), which can't be had. Keeps registrants in memory and prints what a
// visitor would be shown. It serves http on port 80 and https on 443 with the certificate that the
// build writes to target/event-server.p12. Start it as root, after a build, before the app:
// java stubs/EventServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EventServer {
    private static final List<String> INTERESTS =
            List.of("likesSports", "likesComedies", "likesMovies", "likesMusic", "likesTV", "likesFood");
    private static final Map<String, Map<String, String>> registrants = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", EventServer::handle);
        server.start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/event-server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/", EventServer::handle);
        secure.start();
        System.out.println("Event server stand-in listening on 127.0.0.1:80 (http) and 127.0.0.1:443 (https)");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post && path.equals("/Register.ashx")) {
            reply(exchange, 200, register(form(exchange)));
        } else if (post && path.equals("/TriggerHandler.ashx")) {
            reply(exchange, 200, trigger(form(exchange)));
        } else {
            reply(exchange, 404, "not found");
        }
    }

    private static String register(Map<String, String> fields) {
        String firstName = fields.getOrDefault("firstName", "");
        if (firstName.isEmpty()) {
            return json("Register", false, "");
        }
        String id = UUID.randomUUID().toString();
        registrants.put(id, fields);
        StringBuilder likes = new StringBuilder();
        for (String interest : INTERESTS) {
            if ("1".equals(fields.get(interest))) likes.append(' ').append(interest.substring(5));
        }
        System.out.println("Registered " + id + ": " + name(fields) + " <" + fields.getOrDefault("emailAddress", "")
                + "> likes:" + (likes.length() == 0 ? " nothing chosen" : likes));
        return json("Register", true, id);
    }

    private static String trigger(Map<String, String> fields) {
        Map<String, String> visitor = registrants.get(fields.getOrDefault("uniqueID", ""));
        String where = fields.get("latitude") + "," + fields.get("longitude");
        if (visitor == null) {
            System.out.println("Trigger from unknown visitor at " + where);
            return json("Trigger", false, null);
        }
        System.out.println("Welcome to smart TV, " + name(visitor) + "! You are at " + where
                + ", right by the Penn Station Rotunda.");
        return json("Trigger", true, null);
    }

    private static String name(Map<String, String> fields) {
        String initial = fields.getOrDefault("lastInitial", "");
        return fields.get("firstName") + (initial.isEmpty() ? "" : " " + initial + ".");
    }

    private static String json(String method, boolean success, String uniqueID) {
        return "{\"method\":\"" + method + "\",\"success\":" + success
                + (uniqueID == null ? "" : ",\"uniqueID\":\"" + uniqueID + "\"") + "}";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
