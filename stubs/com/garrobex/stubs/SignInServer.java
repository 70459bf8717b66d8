/*
 * Serves the sign-in flow over HTTPS: /authorize checks the client and the account's password and
 * redirects with server entropy and a request token; the signed endpoints derive a key with
 * pSha256 from that entropy and the client's nonce, verify the Authorization signature over the
 * body and sign their replies with the same key. Each successful /token or /refreshToken call
 * removes the request token it used and issues a new one, and /token also records which account
 * owns the access token it returns, which ShadowPP2P reads through userForToken.
 */
package com.garrobex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the BBID sign-in service: an HTTPS server on 127.0.0.1:443 for the auth.example
 * hosts (pointed here by stubs/hosts), with a certificate from the stand-in CA whose certificate
 * is the app's assets/certs/ca.pem. It signs users in through a plain HTML form, keeps one
 * session per request token, checks the request signatures and signs its replies the way the
 * sign-in library expects. Accounts come from stubs/accounts.properties.
 */
public class SignInServer {
    static final String BASE = "/authzservice/B";
    private static final SecureRandom random = new SecureRandom();
    private static HttpsServer server;
    private static final Properties accounts = new Properties();

    /** Token lifetime in seconds handed out by /token; tests may shorten it. */
    public static volatile int tokenLifetime = 3600;

    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private static final Map<String, String> tokenOwners = new ConcurrentHashMap<>();

    static final class Session {
        final String user;
        final String appGuid;
        final String nonce;
        final String serverEntropy;

