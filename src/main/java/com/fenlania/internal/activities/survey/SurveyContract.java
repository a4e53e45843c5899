/*
 * Defines the two sides of the survey screen: the View loads pages, handles cookies and shows the
 * progress dialog, and the Presenter receives its page events and URLs and decides what the view
 * loads next or when it closes.
 */
package com.fenlania.internal.activities.survey;

import com.fenlania.internal.network.response.Player;

public interface SurveyContract {
  interface View {
    void hideProgressDialog();
    void showProgressDialog();
    void loadUrl(String url);
    void setCookie(String key, String value);
    String getCookie(String url);
    void initPresenter(String offerIdentifier);
    void finish();
  }

  interface Presenter {
    void handlePageError(String url);
    boolean shouldOverrideUrlLoading(String url);
    void handlePageFinishedLoading(String url);
    Player.Offer getOffer();
    void handlePageStarted(String url);
    boolean isTapResearchDomain(String url);
    void abandonSurvey();
    String getOfferUrl();
  }
}
