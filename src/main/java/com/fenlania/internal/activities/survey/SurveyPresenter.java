/*
 * Drives a survey web page: the view forwards URL-loading, page-start, page-finish and page-error
 * callbacks here, and the presenter chooses what to load, when to show or hide the progress dialog
 * and when to close. A private copy of the session player holds the offer, and it is written back
 * to the session when a pre-entry offer URL is replaced. mCpIdentifier comes from a sdk_pre_entry
 * URL or from a cookie in abandonSurvey; it is used to report off-domain URLs and to build the
 * abandon URL. mLoadingFinished and mRedirect decide whether a finish callback belongs to a
 * redirect, so the dialog is reset only after the final page.
 */
package com.fenlania.internal.activities.survey;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.network.RestClient;
import com.fenlania.internal.network.request.SurveyURLRequest;
import com.fenlania.internal.network.response.Player;
import com.fenlania.internal.util.Logger;
import com.fenlania.internal.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;

public class SurveyPresenter implements SurveyContract.Presenter {
  private final SurveyContract.View mView;
  private Player mPlayer;
  /**
   * Set by abandonSurvey; while true, handlePageError closes the view on the abandon URL and
   * resetViewForDomain keeps the dialog up on off-domain pages.
   */
  private boolean mAbandoningSurvey = false;
  private String mOfferIdentifier;
  /**
   * False from a page start or override until a finish callback arrives with no redirect pending;
   * an override while it is false marks a redirect.
   */
  private boolean mLoadingFinished = true;
  private boolean mRedirect = false;
  /**
   * Null until a sdk_pre_entry URL or the cookie read in abandonSurvey supplies it; cleared when
   * an in-domain URL is overridden normally.
   */
  private String mCpIdentifier;

  public SurveyPresenter(SurveyContract.View view, Player player, String offerIdentifier) {
    mView = view;
    mPlayer = player;
    mOfferIdentifier = offerIdentifier;
  }
  /**
   * Works on a clone of the session player, so offer edits stay local until setPlayer writes them
   * back; if cloning is refused the shared instance is used.
   */
  public SurveyPresenter(SurveyContract.View view, String offerIdentifier) {
    mView = view;


    Player player = SessionManager.getInstance().getPlayer();
    mOfferIdentifier = offerIdentifier;
    try {
      mPlayer = (Player) player.clone();
    } catch (CloneNotSupportedException e) {
      mPlayer = player;
    }
  }

  @Override
  public void handlePageError(String url) {

      /* code for abandon request */
    if (mAbandoningSurvey && url.equals(getAbandonUrl())) {
      mView.finish();
    }
  }

  /**
   * Is called whenever a link needs to be loaded.
   *
   * @param url
   */
  @Override
  public boolean shouldOverrideUrlLoading(String url) {



    /* Does the user clicks outside of the survey bounds? */
    Logger.d("WebView ShouldOverride: " + url);

    Logger.d("cpid is - "+mCpIdentifier);

    // Empty or off-domain URLs are reported with the current cp identifier when one is known, and
    // are still loaded below.
    if (TextUtils.isEmpty(url) || !isTapResearchDomain(url)) {
      if (mCpIdentifier != null) {
        SurveyURLRequest surveyURLRequest = new SurveyURLRequest(mCpIdentifier,url);
        RestClient.getInstance().addRequest(surveyURLRequest);
      }
    } else if (url.contains("sdk_pre_entry")) {
      initPreSdk(url);
      return true;
    } else {

      // When the offer still points at a pre_entry URL and this URL carries a tid query, this URL
      // becomes the offer URL and the copy is saved to the session, so getOfferUrl then starts
      // from it.
      if (url.contains("?tid=")) {
        Player.Offer offer = mPlayer.getOffer(mOfferIdentifier);
        if (offer.getOfferUrl().contains("/pre_entry?")) {
          offer.setOfferUrl(url);
          SessionManager.getInstance().setPlayer(mPlayer);
        }
      }

      mCpIdentifier = null;
    }

    // An override before the previous load finished counts as a redirect, so
    // handlePageFinishedLoading ignores the next finish callback.
    if (!mLoadingFinished) {
      Logger.d("Webview Should Override - redirect true");
      mRedirect = true;
    }

    mView.loadUrl(url);
    mLoadingFinished = false;
    return true;
  }

  /**
   * Sets the loadingFinished flag to false
   * Shows a loading dialog if the domain is tapresearch.com
   *
   * @param url
   */
  @Override
  public void handlePageStarted(String url) {
    mLoadingFinished = false;
    // Do not show loading dialog for external pages that are loaded inside the webview
    if (isTapResearchDomain(url) && url.contains("status_cb")) {
      mView.showProgressDialog();
    }

    Logger.d("Webview started loading: " + url);
  }

