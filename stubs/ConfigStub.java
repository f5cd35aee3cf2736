/*
 * Stand-in, not the real servers: answers over HTTPS for the app's bootstrap config host
 * (https://api-config.example/welvavex-api-config.json) and for each API host's ping
 * (https://<api host>/api/welvavex/v1/ping). The config is the file it is given, read again on
 * each request (missing: 404); any path ending in /ping answers 200; anything else is 404.
 * The same answers come over plain HTTP too, as a host may give them, for the app to refuse.
 * stubs/with-stub.sh starts it with a certificate made by keytool.
 * Usage: java stubs/ConfigStub.java HTTPS_PORT HTTP_PORT KEYSTORE PASSWORD CONFIG_FILE
 */
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConfigStub {
    public static void main(String[] args) throws Exception {
        char[] password = args[3].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[2]))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        Path config = Path.of(args[4]);

        HttpHandler handler = exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.endsWith("/ping")) {
                body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/welvavex-api-config.json") && Files.isRegularFile(config)) {
                body = Files.readAllBytes(config);
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        };
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", handler);
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        http.createContext("/", handler);
        http.start();
        System.out.println("stub: https://127.0.0.1:" + args[0] + " and http://127.0.0.1:" + args[1] + " serving " + config);
    }
}
