/*
 * Shows one offer's survey in a JavaScript-enabled WebView and passes each navigation, page-start,
 * page-finish and error event to the presenter, which decides what loads next, which cookies to
 * set and when the screen ends. The offer identifier arrives in the extra that getIntent writes;
 * onCreate builds the presenter from it and loads the presenter's offer URL. Back presses go to
 * the presenter instead of finishing, and each destroy queues a reward check and a player reload.
 */
package com.fenlania.internal.activities.survey;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlania.internal.network.PlayerCallback;
import com.fenlania.internal.network.RestClient;
import com.fenlania.internal.network.RewardCallback;
import com.fenlania.internal.network.request.PlayerRequest;
import com.fenlania.internal.network.request.RewardDeltaRequest;
import com.fenlania.internal.util.DialogUtil;

import java.net.URI;

/**
 * The survey screen: a WebView whose page events go to the SurveyPresenter.
 */
public class SurveyActivity extends Activity implements SurveyContract.View {
    private static final String EXTRA_OFFER_IDENTIFIER = "offer_identifier";

    private SurveyContract.Presenter mPresenter;
    private WebView mWebView;
    private Dialog mProgressDialog;

    /**
     * onCreate reads the offer only from this extra, so launches build their intent here.
     */
    public static Intent getIntent(Context context, String offerIdentifier) {
        return new Intent(context, SurveyActivity.class).putExtra(EXTRA_OFFER_IDENTIFIER, offerIdentifier);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView's own load, leaving the presenter to load
                // something else instead.
                return mPresenter.shouldOverrideUrlLoading(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mPresenter.handlePageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mPresenter.handlePageFinishedLoading(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mPresenter.handlePageError(failingUrl);
            }
        });
        // The WebView is ready before initPresenter, and the presenter exists before loadUrl,
        // which asks it for the URL.
        setContentView(mWebView);

        initPresenter(getIntent().getStringExtra(EXTRA_OFFER_IDENTIFIER));
        loadUrl(mPresenter.getOfferUrl());
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the screen by itself.
        mPresenter.abandonSurvey();
    }

    /**
     * Closing the survey asks for what it earned and whether offer availability changed.
     */
    @Override
    protected void onDestroy() {
        hideProgressDialog();
        // Queued on every destroy, with or without a completed survey.
        RestClient.getInstance().addRequest(new RewardDeltaRequest(new RewardCallback()));
        RestClient.getInstance().addRequest(new PlayerRequest("Player", new PlayerCallback(false)));
        super.onDestroy();
    }

    @Override
    public void initPresenter(String offerIdentifier) {
        mPresenter = new SurveyPresenter(this, offerIdentifier);
    }

    @Override
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = DialogUtil.initLoadingSpinner(this);
        }
        mProgressDialog.show();
    }

    @Override
    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public void setCookie(String key, String value) {
        String host = URI.create(mPresenter.getOffer().getOfferUrl()).getHost();
        CookieManager.getInstance().setCookie(host, key + "=" + value);
    }

    @Override
    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }
}
