/*
 * Reports rewards as redeemed; the player id and user identifier are read when it is sent, not
 * when it is built.
 */
package com.fenlania.internal.network.request;

import com.fenlania.internal.network.Callback;

public class RewardRedeemedRequest extends Request {

	private static final long serialVersionUID = 7408113589360425617L;

	public RewardRedeemedRequest(Callback callback) {
		super("Rewards Redeemed", "rewards_redeemed", callback);
	}

	@Override
	public void addRealtimeParameters() {
		addPlayerID();
		addUserIdentifier();
	}
}
