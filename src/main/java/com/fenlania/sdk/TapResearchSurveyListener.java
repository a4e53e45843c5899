package com.fenlania.sdk;

/**
 * Told when survey availability changes and when the survey screen opens.
 */
public interface TapResearchSurveyListener {
    void onSurveyAvailable();

    void onSurveyNotAvailable();

    void onSurveyModalOpened();
}
