/*
 * Base for the SDK's requests: a name, relative URL, callback, HTTP method and queue flags around
 * a key-value payload. Subclasses fill the payload in two stages: buildPersistedPayload while the
 * constructor runs, and addRealtimeParameters each time encryptedPayload is called at send time.
 * encryptedPayload then adds the api token and turns the whole map into one encrypted, base64
 * parameter.
 */
package com.fenlania.internal.network.request;

import android.util.Base64;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.network.Callback;
import com.fenlania.internal.util.TimeUtil;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of every SDK request. Serializable, so it is persisted with the RestClient queue, payload
 * and callback included.
 */
public abstract class Request implements Serializable {

	private static final long serialVersionUID = 5139480127836105829L;

	/**
	 * The same iteration count that CallbackObject decrypts answers with.
	 */
	private static final int PBKDF2_ITERATIONS = 10000;
	private static final String REQUEST_ENCRYPTION_PASSWORD = "REQUEST_ENCRYPTION_PASSWORD";

	public enum TRRequestHTTPType {
		TRRequestHTTPTypeGET,
		TRRequestHTTPTypePOST
	}

	private final String mName;
	private final String mRelativeUrl;
	private final Callback mCallback;
	/**
	 * Persisted with the queue and turned into JSON when sent, so values must be serializable and
	 * of types JSONObject can write.
	 */
	private final HashMap<String, Object> mPayload = new HashMap<String, Object>();
	private TRRequestHTTPType mHttpType = TRRequestHTTPType.TRRequestHTTPTypePOST;
	private boolean mCanQueue = true;
	private boolean mPostResponse = true;
	private boolean mShouldLog = true;
	private boolean mJsonArray = false;

	public Request(String name, String relativeUrl, Callback callback) {
		mName = name;
		mRelativeUrl = relativeUrl;
		mCallback = callback;

		// Runs inside this constructor, before a subclass's own fields and constructor body are
		// set, so an override can't rely on them.
		buildPersistedPayload();
	}

	/**
	 * Values added here are kept in the payload and persisted with the queue.
	 */
	public void buildPersistedPayload() {
	}

	/**
	 * Values added here are read when the request is sent.
	 */
	public void addRealtimeParameters() {
	}

	/**
	 * Adds the realtime parameters and the api token, then encrypts the JSON payload. It is sent
	 * as the single "request_payload" parameter.
	 */
	public Map<String, String> encryptedPayload() throws CryptorException {
		// Realtime values and the token go into the same persisted map, so a resend overwrites
		// those keys with fresh values rather than adding new ones.
		addRealtimeParameters();
		// Read at send time, so a request queued before a later configure goes out with that newer
		// token.
		addPayloadValue("api_token", SessionManager.getInstance().getApiToken());

		byte[] json = new JSONObject(mPayload).toString().getBytes(StandardCharsets.UTF_8);
		byte[] encrypted = new AES256JNCryptor(PBKDF2_ITERATIONS).encryptData(json, REQUEST_ENCRYPTION_PASSWORD.toCharArray());

		Map<String, String> payload = new HashMap<String, String>();
		// NO_WRAP keeps the base64 text free of line breaks, so it fits a single form value.
		payload.put("request_payload", Base64.encodeToString(encrypted, Base64.NO_WRAP));
		return payload;
	}

	public void addPayloadValue(String key, Object value) {
		mPayload.put(key, value);
	}

	public Object getRequestPayloadValue(String key) {
		return mPayload.get(key);
	}

	public void addTriggeredAt() {
		addPayloadValue("triggered_at", TimeUtil.timeIntervalSince1970());
	}

	public void addVersion() {
		// Fixed SDK version string; the survey URL test expects the same value.
		addPayloadValue("version", "1.3.2");
	}

	public void addPlayerID() {
		addPayloadValue("device_player_id", SessionManager.getInstance().getPlayer().getPlayerId());
	}

	public void addUserIdentifier() {
		addPayloadValue("user_identifier", SessionManager.getInstance().getUserIdentifier());
	}

	public String getName() {
		return mName;
	}

	public String getRelativeUrl() {
		return mRelativeUrl;
	}

	public Callback getCallback() {
		return mCallback;
	}

	public TRRequestHTTPType getHttpType() {
		return mHttpType;
	}

	public void setRequestType(TRRequestHTTPType httpType) {
		mHttpType = httpType;
	}

	public boolean canQueue() {
		return mCanQueue;
	}

	public void disableQueue() {
		mCanQueue = false;
	}

	public boolean isPostResponse() {
		return mPostResponse;
	}

	public void setPostResponse(boolean postResponse) {
		mPostResponse = postResponse;
	}

	public boolean shouldLog() {
		return mShouldLog;
	}

	public void disableLog() {
		mShouldLog = false;
	}

	public boolean isJsonArray() {
		return mJsonArray;
	}

	public void setJsonArray(boolean jsonArray) {
		mJsonArray = jsonArray;
	}

	public boolean isForceRemoveFromQueue() {
		return false;
	}
}
