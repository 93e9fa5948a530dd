/*
 * Serves a local HTTPS echo that the plugin tests send their requests to. start creates the PKCS12
 * key with keytool when it is absent, builds a TLS context from that key and binds one handler for
 * every path. The handler mirrors each request in its answer: the status comes from the query, the
 * request headers come back under an Echo- prefix, and the body is the request line followed by
 * the request body. A test can therefore see exactly what the client sent.
 */
package com.brisario.loch;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * An HTTPS server on 127.0.0.1 for the tests and the start. It answers "METHOD uri" and a line
 * break, then the request's body, and echoes each request header as "Echo-" and its name; a query
 * of a number is the status, and a 3xx one is sent with "Location: /". Its key is target/https.p12
 * (password changeit), made with keytool when missing, which the client side trusts.
 * Alone: java src/test/java/com/brisario/loch/HttpsEcho.java 8443
 */
public final class HttpsEcho {
    public static final String KEYSTORE = "target/https.p12";

    public static HttpsServer start(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        if (!new File(KEYSTORE).exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-keystore", KEYSTORE, "-storepass", "changeit")
                .inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // The whole query must be an integer: /x?404 gives 404, and a request with no query
            // gives 200.
            int status = query == null ? 200 : Integer.parseInt(query);
            // Integer division covers the whole 3xx range; for example, 302 / 100 is 3.
            if (status / 100 == 3) exchange.getResponseHeaders().add("Location", "/");
            exchange.getRequestHeaders().forEach((name, values) -> exchange.getResponseHeaders().put("Echo-" + name, values));
            byte[] head = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n").getBytes();
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The length is fixed here as head plus body, so both must be written in full before
            // close.
            exchange.sendResponseHeaders(status, head.length + body.length);
            exchange.getResponseBody().write(head);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }
}
