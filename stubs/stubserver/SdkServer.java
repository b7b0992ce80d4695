// Stand-in for the SDK's server, which cannot be had here (see the class comment below).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the SDK's server (which cannot be had here): a small HTTP server on loopback, port
 * chosen at start. It serves the endpoints the SDK calls, keeps every request it receives (read
 * them with {@link #requests()}) and answers from its own state: the clients a test registered,
 * the tokens it issued with their expiry, the config a test gave it, the receipts seen so far.
 * Point the SDK at it with {@code setHost(server.url())} and {@code setUseSSL(false)}.
 */
public final class SdkServer {

    /** One received request. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        public final Map<String, String> form;
        public final String authorization;
        public final String contentType;

        Request(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
            this.body = body;
            this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            this.form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                    ? parseForm(body) : Collections.<String, String>emptyMap();
            this.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + " " + body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, JSONObject> configs = new HashMap<>();
    private final Map<String, List<String>> events = new LinkedHashMap<>();
    private final Set<String> receipts = new HashSet<>();
    private final Set<String> paymentCountries = new HashSet<>();
    private final Map<String, JSONArray> myGamesProducts = new HashMap<>();
    private String callerCountry;
    private final Map<String, String[]> crmLinks = new HashMap<>();
    private final Map<String, Long> crmSubscriptions = new LinkedHashMap<>();
    private final Map<String, JSONObject> myGamesSessions = new HashMap<>();
    private final AtomicInteger tokenCount = new AtomicInteger();
    private long tokenLifetime = 3600;
    private int failures;
    private int failureCode;
    private String failureAction;

    private SdkServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on the loopback address at a free port. */
    public static SdkServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        SdkServer stub = new SdkServer(http);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The host to give to MRGSHost.setHost, e.g. "http://localhost:40123" (a dotted address such
     * as 127.0.0.1 would get MRGSHost's "-api" sub-domain).
     */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The event batches received at api/{app_id}/{endpoint}, e.g. "event/custom/", in order. */
    public synchronized List<String> events(String endpoint) {
        List<String> list = events.get(endpoint);
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    /** Lets oauth/token/ issue tokens to this client. */
    public synchronized void addClient(String clientId, String secret) {
        clients.put(clientId, secret);
    }

    /** Lifetime in seconds of the tokens issued from now on. */
    public synchronized void setTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    /** The config api/{app_id}/config answers with. */
    public synchronized void setConfig(String appId, JSONObject config) {
        configs.put(appId, config);
    }

    /**
     * The country the server locates the caller in (null: unknown) and the store countries where
     * api/{app_id}/payments/mygames/availability answers available.
     */
    public synchronized void setPaymentRegions(String callerCountry, String... countries) {
        this.callerCountry = callerCountry;
        paymentCountries.clear();
        Collections.addAll(paymentCountries, countries);
    }

    /** The products api/{app_id}/payments/mygames/products answers with. */
    public synchronized void setMyGamesProducts(String appId, JSONArray products) {
        myGamesProducts.put(appId, products);
    }

    /** The user followed a CRM link issued by subscriptions/social/deepLink/: its network is subscribed from now. */
    public synchronized void confirmSubscription(String link) {
        String[] subscription = crmLinks.get(link);
        crmSubscriptions.put(subscription[0] + "/" + subscription[1] + "/" + subscription[2], now());
    }

    /** The user signed in to the account page carrying this session token: it yields these credentials. */
    public synchronized void signInSession(String sessionToken, String userId, String accessToken) throws JSONException {
        myGamesSessions.put(sessionToken, new JSONObject().put("userId", userId).put("accessToken", accessToken)
                .put("expiresAt", now() + tokenLifetime));
    }

    /** The next {@code count} requests are answered with {@code code} (e.g. 500) and kept as usual. */
    public synchronized void failNext(int count, int code) {
        failNext(count, code, null);
    }

    /** As {@link #failNext(int, int)}, counting only the pub/api.php requests of this action, or the requests whose path ends with it (null: every request). */
    public synchronized void failNext(int count, int code, String action) {
        failures = count;
        failureCode = code;
        failureAction = action;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        String answer;
        try {
            String body = read(exchange.getRequestBody());
            synchronized (this) {
                Request request = new Request(exchange, body);
                requests.add(request);
                // Injected failures match a request by its action query value or by the end of its
                // path, so failNext(2, 500, "BankCheckReceipt") fails the next two receipt checks
                // while other requests answer as usual. The failing request is still kept in
                // requests().
                if (failures > 0 && (failureAction == null || failureAction.equals(request.query.get("action"))
                        || request.path.endsWith(failureAction))) {
                    failures--;
                    code = failureCode;
                    answer = error(request.path, "injected failure");
                } else {
                    String[] answered = answer(request);
                    code = Integer.parseInt(answered[0]);
                    answer = answered[1];
                }
            }
        } catch (JSONException e) {
            code = 400;
            answer = "{\"errorText\":\"bad json\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String[] answer(Request request) throws JSONException {
        String path = request.path;
        if (path.equals("/pub/api.php")) {
            return action(request);
        }
        if (path.equals("/oauth/token/") && request.method.equals("POST")) {
            return token(request.form);
        }
        String[] parts = path.split("/", 4); // "", "api", app id, rest
        if (parts.length == 4 && parts[1].equals("api")) {
            String[] unauthorized = accountApi(request, parts[2], parts[3]);
            if (unauthorized != null) {
                return unauthorized;
            }
            if (!authorized(request)) {
                return new String[]{"401", error(path, "invalid token")};
            }
            String appId = parts[2];
            if (parts[3].equals("config") && request.method.equals("GET")) {
                JSONObject config = configs.get(appId);
                if (config == null) {
                    return new String[]{"404", error(path, "no config")};
                }
                return ok(new JSONObject().put("action", "config").put("response", config));
            }
            if (parts[3].equals("payments/mygames/availability") && request.method.equals("GET")) {
                String country = request.query.get("storeCountryCode");
                if (country == null) {
                    country = callerCountry;
                }
                return ok(new JSONObject().put("response", new JSONObject().put("country", country)
                        .put("available", paymentCountries.contains(country))));
            }
            if (parts[3].equals("payments/mygames/products") && request.method.equals("GET")) {
                JSONArray products = myGamesProducts.get(appId);
                return ok(new JSONObject().put("response", products != null ? products : new JSONArray()));
            }
            if (parts[3].startsWith("event/") && request.method.equals("POST")) {
                List<String> batches = events.get(parts[3]);
                if (batches == null) {
                    batches = new ArrayList<>();
                    events.put(parts[3], batches);
                }
                batches.add(request.body);
                return ok(new JSONObject().put("status", "ok"));
            }
        }
        return new String[]{"404", error(path, "unknown endpoint " + path)};
    }

    /** The CRM and MyGames session endpoints, which the SDK calls without a bearer token; null for others. */
    private String[] accountApi(Request request, String appId, String rest) throws JSONException {
        if (rest.equals("subscriptions/social/deepLink/") && request.method.equals("POST")) {
            JSONObject body = new JSONObject(request.body);
            String userId = body.getString("userId");
            String type = body.getString("type");
            // Links are numbered by how many have been issued so far: /crm/link/0, /crm/link/1 and
            // so on. Nothing here serves those paths, so fetching one gives the 404
            // unknown-endpoint answer. A test calls confirmSubscription to act as the user
            // following the link.
            String link = url() + "/crm/link/" + crmLinks.size();
            crmLinks.put(link, new String[]{appId, userId, type});
            return ok(new JSONObject().put("response", new JSONObject().put("url", link)
                    .put("expiresAt", now() + tokenLifetime)
                    .put("subscribed", crmSubscriptions.containsKey(appId + "/" + userId + "/" + type))));
        }
        if (rest.equals("v2/subscriptions/get/") && request.method.equals("GET")) {
            String userId = request.query.get("userId");
            if (userId == null || userId.isEmpty()) {
                return new String[]{"400", error(request.path, "userId is missing")};
            }
            JSONArray list = new JSONArray();
            String prefix = appId + "/" + userId + "/";
            for (Map.Entry<String, Long> entry : crmSubscriptions.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    list.put(new JSONObject().put("type", entry.getKey().substring(prefix.length()))
                            .put("subscribedAt", entry.getValue()));
                }
            }
            return ok(new JSONObject().put("response", list));
        }
        if (rest.equals("mygames/session/") && request.method.equals("GET")) {
            JSONObject session = myGamesSessions.get(request.query.get("session_token"));
            return ok(new JSONObject().put("response", session != null ? session : new JSONObject()));
        }
        return null;
    }

    private String[] action(Request request) throws JSONException {
        String action = request.query.get("action");
        JSONObject answer = new JSONObject().put("action", action);
        if ("BankCheckReceipt".equals(action)) {
            String transactionId = request.form.get("transactionId");
            if (transactionId == null) {
                return new String[]{"400", error(request.path, "transactionId is missing")};
            }
            // A transaction id gets status 0 only the first time this server sees it, and 1 on
            // every repeat. firstPaymentUser is 1 only for the first receipt the server ever
            // accepted, whichever user sent it.
            int status = receipts.add(transactionId) ? 0 : 1;
            JSONObject product = receiptProduct(request.form, status);
            return ok(answer.put("status", status).put("paymentAmount", product.getDouble("paymentAmount"))
                    .put("firstPaymentUser", status == 0 && receipts.size() == 1 ? 1 : 0)
                    .put("products", new JSONArray().put(product)));
        }
        if ("applicationRun".equals(action)) {
            return ok(answer.put("serverTime", System.currentTimeMillis() / 1000L));
        }
        if ("checkIntegration".equals(action)) {
            String modules = request.form.get("modules");
            if (modules == null) {
                return new String[]{"400", error(request.path, "modules are missing")};
            }
            return ok(answer.put("modules", new JSONObject(modules).names()));
        }
        if ("applicationExit".equals(action) || "deviceToken".equals(action)
                || "clickPushNotification".equals(action) || "PushNotificationDidDelivered".equals(action)) {
            return ok(answer.put("status", "ok"));
        }
        return new String[]{"400", error(request.path, "unknown action " + action)};
    }

    private String[] token(Map<String, String> form) throws JSONException {
        String secret = clients.get(form.get("client_id"));
        if (!"client_credentials".equals(form.get("grant_type"))
                || secret == null || !secret.equals(form.get("client_secret"))) {
            return new String[]{"401", new JSONObject().put("error", "invalid_client").toString()};
        }
        // The counter keeps each token distinct even when two are issued within the same nanoTime
        // tick.
        String token = "token-" + tokenCount.incrementAndGet() + "-" + Long.toHexString(System.nanoTime());
        tokens.put(token, now() + tokenLifetime);
        return ok(new JSONObject().put("access_token", token).put("token_type", "Bearer")
                .put("expires_in", tokenLifetime));
    }

    private boolean authorized(Request request) {
        String header = request.authorization;
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        Long expiresAt = tokens.get(header.substring("Bearer ".length()));
        // Expiry is checked in whole wall-clock seconds. After setTokenLifetime(0), a new token is
        // refused at once, because now() < now() + 0 is false.
        return expiresAt != null && now() < expiresAt;
    }

    /** The bought product as the answer lists it, from the POSTed sku and product (JSON) price. */
    private static JSONObject receiptProduct(Map<String, String> form, int status) throws JSONException {
        String productText = form.get("product");
        JSONObject product = productText != null && productText.startsWith("{") ? new JSONObject(productText) : new JSONObject();
        // The price comes from the POSTed product JSON, for example price_amount_micros 990000
        // gives 0.99. Without that JSON the price is 0 and the currency is USD.
        double price = product.optLong("price_amount_micros", 0) / 1e6;
        return new JSONObject().put("productId", form.get("transactionIdentifier")).put("price", price)
                .put("currency", product.optString("price_currency_code", "USD")).put("paymentAmount", price)
                .put("quantity", Integer.parseInt(form.containsKey("quantity") ? form.get("quantity") : "1"))
                .put("status", status);
    }

    private static String[] ok(JSONObject answer) {
        return new String[]{"200", answer.toString()};
    }

    /** pub/api.php tells errors in "errorText", the REST endpoints in "message". */
    private static String error(String path, String text) {
        try {
            return new JSONObject().put(path.equals("/pub/api.php") ? "errorText" : "message", text).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return form;
    }
}