  /**
   * Assembles the complete url for the offer.
   *
   * @return the complete url for the offer
   */
  @Override
  public String getOfferUrl() {
    int appSessionID = SessionManager.getInstance().getAppSession().getAppSessionId();
    // Reads the session player rather than the local copy, so it sees the URL saved by
    // shouldOverrideUrlLoading.
    String offerUrl = SessionManager.getInstance().getPlayer().getOffer(mOfferIdentifier).getOfferUrl();

    // For example, an offer URL ending in ?id=7 with app session 42 becomes
    // ?id=7&asid=42&version=1.3.2.
    offerUrl = offerUrl + String.format(Locale.US, "&asid=%d&version=%s", appSessionID, "1.3.2");
    Logger.d(String.format("OfferUrl - %s", offerUrl));

    return offerUrl;
  }

  /**
   * Checks whether the url belongs to the tapresearch.com domain.
   *
   * @param url to be checked
   * @return true if url is not null, not empty and its host is missing or is tapresearch.com or one of its subdomains
   */

  @Override
  public boolean isTapResearchDomain(@Nullable String url) {
    boolean isInDomain = false;

    try {
      if (url != null && url.length() > 0) {
        // A URL without a host counts as in-domain; a string that URI.create rejects throws
        // IllegalArgumentException and leaves the result false.
        String host = URI.create(UrlUtil.getDebugUrl(url)).getHost();
        isInDomain = host == null || isTapResearchHost(host);
      }
    } catch (IllegalArgumentException e) {
      Logger.e("A non url string ", e);
    }

    return isInDomain;
  }

  private static boolean isTapResearchHost(String host) {
    String lowerHost = host.toLowerCase(Locale.US);
    // Matches the bare domain or any subdomain, ignoring case; a host that only ends in the same
    // letters without the preceding dot fails both tests.
    return lowerHost.equals("tapresearch.com") || lowerHost.endsWith(".tapresearch.com");
  }

  public void abandonSurvey() {
    mAbandoningSurvey = true;

    Player.Offer offer = mPlayer.getOffer(mOfferIdentifier);
    mView.showProgressDialog();

    // With no identifier from a pre-entry page, the cookie string is split on ';' and the text
    // after the first '=' of the first piece containing cp_identifier is used, so 'a=1;
    // cp_identifier=xyz' gives 'xyz'.
    if (mCpIdentifier == null) {
      String cookies = mView.getCookie(URI.create(offer.getOfferUrl()).getHost());

      if (cookies != null) {
        String[] cookie = cookies.split(";");
        for (String str : cookie) {
          if (str.contains("cp_identifier")) {
            String[] array = str.split("=", 2);
            mCpIdentifier = array[1];

            break;
          }
        }

      }
    }


    // The load then ends either in handlePageError, which closes the view on this URL, or in
    // handlePageFinishedLoading, which clears the flag and the dialog on an in-domain page.
    mView.loadUrl(getAbandonUrl());
  }

  public Player.Offer getOffer() {
    return mPlayer.getOffer(mOfferIdentifier);
  }
  /**
   * Keeps cp_identifier both in the field and as a cookie for abandonSurvey and off-domain
   * reports, then loads entry_url.
   */
  private void initPreSdk (String url) {
    Map<String, String> pars = UrlUtil.getQueryParams(url);
    String cpID = pars.get("cp_identifier");
    mCpIdentifier = cpID;
    mView.setCookie("cp_identifier", cpID);
    String surveyURLString = pars.get("entry_url");
    mView.loadUrl(surveyURLString);
  }

  /**
   * Decodes the offer's abandon URL and fills in {CP_IDENTIFIER}; with no identifier it returns
   * the full offer URL, and if UTF-8 decoding is unsupported it returns the raw abandon URL.
   */
  private String getAbandonUrl() {
    String abandonUrl;
    try {
      abandonUrl = URLDecoder.decode(mPlayer.getOffer(mOfferIdentifier).getAbandonUrl(), "UTF-8");

      if (abandonUrl != null && mCpIdentifier != null) {
        try {

          abandonUrl = abandonUrl.replace("{CP_IDENTIFIER}", mCpIdentifier);
        } catch (Exception e) {
          abandonUrl = getOfferUrl();
        }
      } else {
        abandonUrl = getOfferUrl();
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      abandonUrl = mPlayer.getOffer(mOfferIdentifier).getAbandonUrl();
    }

    return abandonUrl;
  }

  private void resetViewForDomain(String url) {
    boolean isTapResearchDomain = isTapResearchDomain(url);

    // The dialog is hidden unless the survey is being abandoned on an off-domain page; the first
    // in-domain finish after abandoning also clears the flag.
    if (!mAbandoningSurvey || isTapResearchDomain) {
      if (mAbandoningSurvey) {
        mAbandoningSurvey = false;
      }

      mView.hideProgressDialog();
    }
  }
  @Override
  public void handlePageFinishedLoading(String url) {

    // Trace: override A sets loading to unfinished; override B before A finishes sets mRedirect;
    // A's finish only clears mRedirect; B's finish marks loading finished and resets the view.
    if (!mRedirect) {
      mLoadingFinished = true;
    }

    if (mLoadingFinished && !mRedirect) {
      Logger.d("Webview Finished loading: " + url);
      resetViewForDomain(url);
    } else {
      Logger.d("Webview Finished loading: " + url);
      mRedirect = false;
    }
  }

}
