/*
 * Base for Robolectric tests that drive the SDK against the local SurveyService on port 18461 with
 * a new Activity as host. Before each test it starts the service, sets a random ANDROID_ID and
 * builds the host. configure attaches listeners that record callbacks into heard and rewards, and
 * startSession also waits until a new app session exists and no requests remain stored. await is
 * the one way tests wait: it runs main-looper work and polls a condition. After each test,
 * RestClient is paused and cleared when the SDK holds a main application.
 */
package com.fenlania;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.network.RestClient;
import com.fenlania.internal.network.response.AppSession;
import com.fenlania.internal.network.response.Player;
import com.fenlania.internal.util.SharedPreferencesUtil;
import com.fenlania.sdk.TapResearch;
import com.fenlania.sdk.TapResearchSurveyListener;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import surveyservice.SurveyService;

/**
 * Starts the stand-in service and a host activity on a new device, so each test has a new player.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * completeSurvey builds its URL from SERVICE, so the port here has to match the one passed to
     * SurveyService.start below.
     */
    protected static final String SERVICE = "http://127.0.0.1:18461";
    protected static final String TOKEN = "fish-token";

    protected SurveyService service;
    protected Activity host;
    /**
     * JUnit makes a new instance for each test method, so heard and rewards start empty in each
     * test; heard keeps callback names in arrival order.
     */
    protected final List<String> heard = new ArrayList<>();
    protected final List<String> rewards = new ArrayList<>();

    @Before
    public void startServiceAndHost() throws Exception {
        service = SurveyService.start(18461);
        // Set before the host is built and before any test calls configure.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopRestClient() {
        // With no main application in SessionManager, RestClient is left alone, which covers tests
        // that never configure the SDK.
        if (SessionManager.getInstance().getMainApplication() != null) {
            // Pause, clear and reset run in this order so the next test starts with RestClient's
            // request list emptied.
            RestClient.getInstance().pause();
            RestClient.getInstance().removeAllRequests();
            RestClient.getInstance().reset();
        }
    }

    protected TapResearch configure(String token) {
        TapResearch sdk = TapResearch.configure(token, host);
        sdk.setSurveyListener(new TapResearchSurveyListener() {
            @Override
            public void onSurveyAvailable() {
                heard.add("available");
            }

            @Override
            public void onSurveyNotAvailable() {
                heard.add("not available");
            }

            @Override
            public void onSurveyModalOpened() {
                heard.add("opened");
            }
        });
        // The listener's arguments come as amount, transaction, currency, payoutType, but the
        // recorded string orders them as amount, currency, payout type, transaction, each
        // separated by one space.
        sdk.setOnRewardListener((amount, transaction, currency, payoutType) ->
                rewards.add(amount + " " + currency + " " + payoutType + " " + transaction));
        return sdk;
    }

    /**
     * Configures and waits for the player, the app session and an empty queue.
     */
    protected TapResearch startSession(String token) {
        // Captured before configuring so the wait can tell a new AppSession from one left by an
        // earlier test; the check compares references with !=, not equals.
        AppSession before = SessionManager.getInstance().getAppSession();
        TapResearch sdk = configure(token);
        // Both must hold at once: a different session object, and no requests left in the
        // persisted queue.
        await(() -> SessionManager.getInstance().getAppSession() != before && storedQueue().isEmpty());
        return sdk;
    }

    protected static Player player() {
        return SessionManager.getInstance().getPlayer();
    }

    protected static List<?> storedQueue() {
        List<?> queue = SharedPreferencesUtil.retrieveObjectForKey("TR Requests Key", ArrayList.class);
        // A missing key gives null, which becomes an empty list so callers can use isEmpty or get
        // without a null check.
        return queue == null ? new ArrayList<>() : queue;
    }

    /**
     * The survey site's part: the player finishes a survey of the offer.
     */
    protected static void completeSurvey(String offerIdentifier) {
        // code() makes HttpRequest send the request and read the status; the status itself is
        // ignored, so an error answer goes unnoticed here.
        HttpRequest.get(SERVICE + "/survey_complete?player=" + player().getPlayerId() + "&offer=" + offerIdentifier).code();
    }

    /**
     * Each round first idles the main looper so posted callbacks run, then checks; up to 300
     * rounds with 50 ms sleeps gives roughly 15 seconds before failing.
     */
    protected static void await(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError so the test fails instead of the wait
                // continuing.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
