/*
 * A stand-in for the game's backend server, written for this build (the real server is not part of
 * it). A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver, free port) that answers the REST
 * endpoints the SDK calls (com.lanravo.api.LanravoApi, UserApi, OAuthApi, ProgressionApi, plus
 * /status/available, /v1/events/ingest and the behaviour recorder's /v1/record) from what it was sent:
 * the users it created, the grants it issued, matches, scores, heartbeats, push tokens, check-ins and
 * events. It starts like a fresh server:
 * only its settings, tournaments, replay and support settings are seeded data it holds (tests may change
 * them through the accessors). Bodies are snake_case JSON; errors are a JSON array of {name, message, param}.
 * It checks no signature or fingerprint header (it cannot know the game's secrets); it only records them.
 *
 * Use: StandInServer server = new StandInServer().start(); server.url() is the value for the manifest
 * meta-data lanravo_server_url; server.requests() and the other accessors show what it received; stop().
 * start(SSLContext) serves https instead, for clients that only speak https.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** Lifetime of an access token, in seconds (sent as expires_in). */
    public static final long ACCESS_TOKEN_SECONDS = 3600;

    /** One request as received. Headers are kept with lower-case names. */
    public static final class RecordedRequest {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final String body;
        public final long receivedAt;
        volatile int status;

        RecordedRequest(String method, String path, String query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = Collections.unmodifiableMap(headers);
            this.body = body;
            this.receivedAt = System.currentTimeMillis();
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public int status() {
            return status;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " -> " + status;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final SecureRandom mRandom = new SecureRandom();
    private final List<RecordedRequest> mRequests = new ArrayList<>();

    // seeded data a fresh server holds
    private final Map<String, String> mSettings = new LinkedHashMap<>();
    private final Map<String, JsonObject> mTournaments = new LinkedHashMap<>();
    private final Map<String, JsonObject> mPromos = new LinkedHashMap<>();
    private final List<JsonObject> mSeasons = new ArrayList<>();
    private JsonObject mOtaConfig = new JsonObject();
    private JsonObject mReplaySettings = new JsonObject();
    private JsonObject mSupportInfo = new JsonObject();
    private JsonArray mAdUnits = new JsonArray();
    private final Map<String, byte[]> mFiles = new LinkedHashMap<>();
    private final Map<String, String> mFileTypes = new LinkedHashMap<>();

    // what it was sent
    private final Map<String, JsonObject> mUsers = new LinkedHashMap<>();       // id -> private record
    private final Map<String, JsonObject> mAccessTokens = new LinkedHashMap<>(); // token -> grant record
    private final Map<String, String> mRefreshTokens = new LinkedHashMap<>();    // token -> user id
    private final Map<String, String> mFederated = new LinkedHashMap<>();        // auth_type:assertion -> user id
    private final Map<String, JsonObject> mMatches = new LinkedHashMap<>();
    private final Map<String, String> mJoinTransactions = new LinkedHashMap<>(); // user:transactionId -> match id
    private final List<JsonObject> mScores = new ArrayList<>();
    private final List<JsonObject> mHeartbeats = new ArrayList<>();
    private final Map<String, JsonObject> mPushTokens = new LinkedHashMap<>();  // token id -> {id, token, user_id}
    private final List<JsonObject> mCheckins = new ArrayList<>();
    private final List<JsonElement> mEvents = new ArrayList<>();
    private final Map<String, JsonArray> mSupportTickets = new LinkedHashMap<>(); // user id -> tickets
    private final Map<String, JsonObject> mProgression = new LinkedHashMap<>();  // user:namespace -> payload
    private final List<JsonObject> mMessagesSent = new ArrayList<>();           // verification mails, password resets
    private long mNextId = 1000;

    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mUrl;

    public StandInServer() {
        seed();
    }

    private void seed() {
        mSettings.put("cash.enabled", "false");
        mSettings.put("heartbeat.status", "CASH");
        mSettings.put("heartbeat.seconds", "5");
        mSettings.put("vs.endseconds", "3");
        mSettings.put("vs.tickertime", "30");

        mTournaments.put("1", tournament("1", "Practice", 1));
        mTournaments.put("2", tournament("2", "Head to Head", 2));

        mReplaySettings.addProperty("beta_enabled", false);
        mReplaySettings.addProperty("bit_rate", 2000000);
        mReplaySettings.addProperty("frame_rate", 30);
        mReplaySettings.addProperty("key_frame_interval", 2);
        mReplaySettings.addProperty("scale", "1.0");

        mSupportInfo.add("help_categories_url", JsonNull.INSTANCE);
        mSupportInfo.add("ticket_subjects", strings("Account", "Gameplay", "Other"));
        mSupportInfo.add("gdpr_ticket_subjects", strings("Delete my data", "Export my data"));
    }

    private static JsonObject tournament(String id, String name, int maxPlayers) {
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("name", name);
        t.addProperty("z_fee", 0);
        t.addProperty("cash_fee", 0);
        t.addProperty("is_cash", false);
        t.addProperty("is_synchronous", false);
        t.addProperty("max_players", maxPlayers);
        t.add("prizes", new JsonArray());
        t.add("custom_prizes", new JsonArray());
        return t;
    }

    // ------------------------------------------------------------------ lifecycle

    public synchronized StandInServer start() throws IOException {
        return start(null);
    }

    /**
     * Serves https with this context (e.g. a self-signed loopback certificate the test trusts), for clients
     * that only speak https; null serves plain http. url() then starts with https://.
     */
    public synchronized StandInServer start(SSLContext tls) throws IOException {
        if (mServer != null) {
            return this;
        }
        if (tls == null) {
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } else {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            mServer = https;
        }
        mExecutor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
        mUrl = (tls == null ? "http" : "https") + "://127.0.0.1:" + mServer.getAddress().getPort();
        return this;
    }

    /** http://127.0.0.1:PORT (https:// when started with a TLS context), without a trailing slash. */
    public synchronized String url() {
        return mUrl;
    }

    public synchronized int port() {
        return mServer == null ? -1 : mServer.getAddress().getPort();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    // ------------------------------------------------------------------ accessors

    public synchronized List<RecordedRequest> requests() {
        return new ArrayList<>(mRequests);
    }

    /** Requests with this method (null: any) whose path starts with pathPrefix. */
    public synchronized List<RecordedRequest> requests(String method, String pathPrefix) {
        List<RecordedRequest> result = new ArrayList<>();
        for (RecordedRequest r : mRequests) {
            if ((method == null || method.equalsIgnoreCase(r.method)) && r.path.startsWith(pathPrefix)) {
                result.add(r);
            }
        }
        return result;
    }

    /** The users it created, as their public JSON. */
    public synchronized List<JsonObject> users() {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject u : mUsers.values()) {
            result.add(publicUser(u, true));
        }
        return result;
    }

    /**
     * The live record of a user it created (null if none), for a test to give the user what the backend
     * would hold: "trophies" and "shoutouts" arrays (served on GET /v1/users/{id}/trophies, /shoutouts),
     * "z_balance", "shoutout".
     */
    public synchronized JsonObject userRecord(String id) {
        return mUsers.get(id);
    }

    /** The access tokens it issued: {access_token, refresh_token, user_id, issued_at, expires_in}. */
    public synchronized List<JsonObject> grants() {
        return copies(mAccessTokens.values());
    }

    public synchronized List<JsonObject> matches() {
        return copies(mMatches.values());
    }

    /** Every score/abort report: {user_id, match_id, player_id, transaction_id, app_token, score, state, ...}. */
    public synchronized List<JsonObject> scores() {
        return copies(mScores);
    }

    public synchronized List<JsonObject> heartbeats() {
        return copies(mHeartbeats);
    }

    public synchronized List<JsonObject> pushTokens() {
        return copies(mPushTokens.values());
    }

    public synchronized List<JsonObject> checkins() {
        return copies(mCheckins);
    }

    /** Bodies posted to /v1/events/ingest. */
    public synchronized List<JsonElement> events() {
        List<JsonElement> result = new ArrayList<>();
        for (JsonElement e : mEvents) {
            result.add(e.deepCopy());
        }
        return result;
    }

    /** Verification mails and password resets it was asked to send. */
    public synchronized List<JsonObject> messagesSent() {
        return copies(mMessagesSent);
    }

    /** The settings it serves on GET /v1/settings (live map, seeded). */
    public synchronized Map<String, String> settings() {
        return mSettings;
    }

    /** The tournaments it holds by id (live map, seeded). */
    public synchronized Map<String, JsonObject> tournaments() {
        return mTournaments;
    }

    /** Promo codes it holds by code (live map, empty at start). */
    public synchronized Map<String, JsonObject> promos() {
        return mPromos;
    }

    /** Progression seasons it holds (live list, empty at start). */
    public synchronized List<JsonObject> seasons() {
        return mSeasons;
    }

    /** What it serves on GET /v1/support (live object, seeded): ticket_subjects, gdpr_ticket_subjects, help_categories_url. */
    public synchronized JsonObject supportInfo() {
        return mSupportInfo;
    }

    /**
     * A user's support tickets (live list: {id, subject, message, created_at, comments}), for a test to
     * give them what support answered: a comment {id, message, from, created_at, author_id} by another
     * author counts as unread until the user reads its thread.
     */
    public synchronized JsonArray supportTickets(String userId) {
        return tickets(userId);
    }

    public synchronized void setOtaConfig(JsonObject otaConfig) {
        mOtaConfig = otaConfig;
    }

    public synchronized void setAdUnits(JsonArray adUnits) {
        mAdUnits = adUnits;
    }

    public synchronized void setReplaySettings(JsonObject replaySettings) {
        mReplaySettings = replaySettings;
    }

    /** Serves data on GET path (e.g. OTA files); avatars uploaded by users land here too. */
    public synchronized void publishFile(String path, byte[] data, String contentType) {
        mFiles.put(path, data);
        mFileTypes.put(path, contentType);
    }

    private static List<JsonObject> copies(Iterable<JsonObject> objects) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject o : objects) {
            result.add(o.deepCopy());
        }
        return result;
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private static final class Call {
        final RecordedRequest request;
        final byte[] raw;
        final String[] segments;

        Call(RecordedRequest request, byte[] raw) {
            this.request = request;
            this.raw = raw;
            String p = request.path.endsWith("/") && request.path.length() > 1
                    ? request.path.substring(0, request.path.length() - 1) : request.path;
            this.segments = p.substring(1).split("/");
        }

        /** Path parameters when the path matches pattern ("*" matches one segment), else null. */
        String[] match(String method, String pattern) {
            if (!request.method.equalsIgnoreCase(method)) {
                return null;
            }
            String[] parts = pattern.substring(1).split("/");
            if (parts.length != segments.length) {
                return null;
            }
            List<String> params = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) {
                    params.add(decode(segments[i]));
                } else if (!parts[i].equals(segments[i])) {
                    return null;
                }
            }
            return params.toArray(new String[0]);
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(request.body);
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        Map<String, String> form() {
            return parseQuery(request.body);
        }

        Map<String, String> query() {
            return parseQuery(request.query);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        RecordedRequest request = null;
        try {
            byte[] raw = readAll(exchange.getRequestBody());
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.ROOT), String.join(",", h.getValue()));
            }
            request = new RecordedRequest(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getRawQuery(), headers, new String(raw, StandardCharsets.UTF_8));
            synchronized (this) {
                mRequests.add(request);
                reply = route(new Call(request, raw));
            }
        } catch (RuntimeException e) {
            reply = error(500, "INTERNAL_ERROR", String.valueOf(e), null);
        }
        if (request != null) {
            request.status = reply.status;
        }
        boolean noBody = reply.body == null || "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply route(Call c) {
        String[] p;
        // files and status
        if ((c.request.method.equals("GET") || c.request.method.equals("HEAD")) && mFiles.containsKey(c.request.path)) {
            return new Reply(200, mFiles.get(c.request.path), mFileTypes.get(c.request.path));
        }
        if ((p = c.match("GET", "/status/available")) != null || (p = c.match("HEAD", "/status/available")) != null) {
            return ok(new JsonObject());
        }
        if ((p = c.match("POST", "/v1/events/ingest")) != null) {
            return ingest(c);
        }
        // behaviour-recording segments (the Milalor recorder posts each finished segment here; meta-data milalor_upload_url)
        if ((p = c.match("POST", "/v1/record")) != null) {
            return ok(new JsonObject());
        }

        // OAuth adapter (Basic auth with the game id)
        if ((p = c.match("POST", "/oauth/token")) != null) {
            return token(c);
        }
        if ((p = c.match("POST", "/oauth/email")) != null) {
            return emailToken(c);
        }
        if ((p = c.match("POST", "/oauth/phone")) != null) {
            return basicGameId(c) == null ? unauthorized() : invalidGrant();
        }
        if ((p = c.match("POST", "/v1/users/password/reset_tokens")) != null) {
            return resetPassword(c);
        }
        if ((p = c.match("POST", "/v1/users")) != null) {
            return createUser(c);
        }

        // game data: Basic (no user yet) or Bearer
        boolean basic = basicGameId(c) != null;
        String me = bearerUser(c);
        if (!basic && me == null) {
            return unauthorized();
        }
        if ((p = c.match("GET", "/v1/settings")) != null) {
            JsonArray cells = new JsonArray();
            for (Map.Entry<String, String> s : mSettings.entrySet()) {
                JsonObject cell = new JsonObject();
                cell.addProperty("key", s.getKey());
                cell.addProperty("value", s.getValue());
                cells.add(cell);
            }
            return ok(cells);
        }
        if ((p = c.match("GET", "/v1/settings/replay")) != null) {
            return ok(mReplaySettings);
        }
        if ((p = c.match("GET", "/v1/ota_version_config")) != null) {
            return ok(mOtaConfig);
        }
        if ((p = c.match("GET", "/v1/ads/mopub")) != null) {
            return ok(mAdUnits);
        }
        if ((p = c.match("GET", "/v1/support")) != null) {
            return ok(mSupportInfo);
        }
        if ((p = c.match("GET", "/v1/tournament_categories")) != null) {
            JsonObject category = new JsonObject();
            category.addProperty("type", "ALL");
            JsonArray list = new JsonArray();
            for (JsonObject t : mTournaments.values()) {
                list.add(t);
            }
            category.add("tournaments", list);
            JsonArray categories = new JsonArray();
            categories.add(category);
            return ok(categories);
        }
        if ((p = c.match("GET", "/v1/tournaments/*")) != null) {
            JsonObject t = mTournaments.get(p[0]);
            return t == null ? notFound("tournament") : ok(t);
        }
        if ((p = c.match("GET", "/v1/progression-seasons")) != null) {
            return seasons(c);
        }

        // everything below belongs to a signed-in user
        if (me == null) {
            return unauthorized();
        }
        if ((p = c.match("GET", "/v1/user")) != null) {
            return ok(publicUser(mUsers.get(me), true));
        }
        if ((p = c.match("GET", "/v1/tournaments/friends/active")) != null) {
            return ok(new JsonObject());
        }
        if ((p = c.match("GET", "/v1/promos/*")) != null) {
            JsonObject promo = mPromos.get(p[0]);
            return promo == null ? notFound("promo code") : ok(promo);
        }
        if ((p = c.match("PATCH", "/v1/promos/*")) != null) {
            return claimPromo(p[0]);
        }
        if ((p = c.match("GET", "/v1/progression_user_data/*")) != null) {
            return progression(me, p[0], c.query().get("developer_keys"));
        }
        if ((p = c.match("PUT", "/v1/progression_user_data/*")) != null) {
            return updateProgression(me, p[0], c.json());
        }
        if ((p = c.match("GET", "/v1/users/*")) != null) {
            JsonObject user = mUsers.get(p[0]);
            return user == null ? notFound("user") : ok(publicUser(user, p[0].equals(me)));
        }
        if ((p = c.match("GET", "/v1/users/*/profile")) != null) {
            return profile(p[0]);
        }
        if ((p = c.match("GET", "/v1/users/*/trophies")) != null && !p[0].equals(me)) {
            return otherTrophies(p[0]);
        }
        if (c.segments.length >= 3 && c.segments[0].equals("v1") && c.segments[1].equals("users")
                && !decode(c.segments[2]).equals(me)) {
            return error(403, "INVALID_USER_ID", "The user id does not belong to the access token", "id");
        }
        return userRoute(c, me);
    }

    /** Routes under /v1/users/{me}/... */
    private Reply userRoute(Call c, String me) {
        String[] p;
        JsonObject user = mUsers.get(me);
        if ((p = c.match("PATCH", "/v1/users/*")) != null) {
            return updateUser(user, c.json());
        }
        if ((p = c.match("POST", "/v1/users/*/avatar")) != null) {
            return avatar(user, c);
        }
        if ((p = c.match("POST", "/v1/users/*/checkin")) != null) {
            JsonObject checkin = new JsonObject();
            checkin.addProperty("user_id", me);
            checkin.addProperty("at", now());
            mCheckins.add(checkin);
            return ok(new JsonObject());
        }
        if ((p = c.match("POST", "/v1/users/*/email/verification_tokens")) != null) {
            if (str(user, "email") == null) {
                return error(422, "PARAMETER_VALIDATION_ERROR", "No email address to verify", "email");
            }
            JsonObject mail = new JsonObject();
            mail.addProperty("kind", "email_verification");
            mail.addProperty("user_id", me);
            mail.addProperty("email", str(user, "email"));
            mMessagesSent.add(mail);
            return created(new JsonObject());
        }
        if ((p = c.match("PATCH", "/v1/users/*/notifications/count")) != null) {
            JsonObject body = c.json();
            user.addProperty("notification_count", body.has("count") ? body.get("count").getAsInt() : 0);
            return ok(new JsonObject());
        }
        if ((p = c.match("POST", "/v1/users/*/notification_tokens")) != null) {
            return registerPushToken(me, c.json());
        }
        if ((p = c.match("DELETE", "/v1/users/*/notification_tokens/*")) != null) {
            JsonObject token = mPushTokens.get(p[1]);
            if (token == null || !me.equals(str(token, "user_id"))) {
                return notFound("notification token");
            }
            mPushTokens.remove(p[1]);
            return new Reply(204, null, null);
        }
        if ((p = c.match("GET", "/v1/users/*/cognito_identities")) != null) {
            if (!user.has("identity")) {
                JsonObject identity = new JsonObject();
                identity.addProperty("id", "standin:" + randomToken(16));
                identity.addProperty("token", randomToken(32));
                user.add("identity", identity);
            }
            JsonArray identities = new JsonArray();
            identities.add(user.get("identity"));
            return ok(identities);
        }
        if ((p = c.match("GET", "/v1/users/*/matches")) != null) {
            JsonArray list = new JsonArray();
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject m : mMatches.values()) {
                if (playerOf(m, me) != null) {
                    mine.add(m);
                }
            }
            Collections.reverse(mine);
            for (JsonObject m : mine) {
                list.add(m);
            }
            return ok(list);
        }
        if ((p = c.match("POST", "/v1/users/*/matches")) != null) {
            return joinMatch(me, c.query().get("transactionId"), c.json());
        }
        if ((p = c.match("GET", "/v1/users/*/matches/*")) != null) {
            JsonObject match = mMatches.get(p[1]);
            return match == null || playerOf(match, me) == null ? notFound("match") : ok(match);
        }
        if ((p = c.match("DELETE", "/v1/users/*/matches/*")) != null) {
            JsonObject match = mMatches.get(p[1]);
            if (match == null || playerOf(match, me) != null || !"PENDING".equals(str(match, "category"))) {
                return notFound("match invitation");
            }
            JsonArray declined = match.has("declined_by") ? match.getAsJsonArray("declined_by") : new JsonArray();
            declined.add(me);
            match.add("declined_by", declined);
            return new Reply(204, null, null);
        }
        if ((p = c.match("POST", "/v1/users/*/matches/*/players")) != null) {
            JsonObject match = mMatches.get(p[1]);
            if (match == null) {
                return notFound("match");
            }
            if (playerOf(match, me) == null) {
                if (match.getAsJsonArray("players").size() >= match.get("num_players").getAsInt()) {
                    return error(409, "MATCH_FULL", "The match has no free seat", null);
                }
                addPlayer(match, user, c.json().get("device"));
            }
            return ok(match);
        }
        if ((p = c.match("POST", "/v1/users/*/matches/*/players/*/heartbeats")) != null) {
            return heartbeat(me, p[1], p[2], c.json());
        }
        if ((p = c.match("PATCH", "/v1/users/*/matches/*/players/*")) != null) {
            return updateScore(c, me, p[1], p[2]);
        }
        if ((p = c.match("GET", "/v1/users/*/trophies")) != null) {
            return ok(user.has("trophies") ? user.get("trophies") : new JsonArray());
        }
        if ((p = c.match("PATCH", "/v1/users/*/trophies/*")) != null) {
            return claimTrophy(user, p[1]);
        }
        if ((p = c.match("GET", "/v1/users/*/shoutouts")) != null) {
            return ok(user.has("shoutouts") ? user.get("shoutouts") : new JsonArray());
        }
        if ((p = c.match("PATCH", "/v1/users/*/shoutouts/*")) != null) {
            JsonObject shoutout = findById(user.has("shoutouts") ? user.getAsJsonArray("shoutouts") : new JsonArray(), p[1]);
            if (shoutout == null) {
                return notFound("shoutout");
            }
            // buying it ({"owned": true}) charges its price in Z from the balance
            if ("true".equals(str(c.json(), "owned")) && !"true".equals(str(shoutout, "owned"))) {
                int price = shoutout.has("price") ? shoutout.get("price").getAsInt() : 0;
                int balance = user.get("z_balance").getAsInt();
                if (price > balance) {
                    return error(422, "PARAMETER_VALIDATION_ERROR", "Not enough Z to buy this shoutout", "owned");
                }
                user.addProperty("z_balance", balance - price);
            }
            for (Map.Entry<String, JsonElement> e : c.json().entrySet()) {
                if (!e.getKey().equals("id")) {
                    shoutout.add(e.getKey(), e.getValue());
                }
            }
            return ok(shoutout);
        }
        if ((p = c.match("GET", "/v1/users/*/friend_invitation")) != null) {
            JsonObject invitation = new JsonObject();
            invitation.addProperty("sender_amount", 0);
            invitation.addProperty("imessage", "Play with me: " + mUrl + "/invite/" + str(user, "username"));
            return ok(invitation);
        }
        if ((p = c.match("GET", "/v1/users/*/support_tickets")) != null) {
            return ok(tickets(me));
        }
        if ((p = c.match("POST", "/v1/users/*/support_tickets")) != null) {
            JsonObject ticket = c.json();
            ticket.addProperty("id", nextId());
            ticket.addProperty("created_at", now());
            ticket.add("comments", new JsonArray());
            tickets(me).add(ticket);
            return created(ticket);
        }
        if ((p = c.match("GET", "/v1/users/*/support_tickets/*/comments")) != null) {
            JsonObject ticket = findById(tickets(me), p[1]);
            if (ticket == null) {
                return notFound("support ticket");
            }
            // the player has read the thread: none of its comments counts as unread any more
            for (JsonElement comment : ticket.getAsJsonArray("comments")) {
                comment.getAsJsonObject().addProperty("read", true);
            }
            return ok(ticket.get("comments"));
        }
        if ((p = c.match("POST", "/v1/users/*/support_tickets/*/comments")) != null) {
            JsonObject ticket = findById(tickets(me), p[1]);
            if (ticket == null) {
                return notFound("support ticket");
            }
            // answered as the SDK reads a comment (SupportTicket): its text as message, its author as from
            JsonObject comment = new JsonObject();
            comment.addProperty("id", nextId());
            comment.addProperty("message", str(c.json(), "body"));
            comment.addProperty("from", str(user, "username"));
            comment.addProperty("created_at", now());
            comment.addProperty("author_id", me);
            ticket.getAsJsonArray("comments").add(comment);
            return created(ticket);
        }
        return notFound("resource " + c.request.method + " " + c.request.path);
    }

    // ------------------------------------------------------------------ OAuth and users

    private Reply token(Call c) {
        if (basicGameId(c) == null) {
            return unauthorized();
        }
        Map<String, String> form = c.form();
        String grantType = form.get("grant_type");
        if ("password".equals(grantType)) {
            JsonObject user = findUser(form.get("username"));
            if (user == null || !form.getOrDefault("password", "").equals(str(user, "password"))) {
                return invalidGrant();
            }
            return ok(issueGrant(str(user, "id"), form.get("scope")));
        }
        if ("refresh_token".equals(grantType)) {
            String userId = mRefreshTokens.get(form.get("refresh_token"));
            if (userId == null) {
                return invalidGrant();
            }
            return ok(issueGrant(userId, form.get("scope")));
        }
        // The assertion is never decoded and its signature is never checked. Under the JWT bearer
        // grant this type names, the server must validate the token. Here any non-empty string is
        // accepted. Each new auth_type:assertion pair makes a new user with no password, and
        // sending the same pair again signs in as that user.
        if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(grantType)) {
            String assertion = form.get("assertion");
            if (assertion == null || assertion.isEmpty()) {
                return invalidGrant();
            }
            String key = form.get("auth_type") + ":" + assertion;
            String userId = mFederated.get(key);
            if (userId == null) {
                userId = str(newUser(null), "id");
                mFederated.put(key, userId);
            }
            return ok(issueGrant(userId, form.get("scope")));
        }
        return error(400, "UNSUPPORTED_GRANT_TYPE", "Unsupported grant_type", "grant_type");
    }

    private Reply emailToken(Call c) {
        if (basicGameId(c) == null) {
            return unauthorized();
        }
        JsonObject body = c.json();
        String email = str(body, "email");
        JsonObject user = email == null ? null : findUser(email);
        if (user == null || !String.valueOf(str(body, "token")).equals(str(user, "password"))) {
            return invalidGrant();
        }
        return ok(issueGrant(str(user, "id"), "sdk"));
    }

    private Reply createUser(Call c) {
        if (basicGameId(c) == null) {
            return unauthorized();
        }
        JsonObject body = c.json();
        String password = str(body, "password");
        if (password == null || password.isEmpty()) {
            return error(422, "PARAMETER_VALIDATION_ERROR", "A password is required", "password");
        }
        Reply clash = uniqueness(null, str(body, "username"), str(body, "email"));
        if (clash != null) {
            return clash;
        }
        JsonObject user = newUser(password);
        if (str(body, "username") != null) {
            user.addProperty("username", str(body, "username"));
        }
        if (str(body, "email") != null) {
            user.addProperty("email", str(body, "email"));
        }
        return created(publicUser(user, true));
    }

    private Reply resetPassword(Call c) {
        if (basicGameId(c) == null) {
            return unauthorized();
        }
        JsonObject user = findUser(str(c.json(), "email_or_username"));
        if (user == null) {
            return notFound("user");
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("kind", "password_reset");
        mail.addProperty("user_id", str(user, "id"));
        mail.addProperty("email", str(user, "email"));
        mMessagesSent.add(mail);
        return created(new JsonObject());
    }

    private JsonObject newUser(String password) {
        String id = nextId();
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("username", "player" + id);
        user.addProperty("password", password);
        user.add("email", JsonNull.INSTANCE);
        user.addProperty("email_verified", false);
        user.add("avatar_url", JsonNull.INSTANCE);
        user.addProperty("can_update_username", true);
        user.addProperty("z_balance", 0);
        user.addProperty("cash_balance", 0);
        user.addProperty("bonus_balance", 0);
        user.addProperty("created_at", now());
        mUsers.put(id, user);
        return user;
    }

    private Reply updateUser(JsonObject user, JsonObject patch) {
        String username = str(patch, "username");
        String email = str(patch, "email");
        Reply clash = uniqueness(str(user, "id"), username, email);
        if (clash != null) {
            return clash;
        }
        String password = str(patch, "password");
        if (password != null) {
            String current = str(user, "password");
            if (current != null && !current.equals(str(patch, "old_password"))) {
                return error(422, "PARAMETER_VALIDATION_ERROR", "The old password is not correct", "old_password");
            }
            user.addProperty("password", password);
        }
        if (username != null) {
            user.addProperty("username", username);
            user.addProperty("can_update_username", false);
        }
        if (email != null && !email.equals(str(user, "email"))) {
            user.addProperty("email", email);
            user.addProperty("email_verified", false);
        }
        if (str(patch, "avatar_url") != null) {
            user.addProperty("avatar_url", str(patch, "avatar_url"));
        }
        if (patch.has("email_opt_in") && !patch.get("email_opt_in").isJsonNull()) {
            user.addProperty("email_opt_in", patch.get("email_opt_in").getAsBoolean());
        }
        if (patch.has("archive_user") && !patch.get("archive_user").isJsonNull()) {
            user.addProperty("archived", patch.get("archive_user").getAsBoolean());
        }
        return ok(publicUser(user, true));
    }

    private Reply uniqueness(String selfId, String username, String email) {
        for (JsonObject other : mUsers.values()) {
            if (str(other, "id").equals(selfId)) {
                continue;
            }
            if (username != null && username.equalsIgnoreCase(str(other, "username"))) {
                return error(422, "PARAMETER_VALIDATION_ERROR", "This username is taken", "username");
            }
            if (email != null && email.equalsIgnoreCase(str(other, "email"))) {
                return error(422, "PARAMETER_VALIDATION_ERROR", "This email address is in use", "email");
            }
        }
        return null;
    }

    private Reply avatar(JsonObject user, Call c) {
        byte[] image = multipartPart(c.raw, c.request.header("content-type"));
        String path = "/avatars/" + str(user, "id") + "-" + nextId() + ".jpg";
        publishFile(path, image, "image/jpeg");
        user.addProperty("avatar_url", mUrl + path);
        return ok(publicUser(user, true));
    }

    private Reply profile(String userId) {
        JsonObject user = mUsers.get(userId);
        if (user == null) {
            return notFound("user");
        }
        int earned = 0;
        int total = 0;
        if (user.has("trophies")) {
            for (JsonElement t : user.getAsJsonArray("trophies")) {
                total++;
                if (!"AVAILABLE".equals(str(t.getAsJsonObject(), "state"))) {
                    earned++;
                }
            }
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("id", userId);
        profile.addProperty("username", str(user, "username"));
        profile.addProperty("avatar_url", str(user, "avatar_url"));
        profile.addProperty("joined_at", str(user, "created_at"));
        profile.addProperty("shoutout", str(user, "shoutout"));
        profile.addProperty("trophies_earned", earned);
        profile.addProperty("trophies_total", total);
        return ok(profile);
    }

    private Reply registerPushToken(String me, JsonObject body) {
        String token = str(body, "token");
        if (token == null || token.isEmpty()) {
            return error(422, "PARAMETER_VALIDATION_ERROR", "A token is required", "token");
        }
        for (JsonObject existing : mPushTokens.values()) {
            if (token.equals(str(existing, "token")) && me.equals(str(existing, "user_id"))) {
                return ok(existing);
            }
        }
        JsonObject record = new JsonObject();
        record.addProperty("id", nextId());
        record.addProperty("token", token);
        record.addProperty("user_id", me);
        record.addProperty("created_at", now());
        mPushTokens.put(str(record, "id"), record);
        return created(record);
    }

    /** Another user's trophies, as anyone may see them: the ones that user has claimed. */
    private Reply otherTrophies(String userId) {
        JsonObject user = mUsers.get(userId);
        if (user == null) {
            return notFound("user");
        }
        JsonArray claimed = new JsonArray();
        if (user.has("trophies")) {
            for (JsonElement t : user.getAsJsonArray("trophies")) {
                if ("CLAIMED".equals(str(t.getAsJsonObject(), "state"))) {
                    claimed.add(t);
                }
            }
        }
        return ok(claimed);
    }

    private Reply claimTrophy(JsonObject user, String trophyId) {
        JsonObject trophy = findById(user.has("trophies") ? user.getAsJsonArray("trophies") : new JsonArray(), trophyId);
        if (trophy == null) {
            return notFound("trophy");
        }
        if (!"AWARDED".equals(str(trophy, "state"))) {
            return error(422, "PARAMETER_VALIDATION_ERROR", "The trophy cannot be claimed", "state");
        }
        trophy.addProperty("state", "CLAIMED");
        return ok(trophy);
    }

    private Reply claimPromo(String code) {
        JsonObject promo = mPromos.get(code);
        if (promo == null) {
            return notFound("promo code");
        }
        if (promo.has("valid") && !promo.get("valid").getAsBoolean()) {
            return error(422, "PARAMETER_VALIDATION_ERROR", "The promo code is not valid", "code");
        }
        int uses = promo.has("uses") && !promo.get("uses").isJsonNull() ? promo.get("uses").getAsInt() : 0;
        promo.addProperty("uses", uses + 1);
        return ok(promo);
    }

    // ------------------------------------------------------------------ matches

    private Reply joinMatch(String me, String transactionId, JsonObject body) {
        String transactionKey = me + ":" + transactionId;
        if (transactionId != null && mJoinTransactions.containsKey(transactionKey)) {
            return ok(mMatches.get(mJoinTransactions.get(transactionKey)));
        }
        String tournamentId = str(body, "tournament");
        JsonObject tournament = tournamentId == null ? null : mTournaments.get(tournamentId);
        if (tournament == null) {
            return error(422, "INVALID_JOINTOURNAMENT_REQUEST", "Unknown tournament", "tournament");
        }
        JsonObject user = mUsers.get(me);
        JsonObject match = null;
        boolean rematch = body.has("is_rematch") && body.get("is_rematch").getAsBoolean();
        if (!rematch) {
            // seat the user in an open match of this tournament, if there is one
            for (JsonObject m : mMatches.values()) {
                if (tournamentId.equals(String.valueOf(m.get("tournament_id").getAsLong()))
                        && "PENDING".equals(str(m, "category")) && !m.has("previous_match_id")
                        && playerOf(m, me) == null
                        && m.getAsJsonArray("players").size() < m.get("num_players").getAsInt()) {
                    match = m;
                    break;
                }
            }
        }
        if (match == null) {
            match = new JsonObject();
            match.addProperty("id", nextId());
            match.addProperty("name", str(tournament, "name"));
            match.addProperty("tournament_id", Long.parseLong(tournamentId));
            match.addProperty("started_at", now());
            match.add("finished_at", JsonNull.INSTANCE);
            match.addProperty("category", "PENDING");
            match.addProperty("type", tournament.get("max_players").getAsInt() > 1 ? "VERSUS" : "SOLO");
            match.addProperty("num_players", tournament.get("max_players").getAsInt());
            match.addProperty("is_synchronous", tournament.get("is_synchronous").getAsBoolean());
            if (tournament.get("is_synchronous").getAsBoolean()) {
                // played in real time on the game's sync server: the match's id there and the token its clients connect with
                match.addProperty("matchmaker_match_id", nextId());
                match.addProperty("connect_token", randomToken(32));
            }
            match.addProperty("is_rematch", rematch);
            match.addProperty("can_challenge_rematch", false);
            match.addProperty("random_number_seed", mRandom.nextInt(Integer.MAX_VALUE));
            match.addProperty("random_number_strategy", "MERSENNE");
            match.addProperty("match_code", str(body, "match_code"));
            if (rematch) {
                match.addProperty("previous_match_id", str(body, "previous_match_id"));
            }
            match.add("players", new JsonArray());
            mMatches.put(str(match, "id"), match);
        }
        addPlayer(match, user, body.get("device"));
        if (transactionId != null) {
            mJoinTransactions.put(transactionKey, str(match, "id"));
        }
        return created(match);
    }

    private void addPlayer(JsonObject match, JsonObject user, JsonElement device) {
        JsonObject player = new JsonObject();
        player.addProperty("id", nextId());
        player.addProperty("user_id", str(user, "id"));
        player.addProperty("name", str(user, "username"));
        player.addProperty("avatar_url", str(user, "avatar_url"));
        player.add("score", JsonNull.INSTANCE);
        player.addProperty("state", "PLAYING");
        player.add("device", device == null ? JsonNull.INSTANCE : device);
        match.getAsJsonArray("players").add(player);
    }

    private Reply heartbeat(String me, String matchId, String playerId, JsonObject body) {
        JsonObject match = mMatches.get(matchId);
        JsonObject player = match == null ? null : findById(match.getAsJsonArray("players"), playerId);
        if (player == null || !me.equals(str(player, "user_id"))) {
            return notFound("match player");
        }
        JsonObject heartbeat = new JsonObject();
        heartbeat.addProperty("id", nextId());
        heartbeat.addProperty("user_id", me);
        heartbeat.addProperty("match_id", matchId);
        heartbeat.addProperty("player_id", playerId);
        heartbeat.add("score", body.get("score"));
        heartbeat.add("reported_at", body.get("reported_at"));
        heartbeat.addProperty("received_at", now());
        mHeartbeats.add(heartbeat);
        return created(heartbeat);
    }

    private Reply updateScore(Call c, String me, String matchId, String playerId) {
        JsonObject match = mMatches.get(matchId);
        JsonObject player = match == null ? null : findById(match.getAsJsonArray("players"), playerId);
        if (player == null || !me.equals(str(player, "user_id"))) {
            return notFound("match player");
        }
        JsonObject body = c.json();
        JsonObject report = body.deepCopy();
        report.addProperty("user_id", me);
        report.addProperty("match_id", matchId);
        report.addProperty("player_id", playerId);
        report.addProperty("transaction_id", c.query().get("transactionId"));
        report.addProperty("app_token", c.request.header("Lanravo-App-Token-Extended"));
        report.addProperty("received_at", now());
        mScores.add(report);

        String state = str(body, "state");
        if ("FINISHED".equals(state) || "ABORTED".equals(state)) {
            player.add("score", body.has("score") ? body.get("score") : JsonNull.INSTANCE);
            player.addProperty("state", state);
            if (body.has("abort_state")) {
                player.add("abort_state", body.get("abort_state"));
            }
            if (body.has("bot_score")) {
                player.add("bot_score", body.get("bot_score"));
            }
            if (str(body, "matchmaker_match_id") != null) {
                match.addProperty("matchmaker_match_id", str(body, "matchmaker_match_id"));
            }
        }
        completeIfDone(match);
        return ok(match);
    }

    /** A match is complete once every seat is taken and every player has reported. */
    private void completeIfDone(JsonObject match) {
        JsonArray players = match.getAsJsonArray("players");
        if (players.size() < match.get("num_players").getAsInt()) {
            return;
        }
        for (JsonElement p : players) {
            if ("PLAYING".equals(str(p.getAsJsonObject(), "state"))) {
                return;
            }
        }
        List<JsonObject> ranked = new ArrayList<>();
        for (JsonElement p : players) {
            ranked.add(p.getAsJsonObject());
        }
        ranked.sort((a, b) -> Double.compare(scoreOf(b), scoreOf(a)));
        for (int i = 0; i < ranked.size(); i++) {
            ranked.get(i).addProperty("rank", i + 1);
        }
        match.addProperty("category", "COMPLETED");
        match.addProperty("finished_at", now());
    }

    private static double scoreOf(JsonObject player) {
        if (!"FINISHED".equals(str(player, "state")) || !player.has("score") || player.get("score").isJsonNull()) {
            return Double.NEGATIVE_INFINITY;
        }
        return player.get("score").getAsDouble();
    }

    private static JsonObject playerOf(JsonObject match, String userId) {
        for (JsonElement p : match.getAsJsonArray("players")) {
            if (userId.equals(str(p.getAsJsonObject(), "user_id"))) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ progression, events

    private Reply seasons(Call c) {
        Map<String, String> q = c.query();
        long min = q.containsKey("min-index") ? Long.parseLong(q.get("min-index")) : Long.MIN_VALUE;
        long max = q.containsKey("max-index") ? Long.parseLong(q.get("max-index")) : Long.MAX_VALUE;
        JsonArray items = new JsonArray();
        for (JsonObject season : mSeasons) {
            long index = season.has("season_index") ? season.get("season_index").getAsLong() : 0;
            if (index >= min && index <= max) {
                items.add(season);
            }
        }
        JsonObject result = new JsonObject();
        result.add("items", items);
        return ok(result);
    }

    private Reply progression(String me, String namespace, String keys) {
        JsonObject stored = mProgression.get(me + ":" + namespace);
        JsonObject payload = new JsonObject();
        if (stored != null) {
            for (Map.Entry<String, JsonElement> e : stored.entrySet()) {
                if (keys == null || keys.isEmpty() || ("," + keys + ",").contains("," + e.getKey() + ",")) {
                    payload.add(e.getKey(), e.getValue());
                }
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("key_namespace", namespace);
        result.add("payload", payload);
        return ok(result);
    }

    private Reply updateProgression(String me, String namespace, JsonObject values) {
        JsonObject stored = mProgression.computeIfAbsent(me + ":" + namespace, k -> new JsonObject());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            JsonObject value = new JsonObject();
            value.addProperty("developer_value", e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
            value.addProperty("developer_value_type", "STRING");
            value.addProperty("date_updated", format.format(new Date()));
            value.addProperty("display_name", e.getKey());
            value.add("meta", new JsonObject());
            stored.add(e.getKey(), value);
        }
        return ok(new JsonObject());
    }

    private Reply ingest(Call c) {
        try {
            mEvents.add(JsonParser.parseString(c.request.body));
        } catch (RuntimeException e) {
            return error(400, "PARAMETER_VALIDATION_ERROR", "The body is not JSON", null);
        }
        return ok(new JsonObject());
    }

    // ------------------------------------------------------------------ auth helpers

    private JsonObject issueGrant(String userId, String scope) {
        JsonObject grant = new JsonObject();
        grant.addProperty("access_token", randomToken(32));
        grant.addProperty("token_type", "bearer");
        grant.addProperty("refresh_token", randomToken(32));
        grant.addProperty("expires_in", ACCESS_TOKEN_SECONDS);
        grant.addProperty("scope", scope == null ? "sdk" : scope);

        JsonObject record = grant.deepCopy();
        record.addProperty("user_id", userId);
        record.addProperty("issued_at", System.currentTimeMillis());
        mAccessTokens.put(str(grant, "access_token"), record);
        mRefreshTokens.put(str(grant, "refresh_token"), userId);
        return grant;
    }

    /** The user of a valid, unexpired Bearer token, or null. */
    private String bearerUser(Call c) {
        String auth = c.request.header("authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        JsonObject record = mAccessTokens.get(auth.substring(7).trim());
        if (record == null) {
            return null;
        }
        long expiresAt = record.get("issued_at").getAsLong() + record.get("expires_in").getAsLong() * 1000L;
        return System.currentTimeMillis() < expiresAt ? str(record, "user_id") : null;
    }

    /** The game id of a Basic base64("gameId:") header, or null. */
    private static String basicGameId(Call c) {
        String auth = c.request.header("authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            // Only the text before the first colon is read, and it is matched against no list of
            // games. Any non-empty id other than the text "null" passes, and the password part of
            // the Basic credentials is ignored. Under HTTP Basic, the server checks both the user
            // id and the password.
            String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            String gameId = colon < 0 ? decoded : decoded.substring(0, colon);
            return gameId.isEmpty() || gameId.equals("null") ? null : gameId;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private JsonObject findUser(String usernameOrEmail) {
        if (usernameOrEmail == null) {
            return null;
        }
        for (JsonObject user : mUsers.values()) {
            if (usernameOrEmail.equalsIgnoreCase(str(user, "username")) || usernameOrEmail.equalsIgnoreCase(str(user, "email"))) {
                return user;
            }
        }
        return null;
    }

    private JsonObject publicUser(JsonObject user, boolean self) {
        JsonObject out = new JsonObject();
        String[] fields = self
                ? new String[]{"id", "username", "email", "email_verified", "avatar_url", "can_update_username",
                        "z_balance", "cash_balance", "bonus_balance"}
                : new String[]{"id", "username", "avatar_url"};
        for (String f : fields) {
            out.add(f, user.has(f) ? user.get(f) : JsonNull.INSTANCE);
        }
        if (self) {
            // from the user's tickets: shown once there is one; unread are tickets with others' comments not read yet
            JsonArray tickets = mSupportTickets.getOrDefault(str(user, "id"), new JsonArray());
            int unread = 0;
            for (JsonElement t : tickets) {
                for (JsonElement e : t.getAsJsonObject().getAsJsonArray("comments")) {
                    JsonObject comment = e.getAsJsonObject();
                    if (!str(user, "id").equals(str(comment, "author_id")) && !comment.has("read")) {
                        unread++;
                        break;
                    }
                }
            }
            out.addProperty("show_support_messages", tickets.size() > 0);
            out.addProperty("unread_support_message_count", unread);
        }
        return out;
    }

    private JsonArray tickets(String userId) {
        return mSupportTickets.computeIfAbsent(userId, k -> new JsonArray());
    }

    // ------------------------------------------------------------------ small helpers

    private String nextId() {
        return String.valueOf(++mNextId);
    }

    private String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject findById(JsonArray array, String id) {
        for (JsonElement e : array) {
            if (e.isJsonObject() && id.equals(str(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return result;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            result.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The content of the first part of a multipart body (the whole body if it is not multipart). */
    private static byte[] multipartPart(byte[] body, String contentType) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return body;
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (headersEnd < 0) {
            return body;
        }
        int start = headersEnd + 4;
        int end = indexOf(body, delimiter, start);
        byte[] part = new byte[(end < 0 ? body.length : end) - start];
        System.arraycopy(body, start, part, 0, part.length);
        return part;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ replies

    private static Reply ok(JsonElement body) {
        return json(200, body);
    }

    private static Reply created(JsonElement body) {
        return json(201, body);
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply error(int status, String name, String message, String param) {
        JsonObject e = new JsonObject();
        e.addProperty("name", name);
        e.addProperty("message", message);
        e.addProperty("param", param);
        JsonArray errors = new JsonArray();
        errors.add(e);
        return json(status, errors);
    }

    private static Reply unauthorized() {
        return error(401, "UNAUTHORIZED", "Missing, invalid or expired authorization", null);
    }

    private static Reply invalidGrant() {
        return error(400, "INVALID_GRANT", "The credentials or token are not valid", null);
    }

    private static Reply notFound(String what) {
        return error(404, "NOT_FOUND", "No such " + what, null);
    }
}
