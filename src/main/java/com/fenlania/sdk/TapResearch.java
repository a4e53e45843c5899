/*
 * Declares the SDK's public calls; configure stores the given activity as the session's current
 * one and returns what Main's init builds from the activity's application, and later calls go
 * through that returned instance.
 */
package com.fenlania.sdk;

import android.app.Activity;
import android.app.Application;

import com.fenlania.internal.Main;
import com.fenlania.internal.SessionManager;

import java.util.List;

/**
 * The SDK's public surface. The host app calls configure from its main activity's onCreate.
 */
public abstract class TapResearch {

    public static TapResearch configure(String apiToken, Activity activity) {
        // Stored before init, so anything init starts already has a current activity; a second
        // configure replaces it and runs init again.
        SessionManager.getInstance().setCurrentActivity(activity);
        return Main.getInstance().init(apiToken, activity.getApplication());
    }

    public abstract TapResearch init(String clientKey, Application application);

    public abstract List<String> getOffers();

    public abstract boolean isSurveyAvailable();

    public abstract boolean isSurveyAvilable(String offerIdentifier);

    public abstract void showSurvey();

    public abstract void showSurvey(String offerIdentifier);

    public abstract void handleRewards(List rewardsToPush);

    public abstract void setUniqueUserIdentifier(String userIdentifier);

    public abstract void setOnRewardListener(TapResearchOnRewardListener rewardListener);

    public abstract void setSurveyListener(TapResearchSurveyListener trSurveyListener);
}
