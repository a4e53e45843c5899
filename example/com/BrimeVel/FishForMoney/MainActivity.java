/*
 * Configures the SDK when the activity is created and wires listeners that print availability,
 * survey-opened and reward events. TapResearch.configure must come before the other calls, since
 * they act on the instance it returns. The user identifier is "angler-" followed by the device's
 * ANDROID_ID, so an unset ID gives "angler-null".
 */
package com.BrimeVel.FishForMoney;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;

import com.fenlania.sdk.TapResearch;
import com.fenlania.sdk.TapResearchOnRewardListener;
import com.fenlania.sdk.TapResearchSurveyListener;

/**
 * The host app's main activity, doing the host's part: it configures the SDK in onCreate.
 */
public class MainActivity extends Activity {
    static final String API_TOKEN = "fish-token";

    TapResearch tapResearch;
    /**
     * Set by either availability callback; volatile so that a write from a listener is seen by a
     * polling reader on another thread.
     */
    volatile boolean availabilityHeard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tapResearch = TapResearch.configure(API_TOKEN, this);
        tapResearch.setUniqueUserIdentifier("angler-" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        tapResearch.setSurveyListener(new TapResearchSurveyListener() {
            @Override
            public void onSurveyAvailable() {
                System.out.println("Listener: survey available");
                availabilityHeard = true;
            }

            @Override
            public void onSurveyNotAvailable() {
                System.out.println("Listener: no survey available");
                availabilityHeard = true;
            }

            @Override
            public void onSurveyModalOpened() {
                System.out.println("Listener: survey opened");
            }
        });
        tapResearch.setOnRewardListener(new TapResearchOnRewardListener() {
            @Override
            public void onDidReceiveReward(int rewardAmount, String transactionIdentifier, String currencyName, int payoutType) {
                System.out.println("Reward: " + rewardAmount + " " + currencyName + " (" + transactionIdentifier + ")");
            }
        });
    }
}
