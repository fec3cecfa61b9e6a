package com.briredex.smarttv;

import com.sun.net.httpserver.HttpHandler;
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
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the registration and trigger paths on 127.0.0.1, http on 80 and https on 443 with the
 * build's stand-in certificate, where stubs/hosts sends the app's server names, and records the
 * forms that the app posts, with the scheme they came by under "scheme".
 */
public final class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final HttpsServer secure;
    private final LinkedBlockingQueue<Map<String, String>> posts = new LinkedBlockingQueue<>();
    private volatile int status = 200;
    private volatile CountDownLatch held = new CountDownLatch(0);
    private volatile boolean answered;
    private volatile String answer = "{\"method\":\"Register\",\"success\":\"true\",\"uniqueID\":\"u-1\"}";

    public TestServer() throws IOException, GeneralSecurityException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", handler("http"));
        server.start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/event-server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/", handler("https"));
        secure.start();
    }

    private HttpHandler handler(String scheme) {
        return exchange -> {
            Map<String, String> form = new HashMap<>();
            form.put("path", exchange.getRequestURI().getPath());
            form.put("scheme", scheme);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            posts.add(form);
            try {
                held.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            answered = true;
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    /** Answers every later request with this status and body. */
    public void answer(int status, String body) {
        this.status = status;
        this.answer = body;
    }

    /** Keeps later requests unanswered until release(), or for 5 s at most. */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        held.countDown();
    }

    /** Whether any request has been answered. */
    public boolean answered() {
        return answered;
    }

    /** The next form posted, with its path under "path"; null if none comes within 5 s. */
    public Map<String, String> nextPost() throws InterruptedException {
        return posts.poll(5, TimeUnit.SECONDS);
    }

    public boolean nothingPosted() {
        return posts.isEmpty();
    }

    @Override
    public void close() {
        server.stop(0);
        secure.stop(0);
    }
}
