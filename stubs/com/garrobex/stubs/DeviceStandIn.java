/*
 * Serves the connected phone's discovery, broker, web-app and pairing answers from static state.
 * openTunnel must run first, because every HTTP request and socket upgrade is refused unless
 * connected is set and the PP2PAuth header or cookie equals the tunnel credential. closeTunnel
 * clears both values and closes the push and pairing sockets, and a file transfer in progress
 * stops once the credential changes.
 */
package com.garrobex.stubs;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the phones: what a phone serves through the engine's tunnel on 127.0.0.1:2707
 * (discovery), 2708 (broker, web app, push and diagnostics sockets, calendar, counters, files)
 * and 2709 (pairing socket). Only the phone the tunnel is open to answers, and only requests
 * carrying that tunnel's PP2PAuth credential. Phones come from stubs/device.properties. The
 * plain calls at the end act as the phone's user. The web app pages are plain HTML: the page
 * scripts are the phone's and are not written here.
 */
public class DeviceStandIn {
    static final int NONCE_LENGTH = 32;
    private static final SecureRandom random = new SecureRandom();
    private static final Properties settings = new Properties();
    private static final List<DeviceStandIn> devices = new ArrayList<>();
    private static final List<Server> servers = new ArrayList<>();
    private static volatile DeviceStandIn connected;
    private static volatile String credential;
    static File filesRoot;

    final String pin;
    final String name;
    final String owner;
    final boolean available;
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Set<String> pairedClients = new HashSet<>();
    private final Set<String> loginTokens = new HashSet<>();
    private final Set<String> sessionCookies = new HashSet<>();
    private int failedAttempts;

    /** Text frames and form posts the phone received, for tests and the start to look at. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final List<WebSocket.Connection> pushSockets = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> calendarEvents = new LinkedHashMap<>();
    private volatile PairingSocket pairing;

    private DeviceStandIn(String prefix) {
        for (String key : new String[] {"password=", "maxAttempts=5", "fuseInstalled=1", "fuseEnabled=1",
                "blendPolicy=1", "platformVersion=2", "corpLiable=false", "adarp=false", "status=200",
                "locale=en-US", "region=US", "version=1.0.0.0", "throttle=0", "readOnly=false"}) {
            String[] kv = key.split("=", 2);
            values.put(kv[0], settings.getProperty(prefix + kv[0], kv[1]).trim());
        }
        pin = settings.getProperty(prefix + "pin").trim();
        name = settings.getProperty(prefix + "name", pin).trim();
        owner = settings.getProperty(prefix + "owner", "").trim();
        available = Boolean.parseBoolean(settings.getProperty(prefix + "available", "true").trim());
    }

    /** Reads the phones from stubs/device.properties (once). */
    public static synchronized List<DeviceStandIn> all() {
        if (devices.isEmpty()) {
            try (InputStream in = new FileInputStream("stubs/device.properties")) {
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            for (String n : settings.getProperty("devices").split(",")) {
                devices.add(new DeviceStandIn("device." + n.trim() + "."));
            }
            filesRoot = new File(settings.getProperty("files", "target/device-files").trim());
        }
        return devices;
    }

    public static DeviceStandIn find(String pin) {
        for (DeviceStandIn device : all()) {
            if (device.pin.equals(pin)) {
                return device;
            }
        }
        return null;
    }

    /** The phone the tunnel is open to, or null. */
    public static DeviceStandIn connected() {
        return connected;
    }

    /** Closes the tunnel and reads the phones again, with nothing paired or signed in and their files as seeded. */
    static synchronized void reset() {
        closeTunnel();
        devices.clear();
        if (filesRoot != null && filesRoot.exists()) {
            try (java.util.stream.Stream<Path> paths = Files.walk(filesRoot.toPath())) {
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Sets one of the phone's settings (as in stubs/device.properties) while it runs. */
    public void set(String key, String value) {
        values.put(key, value);
    }

    String get(String key) {
        return values.get(key);
    }

    // ---- The tunnel (called by the engine stand-in) ----

    static synchronized void openTunnel(DeviceStandIn device, String tunnelCredential) throws Exception {
        seedFiles();
        if (servers.isEmpty()) {
            startServer(2707, null);
            startServer(2708, DeviceStandIn::openBrokerSocket);
            startServer(2709, DeviceStandIn::openPairingSocket);
        }
        credential = tunnelCredential;
        connected = device;
    }

    static synchronized void closeTunnel() {
        DeviceStandIn device = connected;
        connected = null;
        credential = null;
        if (device != null) {
            for (WebSocket.Connection socket : device.pushSockets) {
                socket.close(1001, "tunnel closed");
            }
            device.pushSockets.clear();
            PairingSocket socket = device.pairing;
            if (socket != null && socket.connection != null) {
                socket.connection.close(1001, "tunnel closed");
            }
        }
    }

    boolean isPaired(String clientGuid) {
        return pairedClients.contains(clientGuid);
    }

    /** The pairing value both sides compute: SHA-256 of "spp:src" in hex (spp may be null). */
    static String pairingValue(String spp, String src) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(((spp == null ? "" : spp) + ":" + src).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int length) {
        StringBuilder hex = new StringBuilder();
        while (hex.length() < length) {
            hex.append(Integer.toHexString(random.nextInt(16)));
        }
        return hex.toString();
    }

    void clientAcceptedPairing(boolean accepted, String clientGuid) {
        PairingSocket socket = pairing;
        if (socket != null) {
            socket.clientAccepted(accepted, clientGuid);
        }
    }

    // ---- Servers ----

    interface SocketFactory {
        WebSocket open(HttpServletRequest request);
    }

    private static void startServer(int port, SocketFactory sockets) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        AbstractHandler http = new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
                base.setHandled(true);
                DeviceStandIn device = connected;
                try {
                    if (device == null || !authorized(request)) {
                        response.sendError(401);
                    } else {
                        device.serve(port, target, request, response);
                    }
                } catch (Exception e) {
                    response.sendError(500, e.toString());
                }
            }
        };
        if (sockets == null) {
            server.setHandler(http);
        } else {
            WebSocketHandler ws = new WebSocketHandler() {
                @Override
                public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
                    return connected == null || !authorized(request) ? null : sockets.open(request);
                }
            };
            ws.setHandler(http);
            server.setHandler(ws);
        }
        server.start();
        servers.add(server);
    }

