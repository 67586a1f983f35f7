/*
 * handle counts every request per path and takes any failure queued by failNext before parsing. An
 * injected failure therefore answers even a malformed body, though the size limit still applies.
 * Otherwise the JSON object goes to route, whose handlers throw HttpError for client errors; any
 * other RuntimeException becomes 500 internal_error. All maps and counters are touched only under
 * lock, and the test queries copy state out under it. Tokens are HMAC-signed with a random key
 * made per instance, so a token from one server fails the check on another.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the attribution server, which cannot be had here.
 *
 * A small HTTP server (JDK com.sun.net.httpserver) bound to 127.0.0.1 on a free port. It does
 * the server's work for real, with no canned answers, following the protocol that the SDK's
 * callers imply (InitRequester, EventQueue, OpenResolver, ChallengeClient). Request and response
 * bodies are JSON, read and written with Gson (numbers read as longs where they are whole).
 * <ul>
 * <li>{@link #createClick} creates a click with params and gives its 13-char paste code, its wake
 * link (open token + click id) and a static channel token.</li>
 * <li>POST /init matches by launch open token, paste code or static channel token, remembers the
 * installation (a known device with a new installation id is a reinstall), records the current
 * hour as active and answers matched/params/isReinstall/shareId/activeRecorded.</li>
 * <li>POST /event and /report/active store each eventId once; a repeat is accepted without a
 * second record, and the same id with other contents is refused.</li>
 * <li>POST /share/prepare issues a share token; a click created with it carries the share, and
 * an /init matched to that click answers its shareId.</li>
 * <li>POST /resolve-open resolves an open token for an installation seen by /init.</li>
 * <li>POST /evidence-challenge issues 40-byte challenges; POST /evidence checks the envelope
 * against them (challenge_invalid for an unknown, foreign or reused one).</li>
 * </ul>
 * Errors are {"error":"code"} with status 400/404/409/413, or 500 for a fault. {@link #failNext}
 * queues a failure of any status for a path so tests can exercise retries and Retry-After.
 */
public final class AttributionServer {
    private static final String CODE_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final int MAX_BODY = 1024 * 1024;
    private static final int MAX_EVIDENCE_BODY = 32 * 1024;
    private static final long CHALLENGE_TTL_MILLIS = 10 * 60 * 1000L;

    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .setStrictness(Strictness.STRICT)
            .serializeNulls()
            .disableHtmlEscaping()
            .create();

    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private final Object lock = new Object();

    private HttpServer server;
    private ExecutorService executor;

    // All state below is guarded by lock.
    private final Map<String, Click> clicksById = new HashMap<>();
    private final Map<String, Click> clicksByPasteCode = new HashMap<>();
    private final Map<String, Installation> installations = new HashMap<>();
    private final Map<String, Set<String>> installationsByDevice = new HashMap<>();
    private final Map<String, Map<String, Object>> eventsById = new LinkedHashMap<>();
    private final Set<String> activeHours = new HashSet<>();
    private final Map<String, Share> sharesByToken = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final List<Map<String, Object>> evidence = new ArrayList<>();
    private final List<Map<String, Object>> resolvedOpens = new ArrayList<>();
    private final Map<String, Integer> requestCounts = new HashMap<>();
    private final Map<String, Deque<Failure>> failures = new HashMap<>();
    private boolean evidenceEnrolled = true;
    private long notEnrolledRetryAfterSeconds = 86_400L;
    private int initCount;

    public AttributionServer() {
        random.nextBytes(signingKey);
    }

