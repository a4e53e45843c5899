/*
 * Sends a survey URL with its cp identifier to campaign_survey_urls, with no callback and logging
 * disabled; both values are added at construction.
 */
package com.fenlania.internal.network.request;

public class SurveyURLRequest extends Request {

	private static final long serialVersionUID = 3485207234078086954L;

	public SurveyURLRequest(String cpIdentifier, String surveyURLString) {
		super("Track URL", "campaign_survey_urls", null);

		disableLog();

		addPayloadValue("cp_identifier", cpIdentifier);
		addPayloadValue("survey_url", surveyURLString);
	}
}
