/*
 * Keeps one process-wide session: the application and api token given to init, the device's
 * ANDROID_ID, the current host activity held weakly, the player and app session that network
 * callbacks replace, and the user identifier. Requests read the token, player, session and
 * identifier from here when they are built or sent, so init must come first. init starts a chain
 * on the shared RestClient: a version request whose success queues a player request, while
 * registerAppSession queues the app session request whose answer replaces the app session.
 * Uncaught crashes are cached by a default handler and sent at the next init with the pending
 * events.
 */
package com.fenlania.internal;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.fenlania.internal.events.Event;
import com.fenlania.internal.events.EventBuilder;
import com.fenlania.internal.events.EventsCacheManager;
import com.fenlania.internal.network.Callback;
import com.fenlania.internal.network.PlayerCallback;
import com.fenlania.internal.network.RestClient;
import com.fenlania.internal.network.request.AppSessionRequest;
import com.fenlania.internal.network.request.EventsRequest;
import com.fenlania.internal.network.request.PlayerRequest;
import com.fenlania.internal.network.request.Request;
import com.fenlania.internal.network.request.VersionRequest;
import com.fenlania.internal.network.response.AppImpression;
import com.fenlania.internal.network.response.AppSession;
import com.fenlania.internal.network.response.Player;
import com.fenlania.internal.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

/**
 * Process-wide session state: the application, api token, device, player and app session, and the
 * crash events of this and earlier runs.
 */
public final class SessionManager {
    /**
     * Created with the class, so getInstance never returns null and all callers share this one
     * state.
     */
    private static final SessionManager INSTANCE = new SessionManager();

