/*
 * Sends offer reasons to the app_sessions endpoint. The constructor copies each offer into its own
 * map with offer_reason and reason_comment keys. Trigger time and version go into the persisted
 * payload, while player ID and the offer list are added as realtime parameters.
 */
package com.fenlania.internal.network.request;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.network.Callback;
import com.fenlania.internal.network.response.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppSessionRequest extends Request {

	private static final long serialVersionUID = 8416631092286172980L;

	/**
	 * One map per offer, filled in the constructor; an empty offer list leaves it empty but still
	 * sent as offers.
	 */
	private List<Map<String, Object>> 		mOffers = new ArrayList<Map<String,Object>>();

	public AppSessionRequest(List<Player.Offer> offers, Callback callback) {
		super("Sessions", "app_sessions", callback);

		Map<String, Object> offer;
		for (Player.Offer o : offers) {
			offer = new HashMap<String, Object>();
			offer.put("offer_reason", o.getOfferReason());
			offer.put("reason_comment", o.getReasonComment());
			mOffers.add(offer);
		}
	}

	@Override
	public void buildPersistedPayload() {
		addTriggeredAt();
		addVersion();

	}

	@Override
	public void addRealtimeParameters() {
		addPlayerID();
		addPayloadValue("offers", mOffers);

	}

	@Override
	public boolean isForceRemoveFromQueue() {
		// True only when the payload has no device_player_id and the session player's ID is still
		// 0; if either one is present, this returns false.
		return getRequestPayloadValue("device_player_id") == null && SessionManager.getInstance().getPlayer().getPlayerId() == 0;
	}
}
