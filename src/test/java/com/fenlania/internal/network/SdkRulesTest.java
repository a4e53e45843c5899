/*
 * Robolectric tests that each check one rule of the SDK internals. The rules covered are: offer
 * availability, parsing of the reward answer, persistence of queued redemptions, the flush, retry
 * and size thresholds of the event cache, density buckets and device-name formatting, query
 * parsing, and the survey-domain check. Tests that need a live player call startSession and reach
 * the local service over HTTP. The others only call configure or use no SDK setup at all.
 */
package com.fenlania.internal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.DisplayMetrics;

import com.fenlania.SdkTestBase;
import com.fenlania.internal.Main;
import com.fenlania.internal.SessionManager;
import com.fenlania.internal.activities.survey.SurveyPresenter;
import com.fenlania.internal.events.Event;
import com.fenlania.internal.events.EventBuilder;
import com.fenlania.internal.events.EventsCacheManager;
import com.fenlania.internal.network.request.Request;
import com.fenlania.internal.network.request.RewardDeltaRequest;
import com.fenlania.internal.network.request.RewardRedeemedRequest;
import com.fenlania.internal.network.response.Player;
import com.fenlania.internal.network.response.Reward;
import com.fenlania.internal.util.DeviceUtil;
import com.fenlania.internal.util.SharedPreferencesUtil;
import com.fenlania.internal.util.UrlUtil;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The rules that the jobs rest on.
 */
public class SdkRulesTest extends SdkTestBase {

    /**
     * Builds a Player from JSON whose top-level has_offer is true and whose offers array is passed
     * in as raw text.
     */
    private static Player player(String offers) throws Exception {
        return new Player(new JSONObject("{\"has_offer\": true, \"offers\": " + offers + "}"));
    }

    @Test
    public void offerWithoutAbandonUrlMakesEveryOfferUnavailable() throws Exception {
        // Only configure is called, without waiting for a session, because this test only calls
        // isSurveyAvailable on Player objects it builds itself.
        configure(TOKEN);
        Main main = Main.getTestInstance();

        assertTrue(main.isSurveyAvailable(player("[{\"identifier\": \"a\", \"has_offer\": true, \"abandon_url\": \"x\"},"
                + "{\"identifier\": \"b\", \"has_offer\": true, \"abandon_url\": \"x\"}]"), false, "a"));
        // The only change from the line above is that offer b lacks abandon_url, yet offer a
        // becomes unavailable, so the check covers every offer in the list and not just the
        // requested one.
        assertFalse(main.isSurveyAvailable(player("[{\"identifier\": \"a\", \"has_offer\": true, \"abandon_url\": \"x\"},"
                + "{\"identifier\": \"b\", \"has_offer\": true}]"), false, "a"));
    }

    private static JSONObject fetchRewards() throws Exception {
        // The request is sent directly rather than through RestClient; this HttpRequest.get
        // overload takes the payload as a map and appends it as URL-encoded query parameters.
        Request request = new RewardDeltaRequest(null);
        HttpRequest http = HttpRequest.get(SERVICE + "/supply_api/campaign_completes", request.encryptedPayload(), true);
        // CallbackObject turns the HTTP answer into the JSONObject the SDK would work with.
        return new CallbackObject(request, http).getResponseObject();
    }

    @Test
    public void arrayAnswerIsNullForZeroAndWrappedUnderRewards() throws Exception {
        startSession(TOKEN);
        // A fresh player with no completed survey gets null back, not an empty object.
        assertNull(fetchRewards());

        completeSurvey("fish-bonus");
        // After one completion the answer, an array according to the test's name, is read from
        // under a "rewards" key, so index 0 is that completion.
        JSONObject rewards = fetchRewards();
        assertEquals(120, rewards.getJSONArray("rewards").getJSONObject(0).getInt("reward_amount"));
    }

    @Test
    public void queuedRedemptionIsPersisted() throws Exception {
        startSession(TOKEN);
        // With RestClient paused, the redemption that handleRewards creates stays queued instead
        // of being sent, so it can be found in the stored queue.
        RestClient.getInstance().pause();
        Main.getInstance().handleRewards(Collections.singletonList(new Reward(new JSONObject("{\"reward_amount\": 5}"))));

        // The reward listener has already fired once although the request was never sent.
        assertEquals(1, rewards.size());
        // The stored entry comes back as a RewardRedeemedRequest, so the queue is persisted with
        // each request's class and not as plain maps.
        assertEquals(RewardRedeemedRequest.class, storedQueue().get(0).getClass());
    }

