/*
 * Drives the SDK end to end against the service, one job per test. Each test counts what the
 * service has already received before acting and checks only the difference, so traffic from
 * earlier configures in the process doesn't matter. Sends happen off the test thread, so results
 * are awaited on a condition, often together with an empty stored queue, which shows the sends
 * have finished.
 */
package com.fenlania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.activities.survey.SurveyActivity;
import com.fenlania.internal.network.RestClient;
import com.fenlania.internal.network.request.AppImpressionRequest;
import com.fenlania.internal.network.request.Request;
import com.fenlania.internal.network.response.AppSession;
import com.fenlania.internal.util.DevelopmentConfigUtil;
import com.fenlania.sdk.TapResearch;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * One test a job, through TapResearch.configure, Main, SessionManager and RestClient against the
 * stand-in service.
 */
public class SdkJobsTest extends SdkTestBase {

    /**
     * Callers first make sure the list has an entry, since get(-1) on an empty list throws.
     */
    private static JSONObject last(List<JSONObject> payloads) {
        return payloads.get(payloads.size() - 1);
    }

    private ActivityController<SurveyActivity> openSurvey(String offerIdentifier) {
        // setup runs the lifecycle from create through resume, so the presenter is built and the
        // offer URL loaded when this returns.
        return Robolectric.buildActivity(SurveyActivity.class, SurveyActivity.getIntent(host, offerIdentifier)).setup();
    }

    /**
     * One session start yields one version request, an app session tagged with the loaded player's
     * id and offers, a positive session id and a single availability callback.
     */
    @Test
    public void configureStartsSessionAndTellsListener() throws Exception {
        int versions = service.received("versions").size();
        startSession(TOKEN);

        assertEquals(versions + 1, service.received("versions").size());
        assertEquals(player().getPlayerId(), last(service.received("app_sessions")).getInt("device_player_id"));
        assertTrue(SessionManager.getInstance().getAppSession().getAppSessionId() > 0);
        assertEquals(Collections.singletonList("available"), heard);
        assertEquals("open", last(service.received("app_sessions")).getJSONArray("offers").getJSONObject(0).getString("offer_reason"));
    }

    @Test
    public void developmentConfPointsRestClientAtService() {
        configure(TOKEN);
        // The client's target comes from the development config, here http and the service's
        // host:port.
        assertEquals("http", DevelopmentConfigUtil.getInstance().getProtocol());
        assertEquals(URI.create(SERVICE).getAuthority(), DevelopmentConfigUtil.getInstance().getHost());
    }

    @Test
    public void uniqueUserIdentifierIsKeptAndSent() {
        TapResearch sdk = configure(TOKEN);
        sdk.setUniqueUserIdentifier("angler-7");
        // Null and empty identifiers are ignored, so both the kept and the sent value stay
        // angler-7.
        sdk.setUniqueUserIdentifier(null);
        sdk.setUniqueUserIdentifier("");
        // The player request is sent later, so the test waits for one carrying the identifier.
        await(() -> !service.received("device_players").isEmpty()
                && "angler-7".equals(last(service.received("device_players")).optString("user_identifier")));

        assertEquals("angler-7", SessionManager.getInstance().getUserIdentifier());
    }

    @Test
    public void availabilityAnswersFromPlayerAndSendsImpressions() throws Exception {
        TapResearch sdk = startSession(TOKEN);
        int impressions = service.received("app_impressions").size();

        assertTrue(sdk.isSurveyAvailable());
        assertTrue(sdk.isSurveyAvilable("fish-bonus"));
        assertFalse(sdk.isSurveyAvilable("no-such-offer"));
        // Two impressions, not three: the plain query sends one for the first offer, the named one
        // for fish-bonus, and the unknown offer none.
        await(() -> service.received("app_impressions").size() == impressions + 2 && storedQueue().isEmpty());

        List<JSONObject> sent = service.received("app_impressions").subList(impressions, impressions + 2);
        assertEquals("fish-offer", sent.get(0).getString("offer_identifier"));
        assertEquals("fish-bonus", sent.get(1).getString("offer_identifier"));
        // Each impression carries the app session id current when it was built.
        assertEquals(SessionManager.getInstance().getAppSession().getAppSessionId(), sent.get(1).getInt("app_session_id"));
    }

