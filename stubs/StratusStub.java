/*
 * Stand-in for the Stratus storage service and the accounts (OAuth token) server, which can't be
 * had here: one HTTPS server on loopback keeping buckets and objects in memory, answering only what
 * the library's StratusClient and OAuth2 send. Run by stubs/services.sh as a single source file:
 *     java stubs/StratusStub.java PORT KEYSTORE.p12 PASSWORD
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves HTTPS on the loopback address only, using the PKCS12 key store and password given as
 * arguments. token hands out random bearer tokens, and storage admits a request only when its
 * bearer token is one of them. Buckets and objects live only in the process's memory, so
 * everything stored is gone once the process stops.
 */
public class StratusStub {

    private static final String BUCKET_URI = "/api/storage/v1/b/";
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final Map<String, Map<String, byte[]>> BUCKETS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/oauth/v2/token", StratusStub::token);
        server.createContext(BUCKET_URI, StratusStub::storage);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** The refresh-token grant: a new random token for any non-empty client id, secret and refresh token. */
    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8"));
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !"refresh_token".equals(form.get("grant_type"))
                || isEmpty(form.get("client_id")) || isEmpty(form.get("client_secret")) || isEmpty(form.get("refresh_token"))) {
            respond(exchange, 400, "{\"error\":\"invalid_request\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = UUID.randomUUID().toString();
        // The token stays in TOKENS for as long as the process runs, so here it keeps working
        // after the 3600 seconds it announces, unlike an OAuth server, which stops accepting a
        // token once its stated lifetime has passed.
        TOKENS.add(token);
        respond(exchange, 200, ("{\"access_token\":\"" + token + "\",\"expires_in\":3600}").getBytes(StandardCharsets.UTF_8));
    }

    /** Buckets at BUCKET_URI + bucket, objects at BUCKET_URI + bucket + "/k/" + key. */
    private static void storage(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !TOKENS.contains(authorization.substring(7))) {
            respond(exchange, 401, null);
            return;
        }
        String[] path = exchange.getRequestURI().getPath().substring(BUCKET_URI.length()).split("/k/", 2);
        String bucket = path[0];
        Map<String, byte[]> objects = BUCKETS.get(bucket);
        String method = exchange.getRequestMethod();
        if (path.length == 1) {
            if ("PUT".equals(method)) {
                respond(exchange, BUCKETS.putIfAbsent(bucket, new ConcurrentHashMap<>()) == null ? 200 : 409, null);
            } else if ("HEAD".equals(method)) {
                respond(exchange, objects == null ? 404 : 200, null);
            } else if ("DELETE".equals(method)) {
                respond(exchange, BUCKETS.remove(bucket) == null ? 404 : 200, null);
            } else {
                respond(exchange, 405, null);
            }
            return;
        }
        String key = path[1];
        if (objects == null) {
            respond(exchange, 404, null);
        } else if ("PUT".equals(method)) {
            objects.put(key, exchange.getRequestBody().readAllBytes());
            respond(exchange, 200, null);
        } else if ("GET".equals(method)) {
            byte[] body = objects.get(key);
            respond(exchange, body == null ? 404 : 200, body);
        } else if ("DELETE".equals(method)) {
            respond(exchange, objects.remove(key) == null ? 404 : 200, null);
        } else {
            respond(exchange, 405, null);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
