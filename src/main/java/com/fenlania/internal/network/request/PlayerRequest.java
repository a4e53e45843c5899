/*
 * Requests the device_players endpoint, adding the user identifier, the session's advertising ID
 * as device_identifier, and the version as realtime parameters.
 */
package com.fenlania.internal.network.request;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.network.Callback;

public class PlayerRequest extends Request {

	private static final long serialVersionUID = -5819399172570269157L;

	public PlayerRequest(String requestName, Callback callback) {
		super(requestName, "device_players", callback);
	}

	@Override
	public void addRealtimeParameters() {
		addUserIdentifier();
		addPayloadValue("device_identifier", SessionManager.getInstance().getAdvertisingID());

		addVersion();
	}

	@Override
	public boolean isForceRemoveFromQueue() {
		// Reports forced removal whenever the session has no advertising ID to send.
		return SessionManager.getInstance().getAdvertisingID() == null;
	}

}
