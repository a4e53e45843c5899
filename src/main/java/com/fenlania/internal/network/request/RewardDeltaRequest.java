/*
 * Fetches campaign completes for the current player with a GET whose response is marked as a JSON
 * array, adding player ID and user identifier at realtime.
 */
package com.fenlania.internal.network.request;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.network.Callback;
import com.fenlania.internal.network.response.Player;

public class RewardDeltaRequest extends Request {

	private static final long serialVersionUID = -1751043115854095309L;

	public RewardDeltaRequest(Callback callback) {
		super("Rewards", "campaign_completes", callback);

		setRequestType(TRRequestHTTPType.TRRequestHTTPTypeGET);
		setJsonArray(true);
	}

	@Override
	public void addRealtimeParameters() {
		addPlayerID();
		addUserIdentifier();
	}

	@Override
	public boolean isForceRemoveFromQueue() {
		Player player = SessionManager.getInstance().getPlayer();

		// A player ID of 0 forces removal if the player is server-to-server or the payload lacks
		// device_player_id; any nonzero ID keeps it.
		return (player.isServerToServer() || getRequestPayloadValue("device_player_id") == null) && player.getPlayerId() == 0;
	}
}
