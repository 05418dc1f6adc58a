// Stand-in for the dispatch server, for tests and the start command: the HTTP API (POST /api/<name>),
// the static web files (GET /web/<file>) and the WebSocket at "/", over TLS on port 8090 of the address stubs/hosts
// gives the app's host name (127.0.0.1), with real in-memory state seeded from stubs/server/seed.json.
// Its certificate (stubs/server/tls/server.p12, self-signed for the app's host names) is trusted through
// stubs/server/tls/trust.p12, the JVM's trust store in surefire's argLine.
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class DispatchServer {
    public static final int PORT = 8090;
    static final String SEED_FILE = "stubs/server/seed.json";
    static final String WEB_DIR = "stubs/server/web";
    static final String KEY_STORE = "stubs/server/tls/server.p12";
    /** The public group id the app hard-codes (CallCarRequest.DEFAULT_DRIVER_GROUP). */
    static final int PUBLIC_GROUP = 57;

    // Error codes as BaseActivity names them.
    static final int DB_ERROR = 1, MOBILE_ALREADY_REGISTERED = 2, WRONG_PASSWORD = 3, LOGIN_ERROR = 4,
            MOBILE_NOT_FOUND = 5, MOBILE_NOT_APPROVED = 7, REQUEST_ID_NOT_FOUND = 9, GROUP_ALREADY_EXIST = 11,
            ALREADY_APPLIED_GROUP = 12, GROUP_NOT_EXIST = 13, ALREADY_JOINED_GROUP = 14, COMPLETE_REQUEST_FAIL = 15,
            REQUEST_ALREADY_CANCELLED = 16, REQUEST_ALREADY_ACCEPTED = 17, LOCK_REQUEST_FAIL = 18,
            LOGIN_BY_OTHER_DEVICE = 19, MAX_GROUP_EXCEED = 22, ADMIN_GROUP_NOT_ALLOW_TO_DELETE = 23;

    /** The endpoints that carry the session token in the body. */
    private static final Set<String> TOKEN_APIS = Set.of("lock", "accept", "picked", "pickedNoAnswer", "cancel",
            "createRideRequest", "getRideStatus", "rideLog", "myGroups", "createGroup", "updateGroup", "deleteGroup",
            "applyGroup", "approveGroupMember", "removeGroupMember", "getBlacklist", "deleteBlacklist", "scorelog",
            "updateProfile", "updatePasswd");

    private static final Logger MOCK_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final Object lock = new Object();

    private final Map<Integer, Model.Driver> drivers = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    /** Tokens ended by a login of their driver on another device (errorCode 19), and each driver's last device_id. */
    private final Set<String> movedTokens = ConcurrentHashMap.newKeySet();
    private final Map<Integer, String> devices = new HashMap<>();
    private final Map<Integer, Model.Group> groups = new LinkedHashMap<>();
    private final Map<Integer, Model.Ride> rides = new LinkedHashMap<>();
    private final List<Model.BlacklistEntry> blacklist = new ArrayList<>();
    private final List<Model.ScoreRow> scoreLog = new ArrayList<>();
    /** Uploaded group images, served under /web/. */
    private final Map<String, byte[]> webFiles = new HashMap<>();
    /** Open sockets and the driver each one sent init for (0 before init). */
    private final Map<WebSocket, Integer> sockets = new ConcurrentHashMap<>();

    private final JsonArray adminContacts = new JsonArray();
    private int groupTransitionInterval;
    private int requestExpirySeconds;
    private int lockSeconds;
    private int maxOwnedGroups;
    private String verifyCaller;
    /** The app version the login reply names (none unless a test sets one with setAppVersion). */
    private String appVersion;
    private int nextDriverId = 1, nextGroupId = 1, nextRideId = 1001, nextScoreId = 1, nextImageNo = 1;

    private DispatchServer() {
    }

    /** Loads the seed and listens on port 8090 of the address the app's host name has in stubs/hosts (127.0.0.1). */
    public static DispatchServer start() throws IOException {
        DispatchServer s = new DispatchServer();
        s.loadSeed(Paths.get(SEED_FILE));
        MOCK_SERVER_LOG.setLevel(Level.WARNING);
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return s.handle(request);
            }
        });
        s.server.useHttps(tlsContext().getSocketFactory(), false);
        s.server.start(InetAddress.getByName("driver-api.example"), PORT);
        return s;
    }

    /** The server's TLS context, with the key and certificate of KEY_STORE. */
    private static SSLContext tlsContext() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(KEY_STORE))) {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void shutdown() throws IOException {
        for (WebSocket ws : sockets.keySet()) {
            ws.close(1001, "server shutdown");
        }
        sockets.clear();
        server.shutdown();
    }

    /** How many sockets are open, for tests of the app closing its own. */
    public int openSockets() {
        return sockets.size();
    }

    /** For tests of late replies: while a test holds this, every API call waits for its answer. */
    public Object replyLock() {
        return lock;
    }

    /** Plays the administrator: approves a registered driver, who also joins the admin group. */
    public void approveDriver(String mobile) {
        synchronized (lock) {
            Model.Driver d = requireDriver(mobile);
            d.approved = true;
            for (Model.Group g : groups.values()) {
                if (g.admin && g.ownerId != d.id) {
                    g.members.put(d.id, 1);
                }
            }
        }
    }

    /** For tests of the app's version gate: the version later login replies name, or null for none. */
    public void setAppVersion(String version) {
        synchronized (lock) {
            appVersion = version;
        }
    }

    /** A session token for a driver, as a login would give, so a test can call the API as that driver. */
    public String tokenFor(String mobile) {
        synchronized (lock) {
            return newToken(requireDriver(mobile));
        }
    }

    /** The ride's status (PENDING, ACCEPTED, PICKED, PICKED_NO_ANSWER, CANCELLED, TIMEOUT), or null. */
    public String rideStatus(int rideId) {
        synchronized (lock) {
            Model.Ride r = rides.get(rideId);
            return r == null ? null : refresh(r).status;
        }
    }

    /** A copy of a ride as createRideRequest stored it (the app's request with the server's fields), or null. */
    public JsonObject rideRequest(int rideId) {
        synchronized (lock) {
            Model.Ride r = rides.get(rideId);
            return r == null ? null : r.request.deepCopy();
        }
    }

    /** A copy of a driver's record: driver_id, mobile, name, car_no, driver_no, car_area, score, approved, images. */
    public JsonObject driver(String mobile) {
        synchronized (lock) {
            Model.Driver d = driverByMobile(mobile);
            return d == null ? null : d.toJson();
        }
    }

    /** Plays the dispatcher raising a pending ride's tip: the ride takes tipsValue and every driver gets changePrice. */
    public void changePrice(int rideId, int tipsValue) {
        synchronized (lock) {
            Model.Ride ride = rides.get(rideId);
            ride.request.addProperty("tipsValue", tipsValue);
            JsonObject push = push("changePrice");
            push.addProperty("ride_id", rideId);
            push.addProperty("tipsValue", tipsValue);
            broadcast(push);
        }
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed(Path file) throws IOException {
        JsonObject seed;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JsonObject settings = seed.getAsJsonObject("settings");
        groupTransitionInterval = settings.get("group_transition_interval").getAsInt();
        requestExpirySeconds = settings.get("request_expiry_seconds").getAsInt();
        lockSeconds = settings.get("lock_seconds").getAsInt();
        maxOwnedGroups = settings.get("max_owned_groups").getAsInt();
        verifyCaller = settings.get("verify_caller").getAsString();

        for (JsonElement e : seed.getAsJsonArray("admin_contact")) {
            String[] parts = e.getAsString().split(":", 2);
            JsonObject contact = new JsonObject();
            contact.addProperty("codeDescription", parts[0]);
            contact.addProperty("value", parts[1]);
            adminContacts.add(contact);
        }
        for (JsonElement e : seed.getAsJsonArray("drivers")) {
            JsonObject o = e.getAsJsonObject();
            Model.Driver d = new Model.Driver();
            d.id = o.get("id").getAsInt();
            d.mobile = o.get("mobile").getAsString();
            d.password = o.get("password").getAsString();
            d.name = o.get("name").getAsString();
            d.carNo = o.get("car_no").getAsString();
            d.driverNo = o.get("driver_no").getAsString();
            d.carArea = o.get("car_area").getAsString();
            d.score = o.get("score").getAsInt();
            d.approved = o.get("approved").getAsBoolean();
            drivers.put(d.id, d);
            nextDriverId = Math.max(nextDriverId, d.id + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("groups")) {
            JsonObject o = e.getAsJsonObject();
            Model.Group g = new Model.Group();
            g.id = o.get("id").getAsInt();
            g.ownerId = o.get("owner_id").getAsInt();
            g.name = o.get("group_name").getAsString();
            g.description = o.get("group_description").getAsString();
            g.imageFile = o.get("group_image_file").getAsString();
            g.fee = o.get("membershipFee").getAsInt();
            g.hideRequest = o.get("hide_request").getAsString();
            g.admin = o.has("admin") && o.get("admin").getAsBoolean();
            for (JsonElement m : o.getAsJsonArray("members")) {
                g.members.put(m.getAsJsonObject().get("driver_id").getAsInt(), m.getAsJsonObject().get("status").getAsInt());
            }
            groups.put(g.id, g);
            nextGroupId = Math.max(nextGroupId, g.id + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("blacklist")) {
            JsonObject o = e.getAsJsonObject();
            Model.BlacklistEntry b = new Model.BlacklistEntry();
            b.ownerId = o.get("owner_id").getAsInt();
            b.mobile = o.get("mobile").getAsString();
            b.name = o.get("name").getAsString();
            b.carNo = o.get("car_no").getAsString();
            b.type = o.get("type").getAsString();
            blacklist.add(b);
        }
        for (JsonElement e : seed.getAsJsonArray("score_log")) {
            JsonObject o = e.getAsJsonObject();
            // Times are given relative to now: a month offset, a day of that month and a time of day.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.DATE, 1);
            c.add(Calendar.MONTH, o.get("month_offset").getAsInt());
            c.set(Calendar.DATE, Math.min(o.get("day").getAsInt(), c.getActualMaximum(Calendar.DATE)));
            String[] hms = o.get("time").getAsString().split(":");
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
            c.set(Calendar.SECOND, Integer.parseInt(hms[2]));
            c.set(Calendar.MILLISECOND, 0);
            addScoreRow(o.get("driver_id").getAsInt(), o.get("refer_id").getAsInt(), o.get("info").getAsString(),
                    o.get("score").getAsInt(), c.getTimeInMillis(), o.get("tx_type").getAsString(), o.get("status").getAsString());
        }
    }

    // ---------------------------------------------------------------- HTTP

    private MockResponse handle(RecordedRequest request) {
        try {
            // Recorded requests are not needed; dropping them keeps memory flat while the app polls.
            while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
                // drained
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String path = request.getPath();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new Socket());
        }
        if ("GET".equals(request.getMethod()) && path.startsWith("/web/")) {
            return webFile(path.substring("/web/".length()));
        }
        if ("POST".equals(request.getMethod()) && path.startsWith("/api/")) {
            JsonObject reply;
            try {
                reply = api(path.substring("/api/".length()), Form.read(request), request);
            } catch (RuntimeException e) {
                reply = error(DB_ERROR);
            }
            if (reply == null) {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(reply.toString());
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse webFile(String name) {
        byte[] bytes;
        synchronized (lock) {
            bytes = webFiles.get(name);
        }
        if (bytes == null) {
            Path dir = Paths.get(WEB_DIR).toAbsolutePath().normalize();
            Path file = dir.resolve(name).normalize();
            if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                return new MockResponse().setResponseCode(404);
            }
            try {
                bytes = Files.readAllBytes(file);
            } catch (IOException e) {
                return new MockResponse().setResponseCode(404);
            }
        }
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(bytes));
    }

    private JsonObject api(String name, Form form, RecordedRequest request) {
        synchronized (lock) {
            switch (name) {
                case "login":
                    return login(form, request.getHeader("Authorization"));
                case "register":
                    return register(form);
                case "registerDetails":
                    return registerDetails(form);
                default:
                    break;
            }
            if (!TOKEN_APIS.contains(name)) {
                return null;
            }
            Integer driverId = tokens.get(form.str("token", ""));
            if (driverId == null) {
                return error(movedTokens.contains(form.str("token", "")) ? LOGIN_BY_OTHER_DEVICE : LOGIN_ERROR);
            }
            Model.Driver d = drivers.get(driverId);
            switch (name) {
                case "lock": return lockRide(d, form);
                case "accept": return accept(d, form);
                case "picked": return picked(d, form, true);
                case "pickedNoAnswer": return picked(d, form, false);
                case "cancel": return cancel(d, form);
                case "createRideRequest": return createRideRequest(d, form);
                case "getRideStatus": return getRideStatus(form);
                case "rideLog": return rideLog(form);
                case "myGroups": return myGroups();
                case "createGroup": return createGroup(d, form);
                case "updateGroup": return updateGroup(d, form);
                case "deleteGroup": return deleteGroup(d, form);
                case "applyGroup": return applyGroup(d, form);
                case "approveGroupMember": return approveGroupMember(d, form);
                case "removeGroupMember": return removeGroupMember(d, form);
                case "getBlacklist": return getBlacklist(d);
                case "deleteBlacklist": return deleteBlacklist(d, form);
                case "scorelog": return scorelog(d);
                case "updateProfile": return updateProfile(d, form);
                case "updatePasswd": return updatePasswd(d, form);
                default: return null;
            }
        }
    }

    // ---------------------------------------------------------------- account

    private JsonObject login(Form form, String authorization) {
        String mobile = "";
        String password = "";
        if (authorization != null && authorization.startsWith("Basic ")) {
            String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            mobile = colon < 0 ? decoded : decoded.substring(0, colon);
            password = colon < 0 ? "" : decoded.substring(colon + 1);
        }
        Model.Driver d = driverByMobile(mobile);
        if (d == null) {
            return error(MOBILE_NOT_FOUND);
        }
        if (!d.password.equals(password)) {
            return error(WRONG_PASSWORD);
        }
        if (!d.approved) {
            return error(MOBILE_NOT_APPROVED);
        }
        String device = form.str("device_id", "");
        String lastDevice = devices.put(d.id, device);
        if (lastDevice != null && !lastDevice.equals(device)) {
            tokens.entrySet().removeIf(t -> t.getValue() == d.id && movedTokens.add(t.getKey()));
        }
        JsonObject reply = ok();
        reply.addProperty("token", newToken(d));
        reply.addProperty("driver_id", d.id);
        reply.addProperty("name", d.name);
        reply.addProperty("car_no", d.carNo);
        reply.addProperty("driver_no", d.driverNo);
        reply.addProperty("car_area", d.carArea);
        reply.addProperty("score", d.score);
        reply.addProperty("group_transition_interval", groupTransitionInterval);
        JsonObject contact = new JsonObject();
        contact.add("codeValues", adminContacts.deepCopy());
        reply.add("admin_contact", contact);
        if (appVersion != null) {
            reply.addProperty("version", appVersion);
        }
        return reply;
    }

    private JsonObject register(Form form) {
        String mobile = form.str("mobile", "");
        if (driverByMobile(mobile) != null) {
            return error(MOBILE_ALREADY_REGISTERED);
        }
        Model.Driver d = new Model.Driver();
        d.id = nextDriverId++;
        d.mobile = mobile;
        d.password = form.str("password", "");
        d.name = form.str("driver_name", "");
        drivers.put(d.id, d);
        JsonObject reply = ok();
        reply.addProperty("caller", verifyCaller);
        return reply;
    }

    private JsonObject registerDetails(Form form) {
        Model.Driver d = driverByMobile(form.str("mobile", ""));
        if (d == null) {
            return error(MOBILE_NOT_FOUND);
        }
        d.carNo = form.str("carNo", d.carNo);
        d.driverNo = form.str("taxiCardName", d.driverNo);
        d.carArea = form.str("car_area", d.carArea);
        d.images.putAll(form.files);
        return ok();
    }

    private JsonObject updateProfile(Model.Driver d, Form form) {
        d.name = form.str("name", d.name);
        d.carNo = form.str("carNo", d.carNo);
        d.driverNo = form.str("taxiNo", d.driverNo);
        d.carArea = form.str("car_area", d.carArea);
        d.images.putAll(form.files);
        return ok();
    }

    private JsonObject updatePasswd(Model.Driver d, Form form) {
        if (!d.password.equals(form.str("oldPassword", ""))) {
            return error(WRONG_PASSWORD);
        }
        d.password = form.str("newPassword", d.password);
        return ok();
    }

    private JsonObject scorelog(Model.Driver d) {
        JsonArray rows = new JsonArray();
        for (Model.ScoreRow row : scoreLog) {
            if (row.driverId == d.id) {
                rows.add(row.toJson());
            }
        }
        JsonObject reply = ok();
        reply.addProperty("score", d.score);
        reply.add("score_log", rows);
        return reply;
    }

    private JsonObject getBlacklist(Model.Driver d) {
        JsonArray list = new JsonArray();
        for (Model.BlacklistEntry b : blacklist) {
            if (b.ownerId == d.id) {
                JsonObject o = b.toJson();
                o.remove("owner_id");
                list.add(o);
            }
        }
        JsonObject reply = ok();
        reply.add("blacklist", list);
        return reply;
    }

    private JsonObject deleteBlacklist(Model.Driver d, Form form) {
        String mobile = form.str("mobile", "");
        String type = form.str("type");
        boolean removed = blacklist.removeIf(b -> b.ownerId == d.id && b.mobile.equals(mobile)
                && (type == null || b.type.equals(type)));
        return removed ? ok() : error(DB_ERROR);
    }

    // ---------------------------------------------------------------- rides

    private JsonObject createRideRequest(Model.Driver d, Form form) {
        long now = System.currentTimeMillis();
        Model.Ride ride = new Model.Ride();
        ride.id = nextRideId++;
        ride.creatorId = d.id;
        ride.expiresAt = now + requestExpirySeconds * 1000L;
        ride.bonusScore = Math.max(0, form.integer("driverBonusScore", 0));

        // The app's own request object travels on, with the server's fields set over it.
        JsonObject r = form.json.deepCopy();
        r.remove("token");
        r.remove("action");
        r.addProperty("id", ride.id);
        r.addProperty("ride_id", ride.id);
        r.addProperty("status", "PENDING");
        r.addProperty("request_time", Model.plain(now));
        r.addProperty("expiry_time", Model.plain(ride.expiresAt));
        r.addProperty("request_driver_id", d.id);
        r.addProperty("request_driver_mobile", d.mobile);
        r.addProperty("requestDriverName", d.name);
        r.addProperty("request_driver_car_area", d.carArea);
        for (String key : new String[]{"user_mobile", "pickup_address", "drop_address"}) {
            if (!form.has(key)) {
                r.addProperty(key, "");
            }
        }
        if (!form.has("carArea")) {
            r.addProperty("carArea", d.carArea);
        }
        r.addProperty("tunnel", form.integer("tunnel", 0));

        // fDriverGroup [] means public; otherwise one window per named group, then the public
        // window after group_transition_interval unless skip_public is "Y".
        List<Model.Group> targets = new ArrayList<>();
        boolean publicAsked = false;
        for (JsonElement e : form.array("fDriverGroup")) {
            Model.Group g = groups.get(e.getAsInt());
            if (e.getAsInt() == PUBLIC_GROUP) {
                publicAsked = true;
            } else if (g != null) {
                targets.add(g);
            }
        }
        JsonArray windows = new JsonArray();
        for (Model.Group g : targets) {
            windows.add(window(g.id, g.name, 0, g.description, g.hideRequest, now, ride.expiresAt));
        }
        if (targets.isEmpty() || publicAsked || !"Y".equals(form.str("skip_public"))) {
            Model.Group pub = groups.get(PUBLIC_GROUP);
            long available = targets.isEmpty() ? now : now + groupTransitionInterval * 1000L;
            windows.add(window(PUBLIC_GROUP, pub == null ? "" : pub.name, ride.bonusScore,
                    pub == null ? "" : pub.description, "N", available, ride.expiresAt));
        }
        r.add("driver_groups", windows);
        r.addProperty("call_type", targets.isEmpty() ? "P" : "G");
        if (!targets.isEmpty()) {
            Model.Group first = targets.get(0);
            r.addProperty("driver_group", first.id);
            if (!form.has("driver_group_name")) {
                r.addProperty("driver_group_name", first.name);
            }
            JsonArray members = new JsonArray();
            members.add(member(first.ownerId, 1));
            for (Map.Entry<Integer, Integer> m : first.members.entrySet()) {
                members.add(member(m.getKey(), m.getValue()));
            }
            r.add("driver_group_members", members);
        }
        JsonArray blocked = new JsonArray();
        for (Model.BlacklistEntry b : blacklist) {
            if (b.ownerId == d.id) {
                blocked.add(b.toJson());
            }
        }
        r.add("black_list", blocked);
        ride.request = r;
        rides.put(ride.id, ride);
        log(ride, d, info("create"));

        JsonObject push = push("add");
        push.add("request", r.deepCopy());
        broadcast(push);

        JsonObject reply = ok();
        reply.addProperty("ride_id", ride.id);
        return reply;
    }

    private static JsonObject window(int id, String name, int score, String description, String hide, long from, long to) {
        JsonObject w = new JsonObject();
        w.addProperty("id", id);
        w.addProperty("name", name);
        w.addProperty("ride_score", score);
        w.addProperty("group_description", description);
        w.addProperty("available_time", Model.plain(from));
        w.addProperty("expiry_time", Model.plain(to));
        w.addProperty("hide_request", hide);
        return w;
    }

    private static JsonObject member(int driverId, int status) {
        JsonObject m = new JsonObject();
        m.addProperty("driver_id", driverId);
        m.addProperty("status", status);
        return m;
    }

    private JsonObject lockRide(Model.Driver d, Form form) {
        Model.Ride ride = rides.get(form.integer("ride_id", -1));
        if (ride == null) {
            return error(REQUEST_ID_NOT_FOUND);
        }
        long now = System.currentTimeMillis();
        if (!"PENDING".equals(refresh(ride).status)
                || (ride.lockDriverId != 0 && ride.lockDriverId != d.id && now < ride.lockUntil)) {
            return error(LOCK_REQUEST_FAIL);
        }
        ride.lockDriverId = d.id;
        ride.lockUntil = now + lockSeconds * 1000L;
        JsonObject info = info("lock");
        info.addProperty("car_no", d.carNo);
        log(ride, d, info);
        return ok();
    }

    private JsonObject accept(Model.Driver d, Form form) {
        Model.Ride ride = rides.get(form.integer("ride_id", -1));
        if (ride == null) {
            return error(REQUEST_ID_NOT_FOUND);
        }
        switch (refresh(ride).status) {
            case "PENDING":
                break;
            case "CANCELLED":
                return error(REQUEST_ALREADY_CANCELLED);
            case "TIMEOUT":
                return error(REQUEST_ID_NOT_FOUND);
            default:
                return error(REQUEST_ALREADY_ACCEPTED);
        }
        if (ride.lockDriverId != 0 && ride.lockDriverId != d.id && System.currentTimeMillis() < ride.lockUntil) {
            return error(LOCK_REQUEST_FAIL);
        }
        ride.status = "ACCEPTED";
        ride.acceptorId = d.id;
        ride.acceptAddress = form.str("accept_address", "");
        ride.acceptGroupId = form.integer("picked_group_id", -1);
        // Only the public window carries a score the acceptor earns (the creator's bonus).
        boolean isPublic = ride.acceptGroupId == -1 || ride.acceptGroupId == PUBLIC_GROUP;
        ride.score = isPublic ? ride.bonusScore : 0;
        JsonObject info = info("accept");
        info.addProperty("car_no", d.carNo);
        info.addProperty("accept_location", form.str("accept_location", "null,null"));
        info.addProperty("accept_address", ride.acceptAddress);
        info.addProperty("arrival_interval", form.integer("arrival_interval", 0));
        log(ride, d, info);

        JsonObject push = push("remove");
        push.addProperty("ride_id", ride.id);
        broadcast(push);
        return ok();
    }

    private JsonObject picked(Model.Driver d, Form form, boolean answered) {
        Model.Ride ride = rides.get(form.integer("ride_id", -1));
        if (ride == null) {
            return error(REQUEST_ID_NOT_FOUND);
        }
        JsonObject reply;
        if ("CANCELLED".equals(ride.status)) {
            reply = error(REQUEST_ALREADY_CANCELLED);
        } else if (ride.acceptorId != d.id || !"ACCEPTED".equals(ride.status)) {
            reply = error(COMPLETE_REQUEST_FAIL);
        } else {
            JsonObject info = info(answered ? "picked" : "picked_no_answer");
            info.addProperty("car_no", d.carNo);
            info.addProperty("accept_location", form.str("accept_location", "null,null"));
            if (answered) {
                ride.status = "PICKED";
                ride.pickedGroupName = form.str("picked_group_name", "");
                info.addProperty("picked_group_name", ride.pickedGroupName);
                info.addProperty("score", ride.score);
                if (ride.score > 0) {
                    long now = System.currentTimeMillis();
                    Model.Driver creator = drivers.get(ride.creatorId);
                    d.score += ride.score;
                    creator.score -= ride.score;
                    addScoreRow(d.id, ride.id, "接單 " + ride.id, ride.score, now, "PICKED", "DONE");
                    addScoreRow(creator.id, ride.id, "出單 " + ride.id, -ride.score, now, "BONUS", "DONE");
                }
            } else {
                ride.status = "PICKED_NO_ANSWER";
            }
            log(ride, d, info);
            reply = ok();
        }
        reply.addProperty("score", d.score);
        return reply;
    }

    private JsonObject cancel(Model.Driver d, Form form) {
        Model.Ride ride = rides.get(form.integer("ride_id", -1));
        if (ride == null || ride.creatorId != d.id) {
            return error(REQUEST_ID_NOT_FOUND);
        }
        switch (refresh(ride).status) {
            case "PENDING":
                break;
            case "CANCELLED":
                return error(REQUEST_ALREADY_CANCELLED);
            case "TIMEOUT":
                return error(REQUEST_ID_NOT_FOUND);
            default:
                return error(REQUEST_ALREADY_ACCEPTED);
        }
        ride.status = "CANCELLED";
        log(ride, d, info("cancel"));
        JsonObject push = push("cancel");
        push.addProperty("ride_id", ride.id);
        broadcast(push);
        return ok();
    }

    private JsonObject getRideStatus(Form form) {
        JsonArray list = new JsonArray();
        for (JsonElement e : form.array("ride_ids")) {
            Model.Ride ride = rides.get(e.getAsInt());
            if (ride == null) {
                continue;
            }
            refresh(ride);
            Model.Driver acceptor = drivers.get(ride.acceptorId);
            JsonObject o = new JsonObject();
            o.addProperty("ride_id", ride.id);
            o.addProperty("status", ride.status);
            o.addProperty("driver_mobile", acceptor == null ? "" : acceptor.mobile);
            o.addProperty("car_no", acceptor == null ? "" : acceptor.carNo);
            o.addProperty("driver_name", acceptor == null ? "" : acceptor.name);
            o.addProperty("accept_address", ride.acceptAddress);
            o.addProperty("picked_group_name", ride.pickedGroupName);
            o.addProperty("score", ride.score);
            list.add(o);
        }
        JsonObject reply = ok();
        reply.add("rides", list);
        return reply;
    }

    private JsonObject rideLog(Form form) {
        Model.Ride ride = rides.get(form.integer("ride_id", -1));
        if (ride == null) {
            return error(REQUEST_ID_NOT_FOUND);
        }
        JsonArray list = new JsonArray();
        for (Model.LogEntry entry : ride.log) {
            Model.Driver who = drivers.get(entry.driverId);
            JsonObject o = new JsonObject();
            o.addProperty("info", entry.info.toString());
            o.addProperty("log_time", Model.iso(entry.time));
            o.addProperty("driver_name", who == null ? "" : who.name);
            o.addProperty("driver_id", entry.driverId);
            list.add(o);
        }
        JsonObject reply = ok();
        reply.add("log", list);
        return reply;
    }

    /** A PENDING ride past its expiry becomes TIMEOUT. */
    private Model.Ride refresh(Model.Ride ride) {
        if ("PENDING".equals(ride.status) && System.currentTimeMillis() >= ride.expiresAt) {
            ride.status = "TIMEOUT";
        }
        return ride;
    }

    private void log(Model.Ride ride, Model.Driver d, JsonObject info) {
        ride.log.add(new Model.LogEntry(System.currentTimeMillis(), d.id, info));
    }

    private static JsonObject info(String action) {
        JsonObject info = new JsonObject();
        info.addProperty("action", action);
        return info;
    }

    // ---------------------------------------------------------------- groups

    private JsonObject myGroups() {
        JsonArray list = new JsonArray();
        for (Model.Group g : groups.values()) {
            list.add(g.toJson(drivers));
        }
        JsonObject reply = ok();
        reply.add("groups", list);
        return reply;
    }

    private JsonObject createGroup(Model.Driver d, Form form) {
        String name = form.str("group_name", "").trim();
        if (groupByName(name) != null) {
            return error(GROUP_ALREADY_EXIST);
        }
        long owned = groups.values().stream().filter(g -> g.ownerId == d.id).count();
        if (owned >= maxOwnedGroups) {
            return error(MAX_GROUP_EXCEED);
        }
        Model.Group g = new Model.Group();
        g.id = nextGroupId++;
        g.ownerId = d.id;
        g.name = name;
        fillGroup(g, form);
        groups.put(g.id, g);
        JsonObject reply = ok();
        reply.addProperty("group_id", g.id);
        return reply;
    }

    private JsonObject updateGroup(Model.Driver d, Form form) {
        Model.Group g = groups.get(form.integer("group_id", -1));
        if (g == null) {
            return error(GROUP_NOT_EXIST);
        }
        if (g.ownerId != d.id) {
            return error(DB_ERROR);
        }
        String name = form.str("group_name", g.name).trim();
        Model.Group same = groupByName(name);
        if (same != null && same != g) {
            return error(GROUP_ALREADY_EXIST);
        }
        g.name = name;
        fillGroup(g, form);
        return ok();
    }

    private void fillGroup(Model.Group g, Form form) {
        g.description = form.str("group_description", g.description);
        g.fee = form.integer("membership_fee", g.fee);
        byte[] image = form.files.get("group_image_file");
        if (image != null) {
            // A new name per upload, so an image cache does not keep the old picture.
            g.imageFile = "group_image/" + g.id + "_" + (nextImageNo++) + ".png";
            webFiles.put(g.imageFile, image);
        }
    }

    private JsonObject deleteGroup(Model.Driver d, Form form) {
        Model.Group g = groups.get(form.integer("group_id", -1));
        if (g == null) {
            return error(GROUP_NOT_EXIST);
        }
        if (g.admin) {
            return error(ADMIN_GROUP_NOT_ALLOW_TO_DELETE);
        }
        if (g.ownerId != d.id) {
            return error(DB_ERROR);
        }
        groups.remove(g.id);
        return ok();
    }

    private JsonObject applyGroup(Model.Driver d, Form form) {
        Model.Group g = groups.get(form.integer("group_id", -1));
        if (g == null) {
            return error(GROUP_NOT_EXIST);
        }
        if (g.isMember(d.id)) {
            return error(ALREADY_JOINED_GROUP);
        }
        if (Integer.valueOf(2).equals(g.members.get(d.id))) {
            return error(ALREADY_APPLIED_GROUP);
        }
        g.members.put(d.id, 2);
        return ok();
    }

    private JsonObject approveGroupMember(Model.Driver d, Form form) {
        Model.Group g = groups.get(form.integer("group_id", -1));
        if (g == null) {
            return error(GROUP_NOT_EXIST);
        }
        int driverId = form.integer("driver_id", -1);
        if (g.ownerId != d.id || !g.members.containsKey(driverId)) {
            return error(DB_ERROR);
        }
        g.members.put(driverId, 1);
        return ok();
    }

    private JsonObject removeGroupMember(Model.Driver d, Form form) {
        Model.Group g = groups.get(form.integer("group_id", -1));
        if (g == null) {
            return error(GROUP_NOT_EXIST);
        }
        int driverId = form.integer("driver_id", -1);
        if ((g.ownerId != d.id && driverId != d.id) || g.members.remove(driverId) == null) {
            return error(DB_ERROR);
        }
        return ok();
    }

    // ---------------------------------------------------------------- WebSocket

    private final class Socket extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.put(webSocket, 0);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject message;
            try {
                message = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                return;
            }
            if (!message.has("action") || !"init".equals(message.get("action").getAsString())) {
                return; // "ping" and anything else need no answer
            }
            synchronized (lock) {
                String token = message.has("token") ? message.get("token").getAsString() : "";
                Integer driverId = tokens.get(token);
                JsonObject reply = push("init");
                if (driverId == null) {
                    reply.addProperty("success", false);
                    reply.addProperty("errorCode", LOGIN_ERROR);
                    webSocket.send(reply.toString());
                    return;
                }
                sockets.put(webSocket, driverId);
                Model.Driver d = drivers.get(driverId);
                JsonArray mine = new JsonArray();
                for (Model.Group g : groups.values()) {
                    if (g.isMember(driverId)) {
                        mine.add(g.toInitJson(drivers));
                    }
                }
                JsonArray open = new JsonArray();
                for (Model.Ride ride : rides.values()) {
                    if ("PENDING".equals(refresh(ride).status)) {
                        open.add(ride.request.deepCopy());
                    }
                }
                reply.addProperty("success", true);
                reply.add("my_driver_group", mine);
                reply.add("requests", open);
                reply.addProperty("score", d.score);
                webSocket.send(reply.toString());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sockets.remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sockets.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(webSocket);
        }
    }

    /** Sends to every socket that has sent init. */
    private void broadcast(JsonObject message) {
        String text = message.toString();
        for (Iterator<Map.Entry<WebSocket, Integer>> it = sockets.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<WebSocket, Integer> e = it.next();
            if (e.getValue() != 0 && !e.getKey().send(text)) {
                it.remove();
            }
        }
    }

    private static JsonObject push(String action) {
        JsonObject o = new JsonObject();
        o.addProperty("action", action);
        o.addProperty("currentTime", Model.plain(System.currentTimeMillis()));
        return o;
    }

    // ---------------------------------------------------------------- small helpers

    private String newToken(Model.Driver d) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, d.id);
        return token;
    }

    private Model.Driver driverByMobile(String mobile) {
        for (Model.Driver d : drivers.values()) {
            if (d.mobile.equals(mobile)) {
                return d;
            }
        }
        return null;
    }

    private Model.Driver requireDriver(String mobile) {
        Model.Driver d = driverByMobile(mobile);
        if (d == null) {
            throw new IllegalArgumentException("no driver with mobile " + mobile);
        }
        return d;
    }

    private Model.Group groupByName(String name) {
        for (Model.Group g : groups.values()) {
            if (g.name.equals(name)) {
                return g;
            }
        }
        return null;
    }

    private void addScoreRow(int driverId, int referId, String info, int score, long time, String txType, String status) {
        Model.ScoreRow row = new Model.ScoreRow();
        row.id = nextScoreId++;
        row.driverId = driverId;
        row.referId = referId;
        row.info = info;
        row.score = score;
        row.time = time;
        row.txType = txType;
        row.status = status;
        scoreLog.add(row);
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject error(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("errorCode", code);
        return o;
    }
}