    /**
     * Buffers events; once init sets its flush listener, the batches it hands back go out through
     * sendEvents.
     */
    private final EventsCacheManager mEventsCacheManager = new EventsCacheManager();
    private Application mMainApplication;
    private String mApiToken;
    private boolean mConfigured;
    private String mAdvertisingID;
    /**
     * Held weakly so a finished host can be collected; it starts empty, so getCurrentActivity
     * returns null until configure stores an activity.
     */
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);
    /**
     * Non-null placeholders until the player and app session answers replace them through
     * setPlayer and setAppSession.
     */
    private Player mPlayer = new Player();
    private AppSession mAppSession = new AppSession();
    private AppImpression mAppImpression;
    private String mUserIdentifier;
    /**
     * Stops repeated init calls from wrapping the default handler again.
     */
    private boolean mCrashHandlerInstalled;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * The application is kept first, since RestClient, SharedPreferencesUtil and
     * DevelopmentConfigUtil read it as soon as they are touched.
     */
    public void init(Application application, String apiToken) {
        mMainApplication = application;
        mApiToken = apiToken;
        mConfigured = true;
        // Read anew on every init, so a changed ANDROID_ID is picked up only by the next
        // configure.
        mAdvertisingID = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);

        mEventsCacheManager.setOnRequireFlush(new EventsCacheManager.OnRequireFlush() {
            @Override
            public void onFlushEvents(List<Event> events) {
                sendEvents(events);
            }
        });
        // The handler is installed before the cached crash is sent, so a crash during that send is
        // caught as well.
        installCrashHandler();
        sendCachedCrashEvent();

        // Each init resets and resumes the shared client before committing the version request,
        // which is how a new configure wakes a paused or sleeping queue in the tests.
        RestClient.getInstance().reset();
        RestClient.getInstance().resume();
        RestClient.getInstance().commitRequest(new VersionRequest(new VersionCallback()));
    }

    private void installCrashHandler() {
        if (mCrashHandlerInstalled) {
            return;
        }
        mCrashHandlerInstalled = true;

        // The earlier handler is captured once and called after caching, so the platform's or
        // host's own crash handling still runs.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Only cached here, not sent; sendCachedCrashEvent delivers it at the next init.
                mEventsCacheManager.cacheCrashEvent(
                        new EventBuilder(Event.CRASH_EVENT, SessionManager.this, mMainApplication).setContent(throwable).create());
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * A crash cached by an earlier run leaves its cache and is sent with the events that earlier
     * sends failed to deliver.
     */
    private void sendCachedCrashEvent() {
        Event crashEvent = mEventsCacheManager.getCrashEventCache();
        if (crashEvent != null) {
            // Clearing the crash cache before adding the event means a later init won't find and
            // add the same crash again; it then goes out with everything getEvents holds, in one
            // request.
            mEventsCacheManager.cacheCrashEvent(null);
            mEventsCacheManager.addEvent(crashEvent);
            sendEvents(mEventsCacheManager.getEvents());
        }
    }

    private void sendEvents(List<Event> events) {
        RestClient.getInstance().commitRequest(new EventsRequest("Events", events, new EventsCallback()));
    }

    public void registerAppSession() {
        // Added to the queue rather than committed, and it carries the current player's offers, so
        // it reports whatever offers the last player answer left; the id from its answer tags
        // later impressions.
        RestClient.getInstance().addRequest(new AppSessionRequest(getPlayer().getOffers(), new AppSessionCallback()));
    }

    public Application getMainApplication() {
        return mMainApplication;
    }

    public String getApiToken() {
        return mApiToken;
    }

    public boolean isConfigured() {
        return mConfigured;
    }

    public String getAdvertisingID() {
        return mAdvertisingID;
    }

    @Nullable
    public Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    public boolean isAlive() {
        // A host that has been collected or is finishing counts as not alive.
        Activity activity = getCurrentActivity();
        return activity != null && !activity.isFinishing();
    }

    public Player getPlayer() {
        return mPlayer;
    }

    public void setPlayer(Player player) {
        mPlayer = player;
    }

    public AppSession getAppSession() {
        return mAppSession;
    }

    public void setAppSession(AppSession appSession) {
        mAppSession = appSession;
    }

    public void setAppImpression(AppImpression appImpression) {
        mAppImpression = appImpression;
    }

    public String getUserIdentifier() {
        return mUserIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        mUserIdentifier = userIdentifier;
    }

    //
    // Private Classes
    //
    private static class VersionCallback implements Callback {
        /**
         * Callbacks are serializable because a persisted request stores its callback with the
         * queue.
         */
        private static final long serialVersionUID = -2358409283759824306L;

        @Override
        public void onCallSuccess(Request request, JSONObject response) {
            if (response == null) {
                return;
            }
            // The status number indexes the enum's declared order, so the answer's numbers must
            // follow that order.
            VersionRequest.TRVersionStatus status = VersionRequest.TRVersionStatus.values()[response.optInt("status")];
            // An update-now status ends the chain here: no player request is queued, so no offers
            // load.
            if (status == VersionRequest.TRVersionStatus.TRVersionStatusUpdateNow) {
                Logger.e("This SDK version no longer works. Please update it now.");
                return;
            }
            if (status == VersionRequest.TRVersionStatus.TRVersionStatusUpdateAvailable) {
                Logger.w("A new SDK version is available.");
            }
            // Queued only after a version answer that isn't update-now; this load passes true,
            // while SurveyActivity's reload passes false.
            RestClient.getInstance().addRequest(new PlayerRequest("Player", new PlayerCallback(true)));
        }

        @Override
        public void onCallFailed(Request request, Throwable error) {
        }
    }

    private static class AppSessionCallback implements Callback {
        private static final long serialVersionUID = 6203541783360921748L;

        @Override
        public void onCallSuccess(Request request, JSONObject response) {
            // A null answer keeps the previous session and its id.
            if (response != null) {
                SessionManager.getInstance().setAppSession(new AppSession(response));
            }
        }

        @Override
        public void onCallFailed(Request request, Throwable error) {
        }
    }

    private static class EventsCallback implements Callback {
        private static final long serialVersionUID = -7716904413252405528L;

        @Override
        public void onCallSuccess(Request request, JSONObject response) {
            // The events cache is told the outcome; what happens to the sent events is its
            // decision.
            SessionManager.getInstance().mEventsCacheManager.sendEventsSuccess();
        }

        @Override
        public void onCallFailed(Request request, Throwable error) {
            SessionManager.getInstance().mEventsCacheManager.sendEventsFail();
        }
    }
}
