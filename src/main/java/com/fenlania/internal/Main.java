/*
 * Acts as the single survey entry point: it passes session setup to SessionManager, reads the
 * player and its offers from it, and queues network work on RestClient. Availability checks first
 * require a configured session and an abandon URL on every offer, then may queue an impression
 * request, then test for an offer. Showing a survey opens SurveyActivity from the session's
 * current activity, or shows a no-offer dialog when there is nothing to open. Rewards go to the
 * registered reward listener, after which one redeemed request is queued; its success clears the
 * stored rewards.
 */
package com.fenlania.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.fenlania.R;
import com.fenlania.internal.activities.survey.SurveyActivity;
import com.fenlania.internal.network.Callback;
import com.fenlania.internal.network.RestClient;
import com.fenlania.internal.network.request.AppImpressionRequest;
import com.fenlania.internal.network.request.Request;
import com.fenlania.internal.network.request.RewardRedeemedRequest;
import com.fenlania.internal.network.response.AppImpression;
import com.fenlania.internal.network.response.Player;
import com.fenlania.internal.network.response.Reward;
import com.fenlania.internal.util.Logger;
import com.fenlania.internal.util.SharedPreferencesUtil;
import com.fenlania.sdk.TapResearch;
import com.fenlania.sdk.TapResearchOnRewardListener;
import com.fenlania.sdk.TapResearchSurveyListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Main extends TapResearch {
    /**
     * Created once when the class loads; getInstance and getTestInstance both return this object,
     * so listener state is shared by every caller.
     */
    private static final Main SHARED_MANAGER = new Main();

    /**
     * While null, handleRewards only logs an error and queues no redeemed request.
     */
    private TapResearchOnRewardListener mRewardListener;

    public static TapResearch getInstance() {
        return SHARED_MANAGER;
    }

    public static Main getTestInstance() {
        return SHARED_MANAGER;
    }

    @Override
    public Main init(String clientKey, Application application) {
        SessionManager.getInstance().init(application, clientKey);

        return this;
    }

    /**
     * Any offer without an abandon URL makes the result false. Otherwise a null identifier asks
     * whether the player has any offer, and a non-null one asks about that offer only. The
     * server-to-server warning just logs and does not change the result.
     */
    private boolean hasOffer(Player player, @Nullable String offerIdentifier) {
        String userIdentifier = SessionManager.getInstance().getUserIdentifier();

        if (player.hasOffer() && player.isServerToServer() && ((userIdentifier == null) || userIdentifier.equals(""))) {
            Logger.e("You opted for server to server postback on complete. Please use the setUniqueUserIdentifier method to pass in a unique user identifier.");
        }

        boolean hasOffer;

        // An empty offer list passes this check without returning.
        for (Player.Offer o : player.getOffers()) {
            if (o.getAbandonUrl() == null) {
                Logger.d("abandonURL is null");
                return false;
            }
        }

        if(offerIdentifier == null) {
            hasOffer = player.hasOffer();
        } else  {
            hasOffer = player.hasOffer(offerIdentifier);
        }

        Logger.d("hasOffer - " + hasOffer);
        return  hasOffer;
    }

    @Override
    public List<String> getOffers()
    {
        // Identifiers keep the player's offer order, and the list is empty when no survey is
        // available; the availability call also queues an impression request.
        List<String> offers = new ArrayList<>();

        if(isSurveyAvailable()) {
            for (Player.Offer offer : SessionManager.getInstance().getPlayer().getOffers()) {
                offers.add(offer.getIdentifier());
            }
        }
        return offers;
    }



    @Override
    public boolean isSurveyAvailable()
    {
        // Passes true for sendImpression, so every public availability check can queue an
        // impression request for the first offer.
        return isSurveyAvailable(SessionManager.getInstance().getPlayer(),true,null);
    }

    @Override
    public boolean isSurveyAvilable(String offerIdentifier)
    {
        return isSurveyAvailable(SessionManager.getInstance().getPlayer(),true,offerIdentifier);
    }


    /**
     * The order is configured check, abandon-URL check, optional impression, then hasOffer. The
     * abandon-URL test runs on the passed player, while the impression uses the session's player.
     */
    public boolean isSurveyAvailable(Player player, boolean sendImpression,@Nullable String offerIdentifier)
    {
        // Surveys are unavailable until the session is configured.
        if (!SessionManager.getInstance().isConfigured()) {
            return false;
        }

        for (Player.Offer o : player.getOffers()) {
            if (o.getAbandonUrl() == null) {
                Logger.d("abandonURL is null");
                return false;
            }
        }

        if (sendImpression) {
            Player.Offer offer = null;
            if(offerIdentifier != null) {
                offer =  SessionManager.getInstance().getPlayer().getOffer(offerIdentifier);
            } else {
                if(SessionManager.getInstance().getPlayer().getOffers().size() > 0 ) {
                    offer = SessionManager.getInstance().getPlayer().getOffers().get(0);
                }

                // Runs only on the null-identifier path and warns when there is more than one
                // offer to choose from.
                checkForMultipleOffers() ;
            }
                // With no offers, or no offer returned for the identifier, no impression request
                // is sent.
                if (offer != null) {

                    AppImpressionRequest appImpressionRequest = new AppImpressionRequest(offer, new ImpressionCallback());
                            RestClient.getInstance().addRequest(appImpressionRequest);

                }
            }

        return hasOffer(player,offerIdentifier);
    }

    @Override
    public void showSurvey()
    {
        // Only the first offer is opened; with zero offers nothing is shown, but the
        // multiple-offer check still runs.
        if(SessionManager.getInstance().getPlayer().getOffers().size() > 0) {
            Player.Offer offer = SessionManager.getInstance().getPlayer().getOffers().get(0);
           showSurvey(offer.getIdentifier());
        }

        checkForMultipleOffers();

    }

    @Override
    public void showSurvey(String offerIdentifier)
    {
        Player player = SessionManager.getInstance().getPlayer();

        // There are three outcomes: with no activity it only logs; with no offer it shows a
        // dialog, if the host is still alive; otherwise it starts SurveyActivity.
        if (SessionManager.getInstance().getCurrentActivity() == null) {
            Logger.e("No activity found. Did you call TapResearch.configure method from your mainActivity onCreate() method?");
        } else if (!hasOffer(player, offerIdentifier)) {
            // A finishing host can't show the dialog, and there is no offer to open.
            if (!SessionManager.getInstance().isAlive()) {
                return;
            }
            // The dialog text is the player's message stored under the key "no_offer".
            String noOfferMsg = player.getMessageForKey("no_offer");

            AlertDialog alertDialog = new AlertDialog
                .Builder(SessionManager.getInstance().getCurrentActivity())
                .create();

            alertDialog.setMessage(noOfferMsg);

            alertDialog.setButton( DialogInterface.BUTTON_NEUTRAL, SessionManager.getInstance().getCurrentActivity().getString(R.string.ok_caps),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
            );

            alertDialog.show();
        } else {
            // An activity is present and time to show the survey
            final Activity activity = SessionManager.getInstance().getCurrentActivity();
            Intent intent = SurveyActivity.getIntent(activity,offerIdentifier);
            // Started for result, so the result comes back to the host activity's onActivityResult
            // with this request code.
            activity.startActivityForResult(intent, 16897);

            // The listener is told the modal opened right after the start request, not once the
            // survey is on screen.
            TapResearchSurveyListener surveyListener = SurveyListenerManager.getInstance().getSurveyListener();
            if (surveyListener != null) {
                surveyListener.onSurveyModalOpened();
            }
        }
    }


    private void checkForMultipleOffers() {
        // With zero or one offer, nothing is logged.
        if (SessionManager.getInstance().getPlayer().getOffers().size() > 1){
            Logger.w("Please use showSurvery(offerIdentifier to ");
        }
    }

    @Override
    public void handleRewards(List rewardsToPush)
    {
        if (this.mRewardListener != null) {
            // Every element is cast to Reward, so a list holding another type throws
            // ClassCastException partway through the notifications.
            Logger.d(String.format(Locale.getDefault(), "Rewarding User: %d rewards", rewardsToPush.size()));
            for (Object object : rewardsToPush) {
                Logger.d("Reward Received");
                Reward reward = (Reward) object;
                this.mRewardListener.onDidReceiveReward(
                        reward.getRewardAmount(),
                        reward.getTransactionIdentifier(),
                        reward.getCurrencyName(),
                        reward.getPayoutType());
            }

            // One redeemed request is queued per call, whatever the count, even for an empty list.
            RewardRedeemedRequest rrRequest = new RewardRedeemedRequest(new RewardRedeemedCallback());

            RestClient.getInstance().addRequest(rrRequest);
        } else {
            Logger.e("TapResearchOnRewardListener is null. Your app will not be notified when users earn a reward.");
        }
    }

    @Override
    public void setUniqueUserIdentifier(String userIdentifier) {
        // Null or empty input is only logged, and any earlier identifier stays in the session.
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            Logger.e("userIdentifier cannot be nil or blank.");
        } else {
            SessionManager.getInstance().setUserIdentifier(userIdentifier);
        }
    }

    @Override
    public void setOnRewardListener(TapResearchOnRewardListener rewardListener) {
        // Stores the listener on the shared instance, which is where handleRewards reads it.
        SHARED_MANAGER.mRewardListener = rewardListener;
    }

    @Override
    public void setSurveyListener(TapResearchSurveyListener trSurveyListener) {
        // Kept by SurveyListenerManager; showSurvey reads it back to report the modal opening.
        SurveyListenerManager.getInstance().setSurveyListener(trSurveyListener);
    }

    //
    // Private Classes
    //
    private static class RewardRedeemedCallback implements Callback {
        private static final long serialVersionUID = -5362091851634208127L;

        @Override
        public void onCallSuccess(Request request, JSONObject response) {
            // Storing null under this key clears the saved rewards once the server accepts the
            // redemption.
            SharedPreferencesUtil.storeObject("TR Rewards Key", null);
        }

        @Override
        public void onCallFailed(Request request, Throwable error) {
        }
    }

    private static class ImpressionCallback implements Callback {
        private static final long serialVersionUID = 241648632387895521L;

        @Override
        public void onCallSuccess(Request request, JSONObject response) {
            // A null response leaves the session's earlier impression unchanged, and failed calls
            // are ignored.
            if (response != null) {
                AppImpression appImpression = new AppImpression(response);
                SessionManager.getInstance().setAppImpression(appImpression);
            }
        }

        @Override
        public void onCallFailed(Request request, Throwable error) {
        }

    }
}