        Session(String user, String appGuid, String nonce, String serverEntropy) {
            this.user = user;
            this.appGuid = appGuid;
            this.nonce = nonce;
            this.serverEntropy = serverEntropy;
        }
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        try (InputStream in = new FileInputStream("stubs/accounts.properties")) {
            accounts.load(in);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/signin.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(BASE, SignInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The account that a service token from /token belongs to, or null for an unknown token. */
    public static String userForToken(String token) {
        return token == null ? null : tokenOwners.get(token);
    }

    /** The uid of an account. */
    public static String uidOf(String user) {
        String[] account = account(user);
        return account == null ? null : account[2];
    }

    private static String[] account(String user) {
        String line = user == null ? null : accounts.getProperty(user);
        return line == null ? null : line.split("\\s*,\\s*");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        try {
            switch (path) {
                case "/version":
                    reply(exchange, 200, "text/plain", "1.0", null);
                    break;
                case "/authorize":
                    authorize(exchange, form(body));
                    break;
                case "/manageAccount":
                    manageAccount(exchange, body);
                    break;
                case "/refreshToken":
                case "/token":
                case "/userInfo":
                case "/confirmEmail":
                    signed(exchange, path, body);
                    break;
                default:
                    reply(exchange, 404, "text/plain", "not found", null);
            }
        } catch (Exception e) {
            reply(exchange, 500, "application/x-www-form-urlencoded",
                    "error=70000&error_description=" + encode(String.valueOf(e)), null);
        }
    }

    private static void authorize(HttpExchange exchange, Map<String, String> form) throws IOException {
        String redirectUri = form.get("redirect_uri");
        String[] secret = String.valueOf(form.get("client_secret")).split(":");
        if (!ShadowIDS.CLIENT_ID.equals(form.get("client_id")) || redirectUri == null || secret.length < 2) {
            reply(exchange, 400, "text/plain", "invalid client", null);
            return;
        }
        String user = form.get("username");
        if (user == null) {
            reply(exchange, 200, "text/html", signInPage(form, ""), null);
            return;
        }
        String[] account = account(user);
        String location;
        if (account == null || !account[0].equals(form.get("password"))) {
            location = redirectUri + "?error=70001&error_description=" + encode("Wrong user name or password");
        } else {
            String serverEntropy = randomText(32);
            String reqToken = randomText(24);
            sessions.put(reqToken, new Session(user, secret[0], secret[1], serverEntropy));
            location = redirectUri + "?code=" + serverEntropy + ":" + reqToken + "&challengecode=" + randomText(8);
        }
        exchange.getResponseHeaders().set("Location", location);
        reply(exchange, 302, "text/plain", "", null);
    }

    /**
     * The manage-account page: a request signed with the session key shows the account; its Done
     * form goes back to the app with the request's state.
     */
    private static void manageAccount(HttpExchange exchange, String body) throws Exception {
        Map<String, String> form = form(body);
        String redirectUri = form.get("redirect_uri");
        if (form.containsKey("done")) {
            exchange.getResponseHeaders().set("Location", redirectUri + "?state=" + encode(form.get("state")));
            reply(exchange, 302, "text/plain", "", null);
            return;
        }
        Session session = sessions.get(String.valueOf(form.get("id_token")));
        String[] secret = String.valueOf(form.get("client_secret")).split(":", 4);
        int signed = body.indexOf("&client_secret=");
        boolean valid = session != null && secret.length == 4 && signed > 0 && sign(pSha256(
                Base64.getUrlDecoder().decode(session.serverEntropy), session.nonce.getBytes(StandardCharsets.UTF_8), 32),
                secret[0] + ":" + secret[1] + ":" + secret[2] + ":" + body.substring(0, signed)).equals(secret[3]);
        if (!valid) {
            exchange.getResponseHeaders().set("Location", redirectUri + "?error=70030&error_description=" + encode("Not signed in"));
            reply(exchange, 302, "text/plain", "", null);
            return;
        }
        String[] account = account(session.user);
        reply(exchange, 200, "text/html", "<html><body><h1>Account " + session.user + "</h1><p>" + account[1]
                + "</p><form method=\"post\" action=\"" + BASE + "/manageAccount\"><input type=\"hidden\" name=\"done\" value=\"1\"/>"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirectUri + "\"/><input type=\"hidden\" name=\"state\" value=\""
                + form.get("state") + "\"/><input type=\"submit\" value=\"Done\"/></form></body></html>", null);
    }

    private static String signInPage(Map<String, String> form, String message) {
        StringBuilder page = new StringBuilder("<html><head><title>Sign in</title></head><body><h1>Sign in</h1>")
                .append("<form method=\"post\" action=\"").append(BASE).append("/authorize\">");
        for (String name : new String[] {"client_id", "response_type", "redirect_uri", "client_secret"}) {
            page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                    .append(form.get(name)).append("\"/>");
        }
        return page.append("<p>User name <input type=\"text\" name=\"username\"/></p>")
                .append("<p>Password <input type=\"password\" name=\"password\"/></p>")
                .append("<input type=\"submit\" value=\"Sign in\"/></form></body></html>").toString();
    }

    private static void signed(HttpExchange exchange, String path, String body) throws Exception {
        Map<String, String> form = form(body);
        String reqToken = "/token".equals(path) ? form.get("code") : form.get("refresh_token");
        Session session = reqToken == null ? null : sessions.get(reqToken);
        String[] auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).split(":", 4);
        if (session == null || auth.length != 4) {
            error(exchange, 400, 70012, "Unknown request token");
            return;
        }
        byte[] key = pSha256(Base64.getUrlDecoder().decode(session.serverEntropy),
                session.nonce.getBytes(StandardCharsets.UTF_8), 32);
        String plaintext = auth[0] + ":" + auth[1] + ":" + auth[2];
        if (!ShadowIDS.CLIENT_ID.equals(auth[0]) || !session.appGuid.equals(auth[1])
                || !sign(key, plaintext + ":" + body).equals(auth[3])) {
            error(exchange, 401, 70030, "Signature does not verify");
            return;
        }
        StringBuilder reply = new StringBuilder();
        if ("/refreshToken".equals(path) || "/token".equals(path)) {
            String scope = form.get("scope");
            String appliesTo = scope == null ? null : scope.substring(scope.indexOf(',') + 1);
            if ("/token".equals(path) && (appliesTo == null || !appliesTo.startsWith("urn:bbid:v1:"))) {
                error(exchange, 400, 70034, "Unknown appliesTo");
                return;
            }
            // A new pair replaces the used one; the client keys its next request with it and
            // with this request's client entropy.
            sessions.remove(reqToken);
            String serverEntropy = randomText(32);
            String newReqToken = randomText(24);
            sessions.put(newReqToken, new Session(session.user, session.appGuid, auth[2], serverEntropy));
            reply.append("refresh_token=").append(encode(serverEntropy + ":" + newReqToken));
            if (appliesTo != null) {
                String token = randomText(24);
                tokenOwners.put(token, session.user);
                reply.append("&access_token=").append(encode(token + "," + randomText(16)))
                        .append("&expires_in=").append(tokenLifetime);
            }
        } else if ("/userInfo".equals(path)) {
            String[] account = account(session.user);
            StringBuilder claims = new StringBuilder();
            for (String claim : String.valueOf(form.get("claims")).split(";")) {
                String value = "urn:bbid:username".equals(claim) ? session.user
                        : "urn:bbid:email".equals(claim) ? account[1]
                        : "urn:bbid:uid".equals(claim) ? account[2] : "";
                claims.append(claims.length() == 0 ? "" : ";").append(value);
            }
            reply.append("claims=").append(encode(claims.toString())).append("&expires_in=3600");
        }
        String text = reply.toString();
        reply(exchange, 200, "application/x-www-form-urlencoded", text, sign(key, plaintext + ":" + text));
    }

    private static void error(HttpExchange exchange, int status, int code, String text) throws IOException {
        reply(exchange, status, "application/x-www-form-urlencoded",
                "error=" + code + "&error_description=" + encode(text), null);
    }

    private static void reply(HttpExchange exchange, int status, String type, String body, String signature)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        if (signature != null) {
            exchange.getResponseHeaders().set("x-authzservice-sig", signature);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : null);
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String randomText(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static String sign(byte[] key, String text) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(key, text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** P_SHA256(secret, seed): A(i) = HMAC(A(i-1)), output blocks HMAC(A(i) || seed). */
    private static byte[] pSha256(byte[] secret, byte[] seed, int length) throws Exception {
        byte[] out = new byte[length];
        byte[] a = seed;
        for (int pos = 0; pos < length; ) {
            a = hmac(secret, a);
            byte[] both = new byte[a.length + seed.length];
            System.arraycopy(a, 0, both, 0, a.length);
            System.arraycopy(seed, 0, both, a.length, seed.length);
            byte[] block = hmac(secret, both);
            int n = Math.min(block.length, length - pos);
            System.arraycopy(block, 0, out, pos, n);
            pos += n;
        }
        return out;
    }
}