    @Test
    public void getOffersListsOfferIdentifiers() {
        // Identifiers come back in the player's offer order.
        assertEquals(Arrays.asList("fish-offer", "fish-bonus"), startSession(TOKEN).getOffers());
    }

    @Test
    public void showSurveyStartsScreenOrShowsNoOfferMessage() {
        TapResearch sdk = startSession(TOKEN);

        sdk.showSurvey();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(SurveyActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(16897, started.requestCode);
        // Extras are compared as strings because a Bundle has no equals of its own; the plain call
        // chose the first offer.
        assertEquals(SurveyActivity.getIntent(host, "fish-offer").getExtras().toString(), started.intent.getExtras().toString());
        // The opened callback comes from showSurvey itself, right after the availability one.
        assertEquals(Arrays.asList("available", "opened"), heard);

        sdk.showSurvey("no-such-offer");
        // An unknown offer on a live host gets the no-survey dialog instead of a screen.
        assertEquals("No surveys right now. Please come back later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // a finishing host gets no survey screen for an offer that it doesn't have
        host.finish();
        sdk.showSurvey("no-such-offer");
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void surveyScreenFollowsPageEvents() throws Exception {
        startSession(TOKEN);
        String offerUrl = player().getOffer("fish-offer").getOfferUrl();
        SurveyActivity screen = openSurvey("fish-offer").get();
        WebView web = (WebView) shadowOf(screen).getContentView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(offerUrl + "&asid=" + SessionManager.getInstance().getAppSession().getAppSessionId() + "&version=1.3.2",
                shadowOf(web).getLastLoadedUrl());

        URI offer = URI.create(offerUrl);
        String site = offer.getScheme() + "://" + offer.getHost();
        // A pre-entry link isn't loaded itself: its decoded entry_url is, and its cp_identifier
        // becomes a cookie on the offer host.
        client.shouldOverrideUrlLoading(web, site + "/sdk_pre_entry?cp_identifier=cp-9&entry_url="
                + URLEncoder.encode(site + "/survey?tid=3", "UTF-8"));
        assertEquals(site + "/survey?tid=3", shadowOf(web).getLastLoadedUrl());
        assertEquals("cp_identifier=cp-9", CookieManager.getInstance().getCookie(offer.getHost()));

        int reported = service.received("campaign_survey_urls").size();
        // A link off the offer site is reported with its URL and the cp identifier seen on entry.
        client.shouldOverrideUrlLoading(web, "https://elsewhere.example/q1");
        await(() -> service.received("campaign_survey_urls").size() > reported);
        assertEquals("https://elsewhere.example/q1", last(service.received("campaign_survey_urls")).getString("survey_url"));
        assertEquals("cp-9", last(service.received("campaign_survey_urls")).getString("cp_identifier"));

        screen.onBackPressed();
        String abandonUrl = site + "/abandon?cp_identifier=cp-9";
        // Back loads the abandon URL with that cp identifier and leaves the screen open; the error
        // on that page then finishes it.
        assertEquals(abandonUrl, shadowOf(web).getLastLoadedUrl());
        assertFalse(screen.isFinishing());
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", abandonUrl);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void completedSurveyRewardReachesListenerOnce() {
        startSession(TOKEN);
        completeSurvey("fish-offer");
        int redeemed = service.received("rewards_redeemed").size();

        // Closing the screen asks for rewards: the one reward reaches the listener and one
        // redeemed report follows.
        openSurvey("fish-offer").destroy();
        await(() -> rewards.size() == 1 && service.received("rewards_redeemed").size() == redeemed + 1 && storedQueue().isEmpty());
        assertTrue(rewards.get(0).startsWith("50 Coins 0 txn-"));

        int players = service.received("device_players").size();
        // A second close reloads the player but adds no reward, so a redeemed reward isn't
        // delivered twice.
        openSurvey("fish-offer").destroy();
        await(() -> service.received("device_players").size() == players + 1 && storedQueue().isEmpty());
        assertEquals(1, rewards.size());
    }

    @Test
    public void availabilityChangeAfterScreenClosesReachesListener() {
        // With this token, completing gem-offer and closing the screen turns availability off, and
        // the listener hears that once.
        startSession("single-token");
        completeSurvey("gem-offer");

        openSurvey("gem-offer").destroy();
        await(() -> heard.contains("not available"));
        assertEquals(Arrays.asList("available", "not available"), heard);
    }

    @Test
    public void queueIsPersistedUntilSentClearedOnUnauthorizedAndWokenByConfigure() throws Exception {
        TapResearch sdk = startSession(TOKEN);
        // While paused, requests stay in the stored queue, where the test can read them.
        RestClient.getInstance().pause();
        sdk.isSurveyAvailable();
        // The queue stores the request object itself, so its class is checked.
        assertEquals(AppImpressionRequest.class, storedQueue().get(0).getClass());

        RestClient.getInstance().resume();
        await(() -> storedQueue().isEmpty());

        RestClient.getInstance().pause();
        sdk.isSurveyAvailable();
        sdk.isSurveyAvailable();
        assertEquals(2, storedQueue().size());
        int refused = service.received("unauthorized").size();
        // The token is read at send time, so the queued requests go out under the refused token
        // and are refused.
        TapResearch.configure("unknown-token", host);
        await(() -> storedQueue().isEmpty());
        // the version request and the first impression; the second was cleared unsent
        assertEquals(refused + 2, service.received("unauthorized").size());

        // a payload that can't be built drops the queue and puts the client to sleep
        RestClient.getInstance().addRequest(new UnbuildableRequest());
        await(() -> storedQueue().isEmpty());
        sdk.isSurveyAvailable();
        Thread.sleep(1500);
        // A request added while the client sleeps stays stored, however long it waits.
        assertEquals(1, storedQueue().size());
        // the next configure wakes it: the impression and the player request are sent
        startSession(TOKEN);
    }

    @Test
    public void pollingWhileTheQueueDrainsKeepsEveryImpression() throws Exception {
        TapResearch sdk = startSession(TOKEN);
        int sent = service.received("app_impressions").size();
        int polls = 0;
        // the host adds impressions while the ticker removes the sent ones; both save the queue
        while (service.received("app_impressions").size() < sent + 3) {
            // Polls as fast as possible so that additions race the removals.
            sdk.isSurveyAvailable();
            polls++;
        }
        RestClient.getInstance().pause();
        Thread.sleep(1500);
        // Every poll is either received or still stored; e.g. 40 polls with 3 sent leaves 37
        // stored, so no save dropped an impression.
        assertEquals(polls, service.received("app_impressions").size() - sent + storedQueue().size());
    }

    @Test
    public void configureWhileARequestIsInFlightSendsItOnce() throws Exception {
        TapResearch sdk = startSession(TOKEN);
        RestClient.getInstance().pause();
        sdk.isSurveyAvailable();
        int sent = service.received("app_impressions").size();
        AppSession before = SessionManager.getInstance().getAppSession();
        synchronized (service) {
            // the service holds the impression while a new configure starts a new ticker
            RestClient.getInstance().resume();
            Thread.sleep(1500);
            // This configure arrives while the impression is still unanswered, starting a second
            // ticker beside the first.
            configure(TOKEN);
            Thread.sleep(1500);
        }
        // A new session object shows the second configure's session answer arrived.
        await(() -> SessionManager.getInstance().getAppSession() != before && storedQueue().isEmpty());
        // The held impression reached the service once, not once per ticker.
        assertEquals(sent + 1, service.received("app_impressions").size());
    }

    private static class UnbuildableRequest extends Request {
        UnbuildableRequest() {
            super("Unbuildable", "unbuildable", null);
        }

        @Override
        public void addRealtimeParameters() {
            // Throwing here makes encryptedPayload fail while the payload is built.
            throw new IllegalStateException("no payload");
        }
    }

    @Test
    public void crashIsCachedAndSentAtNextConfigure() throws Exception {
        configure(TOKEN);
        // An uncaught exception on a new thread goes to the default handler that configure
        // installed.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("fishing line snapped");
        });
        crashing.start();
        crashing.join();

        int sent = service.received("events").size();
        // The next configure finds the cached crash and sends it in an events request.
        configure(TOKEN);
        await(() -> service.received("events").size() > sent);
        JSONArray events = last(service.received("events")).getJSONArray("events");
        assertEquals(0, events.getJSONObject(0).getInt("event_type"));
        // The crash's content includes the exception's message.
        assertTrue(events.getJSONObject(0).getString("content").contains("fishing line snapped"));
    }
}
