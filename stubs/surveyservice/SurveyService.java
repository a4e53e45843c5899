/*
 * Stand-in for the survey service that the SDK talks to, which can't be had here. It serves the
 * supply_api routes that RestClient calls, and the survey site's completion endpoint, from the apps
 * in stubs/survey-service.json. The tests and the example start it in-process on a given port;
 * development.conf points the SDK at it.
 */
package surveyservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.cryptonode.jncryptor.AES256JNCryptor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SurveyService {
    private static final String API = "/supply_api/";
    private static final String REQUEST_PASSWORD = "REQUEST_ENCRYPTION_PASSWORD";
    private static final String RESPONSE_PASSWORD = "RESPONSE_DECRYPTION_PASSWORD";
    private static final int ITERATIONS = 10000;
    private static SurveyService sRunning;

    private final JSONObject mData;
    private final Map<String, Integer> mPlayerIds = new HashMap<>();
    private final Map<Integer, JSONObject> mPlayers = new HashMap<>();
    private final List<JSONObject> mCompletions = new ArrayList<>();
    private final Map<String, List<JSONObject>> mReceived = new HashMap<>();
    private int mNextId = 1;

    private SurveyService(JSONObject data) {
        mData = data;
    }

    /**
     * Starts the service once in this process; later calls return the running one.
     */
    public static synchronized SurveyService start(int port) throws Exception {
        if (sRunning == null) {
            SurveyService service = new SurveyService(new JSONObject(
                    new String(Files.readAllBytes(Paths.get("stubs", "survey-service.json")), StandardCharsets.UTF_8)));
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", service::handle);
            server.start();
            sRunning = service;
        }
        return sRunning;
    }

    /**
     * The decrypted payloads that a route has accepted, oldest first; "unauthorized" holds those
     * refused for their api token.
     */
    public synchronized List<JSONObject> received(String route) {
        return new ArrayList<>(mReceived.getOrDefault(route, new ArrayList<>()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        int status = 200;
        String body;
        try {
            Map<String, String> query = parseQuery(uri.getRawQuery());
            if (uri.getPath().equals("/survey_complete")) {
                body = complete(Integer.parseInt(query.get("player")), query.get("offer")).toString();
            } else {
                body = encrypt(api(uri.getPath(), query));
            }
        } catch (Failure failure) {
            status = failure.mStatus;
            body = "{\"error\": " + JSONObject.quote(failure.getMessage()) + "}";
        } catch (Exception e) {
            status = 500;
            body = "{\"error\": " + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String api(String path, Map<String, String> query) throws Exception {
        if (!path.startsWith(API)) {
            throw new Failure(404, "no such path " + path);
        }
        if (query.get("request_payload") == null) {
            throw new Failure(400, "request_payload is missing");
        }
        byte[] encrypted = Base64.getDecoder().decode(query.get("request_payload"));
        JSONObject payload = new JSONObject(new String(
                new AES256JNCryptor(ITERATIONS).decryptData(encrypted, REQUEST_PASSWORD.toCharArray()), StandardCharsets.UTF_8));
        String token = payload.optString("api_token");
        JSONObject app = mData.getJSONObject("apps").optJSONObject(token);
        String route = app == null ? "unauthorized" : path.substring(API.length());
        mReceived.computeIfAbsent(route, key -> new ArrayList<>()).add(payload);
        if (app == null) {
            throw new Failure(401, "unknown api token");
        }

        switch (route) {
            case "versions":
                return new JSONObject().put("status", mData.getJSONObject("versions").optInt(payload.optString("version"), 2)).toString();
            case "device_players":
                return player(token, app, payload).toString();
            case "app_sessions":
            case "app_impressions":
                return new JSONObject().put("id", mNextId++).toString();
            case "campaign_completes":
                return rewards(payload.optInt("device_player_id"));
            case "rewards_redeemed":
                return new JSONObject().put("redeemed", redeem(payload.optInt("device_player_id"))).toString();
            case "campaign_survey_urls":
            case "events":
                return "{}";
            default:
                throw new Failure(404, "no such route " + route);
        }
    }

    /**
     * Finds or makes the player of this app and device, and lists the app's offers for it.
     */
    private JSONObject player(String token, JSONObject app, JSONObject payload) throws Exception {
        String key = token + " " + payload.optString("device_identifier");
        Integer id = mPlayerIds.get(key);
        if (id == null) {
            id = mNextId++;
            mPlayerIds.put(key, id);
            mPlayers.put(id, new JSONObject().put("api_token", token));
        }
        if (!payload.isNull("user_identifier")) {
            mPlayers.get(id).put("user_identifier", payload.getString("user_identifier"));
        }

        String site = mData.getString("survey_site");
        String abandonUrl = URLEncoder.encode(site + "/abandon?cp_identifier={CP_IDENTIFIER}", "UTF-8");
        JSONArray offers = new JSONArray();
        boolean hasOffer = false;
        JSONArray appOffers = app.getJSONArray("offers");
        for (int i = 0; i < appOffers.length(); i++) {
            String identifier = appOffers.getJSONObject(i).getString("identifier");
            boolean open = true;
            for (JSONObject completion : mCompletions) {
                open &= !(completion.getInt("player") == id && completion.getString("offer").equals(identifier));
            }
            hasOffer |= open;
            offers.put(new JSONObject()
                    .put("identifier", identifier)
                    .put("offer_url", site + "/pre_entry?player=" + id + "&offer=" + identifier)
                    .put("abandon_url", abandonUrl)
                    .put("offer_reason", open ? "open" : "completed")
                    .put("reason_comment", open ? "available" : "completed")
                    .put("has_offer", open));
        }
        return new JSONObject()
                .put("id", id)
                .put("has_offer", hasOffer)
                .put("server_to_server", app.optBoolean("server_to_server"))
                .put("messages", app.getJSONObject("messages"))
                .put("offers", offers);
    }

    /**
     * The survey site's part: the player finished a survey of an offer.
     */
    private JSONObject complete(int playerId, String offerIdentifier) throws Exception {
        JSONObject player = mPlayers.get(playerId);
        if (player == null) {
            throw new Failure(404, "no such player " + playerId);
        }
        JSONObject app = mData.getJSONObject("apps").getJSONObject(player.getString("api_token"));
        JSONArray offers = app.getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            if (offers.getJSONObject(i).getString("identifier").equals(offerIdentifier)) {
                JSONObject completion = new JSONObject()
                        .put("player", playerId)
                        .put("offer", offerIdentifier)
                        .put("transaction_identifier", "txn-" + mNextId++)
                        .put("reward_amount", offers.getJSONObject(i).getInt("reward"))
                        .put("currency_name", app.getString("currency"))
                        .put("payout_type", app.getInt("payout_type"))
                        .put("delivered", false)
                        .put("redeemed", false);
                mCompletions.add(completion);
                return completion;
            }
        }
        throw new Failure(404, "no such offer " + offerIdentifier);
    }

    /**
     * The player's completed, unredeemed surveys, now counted as delivered; "0" when there are none.
     */
    private String rewards(int playerId) throws Exception {
        JSONArray rewards = new JSONArray();
        for (JSONObject completion : mCompletions) {
            if (completion.getInt("player") == playerId && !completion.getBoolean("redeemed")) {
                completion.put("delivered", true);
                rewards.put(new JSONObject()
                        .put("transaction_identifier", completion.get("transaction_identifier"))
                        .put("reward_amount", completion.get("reward_amount"))
                        .put("currency_name", completion.get("currency_name"))
                        .put("payout_type", completion.get("payout_type")));
            }
        }
        return rewards.length() == 0 ? "0" : rewards.toString();
    }

    private int redeem(int playerId) throws Exception {
        int redeemed = 0;
        for (JSONObject completion : mCompletions) {
            if (completion.getInt("player") == playerId && completion.getBoolean("delivered")
                    && !completion.getBoolean("redeemed")) {
                completion.put("redeemed", true);
                redeemed++;
            }
        }
        return redeemed;
    }

    private static String encrypt(String text) throws Exception {
        byte[] encrypted = new AES256JNCryptor(ITERATIONS).encryptData(
                text.getBytes(StandardCharsets.UTF_8), RESPONSE_PASSWORD.toCharArray());
        return new JSONObject().put("response_payload", Base64.getEncoder().encodeToString(encrypted)).toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws Exception {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.putIfAbsent(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return query;
    }

    private static final class Failure extends Exception {
        private final int mStatus;

        Failure(int status, String message) {
            super(message);
            mStatus = status;
        }
    }
}