    @Test
    public void eventsFlushAtFiveRetryTwiceAndOversizedCacheIsCleaned() {
        configure(TOKEN);
        EventsCacheManager manager = new EventsCacheManager();
        List<List<Event>> flushes = new ArrayList<>();
        // Each batch handed to onRequireFlush is appended to flushes, so its size counts flush
        // requests.
        manager.setOnRequireFlush(flushes::add);
        Event event = new EventBuilder("tap", SessionManager.getInstance(), RuntimeEnvironment.getApplication()).create();

        // Four events stay below the threshold; the fifth triggers one flush holding all five.
        for (int i = 0; i < 4; i++) {
            manager.addEvent(event);
        }
        assertTrue(flushes.isEmpty());
        manager.addEvent(event);
        assertEquals(5, flushes.get(0).size());

        // Trace: the first two failures each ask for another flush, taking flushes from 1 to 3;
        // the third failure asks for none, so retries stop after two.
        manager.sendEventsFail();
        manager.sendEventsFail();
        assertEquals(3, flushes.size());
        manager.sendEventsFail();
        assertEquals(3, flushes.size());
        List<Event> cached = manager.getEvents();
        // After giving up, the cache holds the five events plus one send-fail event placed at the
        // front.
        assertEquals(6, cached.size());
        assertEquals(Event.SEND_FAIL_EVENT, cached.get(0).getEventName());

        // Twenty-one copies are written straight under the cache key; cacheEvents then replaces
        // the whole oversized list with a single clean-cache event.
        SharedPreferencesUtil.storeObject("events_cache_key", new ArrayList<>(Collections.nCopies(21, event)));
        manager.cacheEvents();
        assertEquals(1, manager.getEvents().size());
        assertEquals(Event.CLEAN_CACHE_EVENT, manager.getEvents().get(0).getEventName());
    }

    @Test
    public void densityBucketsAndDeviceName() {
        Context context = RuntimeEnvironment.getApplication();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pairs are checked index by index; 2.625 lands in xhdpi rather than xxhdpi, which shows
        // the buckets are ranges below each threshold and not exact matches.
        float[] densities = {0.75f, 1f, 1.5f, 2.625f, 3f, 4f};
        String[] buckets = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
        for (int i = 0; i < densities.length; i++) {
            metrics.density = densities[i];
            assertEquals(buckets[i], DeviceUtil.getDisplayDensity(context));
        }

        ShadowBuild.setManufacturer("acme");
        // A model that already starts with the manufacturer name gets no second copy, and a bare
        // model gets the manufacturer prepended; in both cases the first letter is capitalised,
        // giving the same name.
        ShadowBuild.setModel("acme X1");
        assertEquals("Acme X1", DeviceUtil.getDeviceName());
        ShadowBuild.setModel("X1");
        assertEquals("Acme X1", DeviceUtil.getDeviceName());
    }

    @Test
    public void queryParamsKeepFirstValue() {
        // Duplicate keys keep their first value: a=1&a=2 gives "1".
        assertEquals("1", UrlUtil.getQueryParams("https://site.example/p?a=1&a=2&b=3").get("a"));
        assertEquals("3", UrlUtil.getQueryParams("https://site.example/p?a=1&a=2&b=3").get("b"));
    }

    @Test
    public void relativeUrlIsInDomainAndLookAlikeHostIsNot() {
        SurveyPresenter presenter = new SurveyPresenter(null, new Player(), "a");
        assertTrue(presenter.isTapResearchDomain("/sdk_pre_entry?cp_identifier=1"));
        assertTrue(presenter.isTapResearchDomain("https://www.tapresearch.com/survey"));
        // The relative path counts as in the domain, while a host that merely ends with the
        // domain's name does not, so the match is on the whole host and not a suffix; an empty
        // string is rejected.
        assertFalse(presenter.isTapResearchDomain("https://nottapresearch.com/survey"));
        assertFalse(presenter.isTapResearchDomain(""));
    }
}