    private static boolean authorized(HttpServletRequest request) {
        String value = request.getHeader("PP2PAuth");
        if (value == null) {
            value = cookie(request, "PP2PAuth");
        }
        return value != null && value.equals(credential);
    }

    static String cookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        for (Cookie cookie : cookies == null ? new Cookie[0] : cookies) {
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    private void serve(int port, String target, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String method = request.getMethod();
        if (port == 2707 && "/cgi-bin/discovery.cgi".equals(target)) {
            send(response, 200, "text/xml", "<RimTabletResponse><DeviceCharacteristics><FuseInstalled>"
                    + get("fuseInstalled") + "</FuseInstalled><FuseEnabled>" + get("fuseEnabled")
                    + "</FuseEnabled><BlendPolicy>" + get("blendPolicy")
                    + "</BlendPolicy></DeviceCharacteristics></RimTabletResponse>");
        } else if (port == 2708 && "/auth/broker/info".equals(target)) {
            int status = Integer.parseInt(get("status"));
            send(response, status, "application/json", status != 200 ? "" : new JSONObject()
                    .put("locale", get("locale")).put("region", get("region")).put("version", get("version"))
                    .put("isCorpLiable", Boolean.parseBoolean(get("corpLiable")))
                    .put("isAdarp", Boolean.parseBoolean(get("adarp")))
                    .put("enabled", !get("password").isEmpty())
                    .put("maxAttempts", Integer.parseInt(get("maxAttempts")))
                    .put("remoteAttempts", Integer.parseInt(get("maxAttempts")))
                    .put("currentAttempt", failedAttempts + 1)
                    .put("platformVersion", Integer.parseInt(get("platformVersion"))).toString());
        } else if (port == 2708 && "/auth/broker/login".equals(target) && "POST".equals(method)) {
            send(response, 200, "application/json", login(multipart(request)).toString());
        } else if (port == 2708 && target.startsWith("/blendcore")) {
            // The chooser scripts are served before the web session exists.
            String session = cookie(request, "Authi_P");
            if (!target.endsWith(".chooser.js") && (session == null || !sessionCookies.contains(session))) {
                send(response, 401, "text/html", "<html><body>Not signed in to the phone.</body></html>");
            } else {
                serveApp(target, request, response);
            }
        } else {
            send(response, 404, "text/plain", "");
        }
    }

    private synchronized JSONObject login(Map<String, String> form) throws Exception {
        JSONObject reply = new JSONObject();
        boolean corpLiable = Boolean.parseBoolean(get("corpLiable"));
        reply.put("isCorpLiable", corpLiable).put("isAdarp", Boolean.parseBoolean(get("adarp")));
        int max = Integer.parseInt(get("maxAttempts"));
        boolean ok;
        if (form.containsKey("token")) {
            ok = loginTokens.contains(form.get("token"));
            if (!ok) {
                return reply.put("error", 2);
            }
        } else {
            if (failedAttempts >= max) {
                return reply.put("error", 3).put("currentAttempt", failedAttempts + 1).put("remoteAttempts", max);
            }
            ok = get("password").isEmpty() || get("password").equals(form.get("password"));
            if (!ok) {
                failedAttempts++;
                return reply.put("error", failedAttempts >= max ? 3 : 1)
                        .put("currentAttempt", failedAttempts + 1).put("remoteAttempts", max);
            }
        }
        failedAttempts = 0;
        String session = randomHex(32);
        sessionCookies.add(session);
        reply.put("error", 0).put("token", session).put("timeout", 3600);
        if ("true".equals(form.get("remember")) && !corpLiable) {
            String token = randomHex(40);
            loginTokens.add(token);
            reply.put("ltoken", token);
        }
        return reply;
    }

    private void serveApp(String target, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String method = request.getMethod();
        if (target.endsWith("region.chooser.js") || target.endsWith("locale.chooser.js")) {
            String which = target.endsWith("region.chooser.js") ? "region" : "locale";
            received.add("chooser: " + which + " " + request.getHeader("BlendRegion"));
            send(response, 200, "application/javascript", "var " + which + " = \"" + get(which) + "\";");
        } else if ("/blendcore/calendar/broker/event".equals(target)) {
            JSONObject asked = new JSONObject(new String(SignInServer.readAll(request.getInputStream()), StandardCharsets.UTF_8));
            JSONObject event = calendarEvents.get(asked.optString("account_id") + "/" + asked.optString("id"));
            send(response, event == null ? 404 : 200, "application/json", event == null ? "" : new JSONArray().put(event).toString());
        } else if ("/blendcore/notifications/broker/dialogAction".equals(target)
                || "/blendcore/quip/broker/counters".equals(target)) {
            received.add(target + " " + new JSONObject(multipart(request)));
            send(response, 200, "text/plain", "");
        } else if ("/blendcore/messages/broker/attachment".equals(target)) {
            // Attachments are kept as <aid>-<name>; a link's "?download=1" stays on the aid.
            File[] found = new File(filesRoot, "attachments").listFiles((dir, file) -> file.startsWith(request.getParameter("aid").split("\\?")[0] + "-"));
            serveFile(found == null || found.length == 0 ? new File(filesRoot, "none") : found[0], request, response,
                    Integer.parseInt(get("throttle")));
        } else if (target.startsWith("/blendcore/device/")) {
            File file = new File(filesRoot, URLDecoder.decode(target.substring("/blendcore/device/".length()), "UTF-8"));
            if ("PUT".equals(method) && Boolean.parseBoolean(get("readOnly"))) {
                send(response, 403, "text/plain", "");
            } else if ("PUT".equals(method)) {
                boolean existed = file.exists();
                file.getParentFile().mkdirs();
                try (InputStream in = request.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                }
                send(response, existed ? 204 : 201, "text/plain", "");
            } else {
                serveFile(file, request, response, Integer.parseInt(get("throttle")));
            }
        } else {
            send(response, 200, "text/html", "<html><head><title>" + name + "</title>"
                    + "<script src=\"/blendcore/region.chooser.js\"></script>"
                    + "<script src=\"/blendcore/locale.chooser.js\"></script></head><body><h1>" + name
                    + "</h1><p>" + target + "</p></body></html>");
        }
    }

    /** Serves a file, from the Range start when one is asked for; throttle is a pause (ms) per 8 KiB. */
    private void serveFile(File file, HttpServletRequest request, HttpServletResponse response, int throttle)
            throws Exception {
        if (!file.isFile()) {
            send(response, 404, "text/plain", "");
            return;
        }
        long length = file.length();
        long from = 0;
        Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(request.getHeader("Range")));
        if (range.matches()) {
            received.add("range: " + request.getHeader("Range"));
            from = Long.parseLong(range.group(1));
            response.setStatus(206);
            response.setHeader("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        } else {
            response.setStatus(200);
        }
        String name = file.getParentFile().getName().equals("attachments") ? file.getName().split("-", 2)[1] : file.getName();
        response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(name, "UTF-8"));
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Length", Long.toString(length - from));
        String tunnel = credential;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = response.getOutputStream()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                if (throttle > 0) {
                    out.flush();
                    Thread.sleep(throttle);
                }
                if (!tunnel.equals(credential)) {
                    // A closed tunnel cuts the transfer.
                    throw new IOException("tunnel closed");
                }
            }
        }
    }

    private static void send(HttpServletResponse response, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        response.setStatus(status);
        response.setContentType(type);
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
    }

    private static Map<String, String> multipart(HttpServletRequest request) throws IOException {
        String body = new String(SignInServer.readAll(request.getInputStream()), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher part = Pattern.compile("name=\"([^\"]+)\"\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
        while (part.find()) {
            fields.put(part.group(1), part.group(2));
        }
        return fields;
    }

    private static void seedFiles() throws IOException {
        all();
        Path seed = Paths.get("stubs/device-files");
        if (!filesRoot.exists()) {
            try (java.util.stream.Stream<Path> paths = Files.walk(seed)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Path copy = filesRoot.toPath().resolve(seed.relativize(path).toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(copy);
                    } else {
                        Files.copy(path, copy);
                    }
                }
            }
        }
    }

    // ---- Sockets ----

    private static WebSocket openBrokerSocket(HttpServletRequest request) {
        DeviceStandIn device = connected;
        String path = request.getRequestURI();
        if ("/blendcore/push/broker/pushi".equals(path)) {
            return device.new TextSocket("push: ", device.pushSockets);
        } else if ("/blendcore/diag/broker/logi".equals(path)) {
            return device.new TextSocket("diag: ", null);
        }
        return null;
    }

    private static WebSocket openPairingSocket(HttpServletRequest request) {
        DeviceStandIn device = connected;
        if (!"/pairing/pair".equals(request.getRequestURI())) {
            return null;
        }
        device.pairing = device.new PairingSocket();
        return device.pairing;
    }

    /** A socket whose text frames are recorded; the push socket also carries pushed messages. */
    class TextSocket implements WebSocket.OnTextMessage {
        private final String label;
        private final List<WebSocket.Connection> open;
        private WebSocket.Connection connection;

        TextSocket(String label, List<WebSocket.Connection> open) {
            this.label = label;
            this.open = open;
        }

        @Override
        public void onOpen(Connection connection) {
            this.connection = connection;
            if (open != null) {
                open.add(connection);
            }
        }

        @Override
        public void onClose(int code, String message) {
            if (open != null) {
                open.remove(connection);
            }
        }

        @Override
        public void onMessage(String data) {
            received.add(label + data);
        }
    }

    /** The phone's side of pairing, protocol 2. */
    class PairingSocket implements WebSocket.OnTextMessage {
        private Connection connection;
        private final String nonce = randomHex(NONCE_LENGTH);
        private String code;
        private boolean userAccepted;
        private boolean clientAccepted;
        private String clientGuid;

        @Override
        public void onOpen(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void onClose(int code, String message) {
            if (pairing == this) {
                pairing = null;
            }
        }

        @Override
        public void onMessage(String data) {
            received.add("pairing: " + data);
            try {
                JSONObject json = new JSONObject(data);
                if (json.optInt("protocol") != 2) {
                    connection.close(4000 + 110, "unsupported protocol");
                } else if ("request".equals(json.optString("command"))) {
                    send(new JSONObject().put("command", "exchange").put("type", "commitment")
                            .put("data", pairingValue(null, nonce)));
                } else if ("nonce".equals(json.optString("type"))) {
                    code = pairingValue(json.getString("data"), nonce).substring(0, 8);
                    send(new JSONObject().put("command", "exchange").put("type", "nonce").put("data", nonce));
                } else if (json.has("error")) {
                    connection.close(1000, "client error");
                }
            } catch (Exception e) {
                connection.close(4000, e.toString());
            }
        }

        private void send(JSONObject json) throws Exception {
            connection.sendMessage(json.put("protocol", 2).toString());
        }

        synchronized void clientAccepted(boolean accepted, String guid) {
            clientAccepted = accepted;
            clientGuid = guid;
            finishIfBothAccepted();
        }

        synchronized void userAnswered(boolean accepted) throws Exception {
            if (!accepted) {
                send(new JSONObject().put("error", 500));
                connection.close(4500, "rejected");
                return;
            }
            userAccepted = true;
            finishIfBothAccepted();
        }

        private void finishIfBothAccepted() {
            if (userAccepted && clientAccepted && code != null) {
                pairedClients.add(clientGuid);
                connection.close(1000, "paired");
            }
        }
    }

    // ---- The phone's user ----

    /** The code the phone shows while pairing, or null. */
    public String pairingCode() {
        PairingSocket socket = pairing;
        return socket == null ? null : socket.code;
    }

    /** The phone's user accepts (true) or rejects the pairing in progress. */
    public void answerPairing(boolean accept) throws Exception {
        PairingSocket socket = pairing;
        if (socket == null) {
            throw new IllegalStateException("no pairing in progress");
        }
        socket.userAnswered(accept);
    }

    /** Sends a push message (the JSON text of the frame) to the app's open push sockets. */
    public void push(String message) throws IOException {
        for (WebSocket.Connection socket : pushSockets) {
            socket.sendMessage(message);
        }
    }

    /** Puts a calendar event on the phone, for the reminders the app fetches. */
    public void addCalendarEvent(String sid, String id, String subject, String start, String location, String body)
            throws Exception {
        calendarEvents.put(sid + "/" + id, new JSONObject().put("subject", subject).put("start_time", start)
                .put("location", location).put("body", body));
    }

    /** Drops the tunnel from the phone's side. */
    public static void dropTunnel() {
        ShadowPP2P.tunnelDropped();
    }
}
