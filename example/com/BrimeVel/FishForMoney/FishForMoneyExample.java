package com.BrimeVel.FishForMoney;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.activities.survey.SurveyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import surveyservice.SurveyService;

/**
 * Runs the host app under Robolectric against the stand-in survey service:
 * mvn -q test -Dtest=FishForMoneyExample
 */
@RunWith(RobolectricTestRunner.class)
public class FishForMoneyExample {

    @Test
    public void run() throws Exception {
        SurveyService.start(18461);
        // The device's part: Robolectric's device has no ANDROID_ID until one is put there.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "fish-device-1");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The SDK answers on the main looper; the app session follows the availability call.
        for (int i = 0; i < 400 && !(activity.availabilityHeard
                && SessionManager.getInstance().getAppSession().getAppSessionId() != 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("isSurveyAvailable: " + activity.tapResearch.isSurveyAvailable());
        System.out.println("getOffers: " + activity.tapResearch.getOffers());

        activity.tapResearch.showSurvey();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, started).setup().get();
        System.out.println("Survey URL: " + shadowOf((WebView) shadowOf(survey).getContentView()).getLastLoadedUrl());
    }
}
