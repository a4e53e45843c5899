package com.fenlania.internal.network;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.SurveyListenerManager;
import com.fenlania.internal.network.request.Request;
import com.fenlania.internal.network.response.Player;
import com.fenlania.internal.util.Logger;
import com.fenlania.sdk.TapResearchSurveyListener;

import org.json.JSONObject;

/**
 * this is a class that updates user info
 */
public class PlayerCallback implements Callback {
    
    private static final long serialVersionUID = 2873668375631498354L;
    private final boolean mNewSession;
    
    /**
     * Player callback constructor
     *
     * @param newSession indicate if newSession started.
     */
    public PlayerCallback(boolean newSession) {
        this.mNewSession = newSession;
    }
    
    /**
     * The request was executed successfully
     *
     * @param request  the request object
     * @param response the response object
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCallSuccess(Request request, JSONObject response) {
        
        if (response != null) {
            TapResearchSurveyListener surveyListener = SurveyListenerManager.getInstance().getSurveyListener();
            Player oldPlayer = SessionManager.getInstance().getPlayer();
            Player newPlayer = new Player(response);
            // Compares against the stored player before it is replaced below, so a change in offer
            // state fires exactly one listener call.
            if (mNewSession || oldPlayer.hasOffer() != newPlayer.hasOffer()) {
                // notify only on a new session or when offer availability changed
                if (surveyListener != null) {
                    if (newPlayer.hasOffer()) {
                        surveyListener.onSurveyAvailable();
                    } else {
                        Logger.i("No avilable survyes - " + response.toString());
                        surveyListener.onSurveyNotAvailable();
                    }
                }
            }
            // Stored even when no listener is set, so later comparisons use this response.
            SessionManager.getInstance().setPlayer(newPlayer);
            // The app session is registered only after the new player has been saved.
            if (mNewSession) {
                SessionManager.getInstance().registerAppSession();
            }
        } else {
            // Nothing is stored and no listener is told when the response is missing.
            Logger.e("TRLogTag", "Empty response");
        }
    }
    
    /**
     * The request was failed for some reason
     *
     * @param request   the request object
     * @param throwable the exception
     */
    @Override
    public void onCallFailed(Request request, Throwable throwable) {
        
        // do nothing
    }
}