    // ---------------------------------------------------------------- lifecycle

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "attribution-server");
            thread.setDaemon(true);
            return thread;
        });
        created.setExecutor(executor);
        created.createContext("/", this::handle);
        created.start();
        server = created;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** Base URL, e.g. http://127.0.0.1:40123 (no trailing slash). */
    public synchronized String url() {
        if (server == null) {
            throw new IllegalStateException("server not started");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---------------------------------------------------------------- test controls and counters

    /** The next request to path fails with status and {"error": errorCode}; errorCode may be null. */
    public void failNext(String path, int status, String errorCode, Integer retryAfterSeconds) {
        synchronized (lock) {
            failures.computeIfAbsent(path, k -> new ArrayDeque<>()).add(new Failure(status, errorCode, retryAfterSeconds));
        }
    }

    /** When false, /evidence-challenge answers not_enrolled with the given retryAfterSeconds. */
    public void setEvidenceEnrolled(boolean enrolled, long retryAfterSeconds) {
        synchronized (lock) {
            evidenceEnrolled = enrolled;
            notEnrolledRetryAfterSeconds = retryAfterSeconds;
        }
    }

    public int initCount() {
        synchronized (lock) {
            return initCount;
        }
    }

    /** Number of requests that reached path, whatever their outcome. */
    public int requestCount(String path) {
        synchronized (lock) {
            return requestCounts.getOrDefault(path, 0);
        }
    }

    /** The stored /event bodies, once per eventId, in arrival order. */
    public List<Map<String, Object>> events() {
        synchronized (lock) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> event : eventsById.values()) {
                if ("event".equals(event.get("_endpoint"))) {
                    Map<String, Object> copy = new LinkedHashMap<>(event);
                    copy.remove("_endpoint");
                    out.add(Collections.unmodifiableMap(copy));
                }
            }
            return out;
        }
    }

    public int eventCount() {
        return events().size();
    }

    /** Active hours recorded, as "installationId/yyyy-MM-dd/HH", from /init and /report/active. */
    public Set<String> activeHours() {
        synchronized (lock) {
            return Collections.unmodifiableSet(new HashSet<>(activeHours));
        }
    }

    public int installationCount() {
        synchronized (lock) {
            return installations.size();
        }
    }

    /** What /init decided for an installation: matched, clickId, params, isReinstall, shareId. */
    public Map<String, Object> installation(String installationId) {
        synchronized (lock) {
            Installation inst = installations.get(installationId);
            return inst == null ? null : Collections.unmodifiableMap(inst.toMap());
        }
    }

    public int evidenceCount() {
        synchronized (lock) {
            return evidence.size();
        }
    }

    public List<Map<String, Object>> evidence() {
        synchronized (lock) {
            return Collections.unmodifiableList(new ArrayList<>(evidence));
        }
    }

    public int shareCount() {
        synchronized (lock) {
            return sharesByToken.size();
        }
    }

    public List<Map<String, Object>> resolvedOpens() {
        synchronized (lock) {
            return Collections.unmodifiableList(new ArrayList<>(resolvedOpens));
        }
    }

    /** Creates a click for appKey with params; shareToken (may be null) adds a share's params and id. */
    public Click createClick(String appKey, Map<String, String> params, String shareToken) {
        synchronized (lock) {
            Share share = null;
            if (shareToken != null) {
                share = sharesByToken.get(shareToken);
                if (share == null || !share.appKey.equals(appKey)) {
                    throw new IllegalArgumentException("unknown share token");
                }
            }
            Map<String, String> merged = new TreeMap<>();
            if (share != null) {
                merged.putAll(share.params);
            }
            if (params != null) {
                merged.putAll(params);
            }
            String clickId = randomHex(16);
            String pasteCode;
            do {
                pasteCode = newPasteCode();
            } while (clicksByPasteCode.containsKey(pasteCode));
            Map<String, Object> openClaims = new LinkedHashMap<>();
            openClaims.put("app_id", appKey);
            openClaims.put("click", clickId);
            String openToken = signToken("open", openClaims);
            Map<String, Object> channelClaims = new LinkedHashMap<>();
            channelClaims.put("app_id", appKey);
            channelClaims.put("click", clickId);
            String channelToken = signToken("installplus+static-channel", channelClaims);
            Map<String, Object> wake = new LinkedHashMap<>();
            wake.put("m", openToken);
            wake.put("a", clickId);
            String wakePayload = base64Url(GSON.toJson(wake).getBytes(StandardCharsets.UTF_8));
            Click click = new Click(clickId, appKey, Collections.unmodifiableMap(merged), pasteCode, openToken,
                    channelToken, wakePayload, appKey + "://open/c/" + wakePayload, share == null ? null : share.shareId);
            clicksById.put(clickId, click);
            clicksByPasteCode.put(pasteCode, click);
            return click;
        }
    }

    /** A click kept by the server. */
    public static final class Click {
        public final String clickId;
        public final String appKey;
        public final Map<String, String> params;
        public final String pasteCode;
        public final String openToken;
        public final String staticChannelToken;
        public final String wakePayload;
        public final String wakeLink;
        public final String shareId;

        Click(String clickId, String appKey, Map<String, String> params, String pasteCode, String openToken,
                String staticChannelToken, String wakePayload, String wakeLink, String shareId) {
            this.clickId = clickId;
            this.appKey = appKey;
            this.params = params;
            this.pasteCode = pasteCode;
            this.openToken = openToken;
            this.staticChannelToken = staticChannelToken;
            this.wakePayload = wakePayload;
            this.wakeLink = wakeLink;
            this.shareId = shareId;
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Failure {
        final int status;
        final String errorCode;
        final Integer retryAfterSeconds;

        Failure(int status, String errorCode, Integer retryAfterSeconds) {
            this.status = status;
            this.errorCode = errorCode;
            this.retryAfterSeconds = retryAfterSeconds;
        }
    }

    /** An answer: status, JSON body and an optional Retry-After in seconds. */
    private static final class Reply {
        final int status;
        final Object body;
        final Integer retryAfterSeconds;

        Reply(int status, Object body, Integer retryAfterSeconds) {
            this.status = status;
            this.body = body;
            this.retryAfterSeconds = retryAfterSeconds;
        }
    }

    /** Thrown inside a handler to answer {"error": code}. */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Failure injected;
            synchronized (lock) {
                requestCounts.merge(path, 1, Integer::sum);
                Deque<Failure> queue = failures.get(path);
                injected = queue == null ? null : queue.poll();
            }
            byte[] raw = readBody(exchange.getRequestBody(), "/evidence".equals(path) ? MAX_EVIDENCE_BODY : MAX_BODY);
            if (injected != null) {
                Map<String, Object> body = new LinkedHashMap<>();
                if (injected.errorCode != null) {
                    body.put("error", injected.errorCode);
                }
                reply = new Reply(injected.status, body, injected.retryAfterSeconds);
            } else {
                Object parsed;
                try {
                    parsed = GSON.fromJson(new String(raw, StandardCharsets.UTF_8), Object.class);
                } catch (JsonParseException e) {
                    throw new HttpError(400, "invalid_json");
                }
                if (!(parsed instanceof Map)) {
                    throw new HttpError(400, "invalid_json");
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> request = (Map<String, Object>) parsed;
                reply = route(path, request);
            }
        } catch (HttpError e) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", e.getMessage());
            reply = new Reply(e.status, body, e.status == 429 ? 1 : null);
        } catch (RuntimeException e) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", "internal_error");
            reply = new Reply(500, body, null);
        }
        byte[] out = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (reply.retryAfterSeconds != null) {
            exchange.getResponseHeaders().set("Retry-After", String.valueOf(reply.retryAfterSeconds));
        }
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readBody(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
            if (out.size() > limit) {
                throw new HttpError(413, "payload_too_large");
            }
        }
        return out.toByteArray();
    }

    private Reply route(String path, Map<String, Object> request) {
        switch (path) {
            case "/init":
                return handleInit(request);
            case "/event":
                return handleEvent(request, "event");
            case "/report/active":
                return handleEvent(request, "report-active");
            case "/share/prepare":
                return handleSharePrepare(request);
            case "/resolve-open":
                return handleResolveOpen(request);
            case "/evidence-challenge":
                return handleChallenge(request);
            case "/evidence":
                return handleEvidence(request);
            default:
                throw new HttpError(404, "not_found");
        }
    }

    // ---------------------------------------------------------------- endpoints

    private Reply handleInit(Map<String, Object> request) {
        String appKey = requireString(request, "appKey");
        String installationId = requireString(request, "installationId");
        Object deviceUidValue = request.get("deviceUid");
        if (!(deviceUidValue instanceof String)) {
            throw new HttpError(400, "invalid_deviceUid");
        }
        String deviceUid = (String) deviceUidValue;
        requireString(request, "sdkVersion");
        String pasteCode = optionalString(request, "pasteCode");
        String channelToken = optionalString(request, "staticChannelToken");
        String openToken = optionalString(request, "launchOpenToken");
        synchronized (lock) {
            initCount++;
            Installation inst = installations.get(installationId);
            if (inst != null && !inst.appKey.equals(appKey)) {
                throw new HttpError(409, "installation_conflict");
            }
            if (inst == null) {
                Click click = null;
                String matchedBy = null;
                if (openToken != null) {
                    click = clickFromToken(openToken, "open", appKey);
                    matchedBy = click == null ? null : "open_token";
                }
                if (click == null && pasteCode != null) {
                    Click byCode = clicksByPasteCode.get(pasteCode);
                    click = byCode != null && byCode.appKey.equals(appKey) ? byCode : null;
                    matchedBy = click == null ? null : "paste_code";
                }
                if (click == null && channelToken != null) {
                    click = clickFromToken(channelToken, "installplus+static-channel", appKey);
                    matchedBy = click == null ? null : "static_channel";
                }
                boolean reinstall = false;
                if (!deviceUid.isEmpty()) {
                    Set<String> known = installationsByDevice.computeIfAbsent(appKey + "\n" + deviceUid, k -> new HashSet<>());
                    reinstall = !known.isEmpty();
                    known.add(installationId);
                }
                inst = new Installation(installationId, appKey, deviceUid, click, matchedBy, reinstall);
                installations.put(installationId, inst);
            }
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
            String day = String.format(Locale.ROOT, "%04d-%02d-%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth());
            int hour = now.getHour();
            activeHours.add(installationId + "/" + day + "/" + String.format(Locale.ROOT, "%02d", hour));

            Map<String, Object> response = new LinkedHashMap<>();
            response.put("matched", inst.click != null);
            response.put("params", inst.click != null ? inst.click.params : Collections.emptyMap());
            response.put("isReinstall", inst.reinstall);
            if (inst.click != null && inst.click.shareId != null) {
                response.put("shareId", inst.click.shareId);
            }
            Map<String, Object> active = new LinkedHashMap<>();
            active.put("activeDay", day);
            active.put("activeHour", (long) hour);
            response.put("activeRecorded", active);
            return new Reply(200, response, null);
        }
    }

    private Reply handleEvent(Map<String, Object> request, String endpoint) {
        String appKey = requireString(request, "appKey");
        String installationId = requireString(request, "installationId");
        String eventId = requireString(request, "eventId");
        String type = requireString(request, "type");
        String occurrenceKey = requireString(request, "occurrenceKey");
        String occurredAt = requireString(request, "occurredAt");
        requireString(request, "sdkVersion");
        Map<String, String> params = stringMap(request.get("params"), "params");
        String activeDay = null;
        String activeHour = null;
        if ("report-active".equals(endpoint)) {
            activeDay = requireString(request, "activeDay");
            int t = occurrenceKey.indexOf('T');
            activeHour = t < 0 ? "" : occurrenceKey.substring(t + 1);
            if (!activeDay.matches("\\d{4}-\\d{2}-\\d{2}") || !activeHour.matches("[01]\\d|2[0-3]")
                    || !occurrenceKey.startsWith(activeDay + "T")) {
                throw new HttpError(400, "invalid_active_report");
            }
        } else if (!occurredAt.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z")) {
            throw new HttpError(400, "invalid_occurredAt");
        }
        synchronized (lock) {
            Map<String, Object> stored = eventsById.get(eventId);
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("eventId", eventId);
            if (stored != null) {
                // A repeat of the same id is accepted without a second record; other contents
                // under the same id are refused.
                if (!stored.get("_endpoint").equals(endpoint) || !stored.get("installationId").equals(installationId)
                        || !stored.get("type").equals(type) || !stored.get("params").equals(params)) {
                    throw new HttpError(409, "idempotency_conflict");
                }
                response.put("status", "duplicate");
                return new Reply(200, response, null);
            }
            Map<String, Object> record = new LinkedHashMap<>(request);
            record.put("appKey", appKey);
            record.put("params", params);
            record.put("_endpoint", endpoint);
            eventsById.put(eventId, record);
            if (activeDay != null) {
                activeHours.add(installationId + "/" + activeDay + "/" + activeHour);
            }
            response.put("status", "accepted");
            return new Reply(200, response, null);
        }
    }

    private Reply handleSharePrepare(Map<String, Object> request) {
        String appKey = requireString(request, "appKey");
        requireString(request, "installationId");
        Map<String, String> params = stringMap(request.get("params"), "params");
        synchronized (lock) {
            String shareId = randomHex(16);
            Map<String, Object> claims = new LinkedHashMap<>();
            claims.put("app_id", appKey);
            claims.put("share", shareId);
            String token = signToken("share", claims);
            sharesByToken.put(token, new Share(shareId, appKey, new TreeMap<>(params)));
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("occurrenceId", shareId);
            response.put("shareToken", token);
            return new Reply(200, response, null);
        }
    }

    private Reply handleResolveOpen(Map<String, Object> request) {
        String appKey = requireString(request, "appKey");
        String installationId = requireString(request, "installationId");
        String openAttemptId = requireString(request, "openAttemptId");
        String openToken = requireString(request, "openToken");
        synchronized (lock) {
            Installation inst = installations.get(installationId);
            if (inst == null || !inst.appKey.equals(appKey)) {
                throw new HttpError(404, "installation_unknown");
            }
            Click click = clickFromToken(openToken, "open", appKey);
            Map<String, Object> response = new LinkedHashMap<>();
            if (click == null) {
                response.put("status", "REJECTED");
                response.put("params", Collections.emptyMap());
                response.put("degradedReason", "invalid_open_token");
            } else {
                response.put("status", "RESOLVED");
                response.put("params", click.params);
                response.put("degradedReason", null);
            }
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("installationId", installationId);
            record.put("openAttemptId", openAttemptId);
            record.put("status", response.get("status"));
            record.put("clickId", click == null ? null : click.clickId);
            resolvedOpens.add(record);
            return new Reply(200, response, null);
        }
    }

    private Reply handleChallenge(Map<String, Object> request) {
        String appKey = requireString(request, "appKey");
        String installationId = requireString(request, "installationId");
        synchronized (lock) {
            Installation inst = installations.get(installationId);
            if (inst == null || !inst.appKey.equals(appKey)) {
                throw new HttpError(404, "installation_unknown");
            }
            Map<String, Object> response = new LinkedHashMap<>();
            if (!evidenceEnrolled) {
                response.put("status", "not_enrolled");
                response.put("retryAfterSeconds", notEnrolledRetryAfterSeconds);
                return new Reply(200, response, null);
            }
            byte[] bytes = new byte[40];
            random.nextBytes(bytes);
            String challenge = Base64.getEncoder().encodeToString(bytes);
            challenges.put(challenge, new Challenge(installationId, appKey, System.currentTimeMillis() + CHALLENGE_TTL_MILLIS));
            response.put("status", "issued");
            response.put("challenge", challenge);
            return new Reply(200, response, null);
        }
    }

    private Reply handleEvidence(Map<String, Object> request) {
        String appKey = requireString(request, "appKey");
        String installationId = requireString(request, "installationId");
        if (!Long.valueOf(1L).equals(request.get("v"))) {
            throw new HttpError(400, "unsupported_version");
        }
        requireString(request, "sdkVersion");
        if (!"android".equals(request.get("platform"))) {
            throw new HttpError(400, "invalid_platform");
        }
        String challengeText = requireString(request, "challenge");
        byte[] signals = decodeBase64(requireString(request, "signals"), "invalid_signals");
        Object signalsJson;
        try {
            signalsJson = GSON.fromJson(new String(signals, StandardCharsets.UTF_8), Object.class);
        } catch (JsonParseException e) {
            throw new HttpError(400, "invalid_signals");
        }
        Object attestation = request.get("attestation");
        if (!(attestation instanceof Map)) {
            throw new HttpError(400, "invalid_attestation");
        }
        Map<?, ?> att = (Map<?, ?>) attestation;
        int chainLength = 0;
        String failure = null;
        if (att.get("chain") instanceof List) {
            List<?> chain = (List<?>) att.get("chain");
            if (chain.isEmpty() || chain.size() > 8) {
                throw new HttpError(400, "invalid_attestation");
            }
            for (Object item : chain) {
                if (!(item instanceof String)) {
                    throw new HttpError(400, "invalid_attestation");
                }
                byte[] cert = decodeBase64((String) item, "invalid_attestation");
                if (cert.length < 1 || cert.length > 4096) {
                    throw new HttpError(400, "invalid_attestation");
                }
            }
            chainLength = chain.size();
        } else if (att.get("failure") instanceof String && !((String) att.get("failure")).isEmpty()) {
            failure = (String) att.get("failure");
        } else {
            throw new HttpError(400, "invalid_attestation");
        }
        synchronized (lock) {
            Challenge challenge = challenges.get(challengeText);
            byte[] challengeBytes;
            try {
                challengeBytes = Base64.getDecoder().decode(challengeText);
            } catch (IllegalArgumentException e) {
                challengeBytes = new byte[0];
            }
            if (challenge == null || challengeBytes.length != 40 || challenge.used
                    || !challenge.installationId.equals(installationId) || !challenge.appKey.equals(appKey)
                    || System.currentTimeMillis() > challenge.expiresAtMillis) {
                throw new HttpError(400, "challenge_invalid");
            }
            challenge.used = true;
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("installationId", installationId);
            record.put("challenge", challengeText);
            record.put("signalsBytes", (long) signals.length);
            record.put("signals", signalsJson);
            record.put("chainLength", (long) chainLength);
            record.put("failure", failure);
            record.put("failureCode", att.get("failureCode"));
            evidence.add(record);
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("status", "accepted");
            return new Reply(202, response, null);
        }
    }

    // ---------------------------------------------------------------- model

    private static final class Installation {
        final String installationId;
        final String appKey;
        final String deviceUid;
        final Click click;
        final String matchedBy;
        final boolean reinstall;

        Installation(String installationId, String appKey, String deviceUid, Click click, String matchedBy, boolean reinstall) {
            this.installationId = installationId;
            this.appKey = appKey;
            this.deviceUid = deviceUid;
            this.click = click;
            this.matchedBy = matchedBy;
            this.reinstall = reinstall;
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("installationId", installationId);
            map.put("deviceUid", deviceUid);
            map.put("matched", click != null);
            map.put("matchedBy", matchedBy);
            map.put("clickId", click == null ? null : click.clickId);
            map.put("params", click == null ? Collections.emptyMap() : click.params);
            map.put("isReinstall", reinstall);
            map.put("shareId", click == null ? null : click.shareId);
            return map;
        }
    }

    private static final class Share {
        final String shareId;
        final String appKey;
        final Map<String, String> params;

        Share(String shareId, String appKey, Map<String, String> params) {
            this.shareId = shareId;
            this.appKey = appKey;
            this.params = params;
        }
    }

    private static final class Challenge {
        final String installationId;
        final String appKey;
        final long expiresAtMillis;
        boolean used;

        Challenge(String installationId, String appKey, long expiresAtMillis) {
            this.installationId = installationId;
            this.appKey = appKey;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    // ---------------------------------------------------------------- validation and tokens

    private static String requireString(Map<String, Object> request, String field) {
        Object value = request.get(field);
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw new HttpError(400, "invalid_" + field);
        }
        return (String) value;
    }

    private static String optionalString(Map<String, Object> request, String field) {
        Object value = request.get(field);
        if (value == null) {
            return null;
        }
        if (!(value instanceof String)) {
            throw new HttpError(400, "invalid_" + field);
        }
        return ((String) value).isEmpty() ? null : (String) value;
    }

    private static Map<String, String> stringMap(Object value, String field) {
        Map<String, String> out = new TreeMap<>();
        if (value == null) {
            return out;
        }
        if (!(value instanceof Map)) {
            throw new HttpError(400, "invalid_" + field);
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            if (!(entry.getValue() instanceof String)) {
                throw new HttpError(400, "invalid_" + field);
            }
            out.put((String) entry.getKey(), (String) entry.getValue());
        }
        return out;
    }

    private static byte[] decodeBase64(String text, String error) {
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, error);
        }
    }

    /** 12 random code chars (the first a letter) and a check char whose value is even. */
    private String newPasteCode() {
        StringBuilder sb = new StringBuilder();
        sb.append(CODE_ALPHABET.charAt(10 + random.nextInt(CODE_ALPHABET.length() - 10)));
        for (int i = 1; i < 12; i++) {
            sb.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
        }
        sb.append(CODE_ALPHABET.charAt(2 * checkValue(sb)));
        return sb.toString();
    }

    private static int checkValue(CharSequence body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum += (i + 1) * CODE_ALPHABET.indexOf(body.charAt(i));
        }
        return sum % 16;
    }

    /** "ipl." + header + "." + claims + "." + HMAC-SHA256 over the first three parts. */
    private String signToken(String type, Map<String, Object> claims) {
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("typ", type);
        String unsigned = "ipl." + base64Url(GSON.toJson(header).getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + base64Url(hmac(unsigned));
    }

    /** The click a valid token of this type and app names, or null. */
    private Click clickFromToken(String token, String type, String appKey) {
        int sig = token.lastIndexOf('.');
        if (!token.startsWith("ipl.") || sig < 0) {
            return null;
        }
        byte[] expected = hmac(token.substring(0, sig));
        byte[] given;
        try {
            given = Base64.getUrlDecoder().decode(token.substring(sig + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!MessageDigest.isEqual(expected, given)) {
            return null;
        }
        String[] parts = token.substring(4, sig).split("\\.");
        if (parts.length != 2) {
            return null;
        }
        try {
            Object header = GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8), Object.class);
            Object claims = GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), Object.class);
            if (!(header instanceof Map) || !type.equals(((Map<?, ?>) header).get("typ")) || !(claims instanceof Map)
                    || !appKey.equals(((Map<?, ?>) claims).get("app_id"))) {
                return null;
            }
            return clicksById.get(String.valueOf(((Map<?, ?>) claims).get("click")));
        } catch (IllegalArgumentException | JsonParseException e) {
            return null;
        }
    }

    private byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
