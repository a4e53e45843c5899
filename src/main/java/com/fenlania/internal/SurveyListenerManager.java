/*
 * Holds one survey listener for the whole process; each set replaces the previous one, and
 * getSurveyListener returns null until the host sets one, so callers check before using it.
 */
package com.fenlania.internal;

import com.fenlania.sdk.TapResearchSurveyListener;

/**
 * Holds the host app's survey listener for the whole process.
 */
public final class SurveyListenerManager {
    private static final SurveyListenerManager INSTANCE = new SurveyListenerManager();

    private TapResearchSurveyListener mSurveyListener;

    private SurveyListenerManager() {
    }

    public static SurveyListenerManager getInstance() {
        return INSTANCE;
    }

    public TapResearchSurveyListener getSurveyListener() {
        return mSurveyListener;
    }

    public void setSurveyListener(TapResearchSurveyListener surveyListener) {
        mSurveyListener = surveyListener;
    }
}
