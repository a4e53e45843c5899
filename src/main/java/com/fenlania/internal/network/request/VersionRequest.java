package com.fenlania.internal.network.request;

import com.fenlania.internal.network.Callback;

public class VersionRequest extends Request {

	/**
	 * SDK Version status.
	 */
	public enum TRVersionStatus {
		TRVersionStatusOK, 					// The SDK is up to date
		TRVersionStatusUpdateAvailable, 	// The SDK has a new update available.
		TRVersionStatusUpdateNow 			// The SDK is not working, update now.
	}

	private static final long serialVersionUID = -1050553357330048382L;

	public VersionRequest(Callback callback) {
		super("Version", "versions", callback);

		disableQueue();
	}

	@Override
	public void addRealtimeParameters() {
		addVersion();
	}
}
