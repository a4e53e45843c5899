/*
 * Reports one offer's impression, tagged with the app session id current at construction; the
 * device player id is added only at send time, so it follows the latest player answer.
 */
package com.fenlania.internal.network.request;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.network.Callback;
import com.fenlania.internal.network.response.Player;

public class AppImpressionRequest extends Request {

	private static final long serialVersionUID = -3260972945417205364L;

	public AppImpressionRequest(Player.Offer offer, Callback callback) {
		super("Impression", "app_impressions", callback);

		addPayloadValue("offer_identifier", offer.getIdentifier());
		addPayloadValue("app_session_id", SessionManager.getInstance().getAppSession().getAppSessionId());
	}

	@Override
	public void addRealtimeParameters() {
		addPlayerID();
	}
}
