/*
 * Wraps one finished HTTP call and decrypts its response on demand. The constructor reads the
 * body, headers, status code and ok flag; with this HTTP library, reading the body is what sends
 * the request. The response object is decrypted only on the first getResponseObject call and then
 * cached: the "response_payload" field is Base64-decoded, decrypted with AES256JNCryptor and
 * parsed as JSON. Any decryption or JSON error gives null.
 */
package com.fenlania.internal.network;

import android.support.annotation.Nullable;
import android.util.Base64;

import com.fenlania.internal.network.request.Request;
import com.fenlania.internal.util.Logger;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse and store the server response - either success or fail
 */
class CallbackObject {
    
    @Nullable
    private static JSONObject decryptResponse(JSONObject jsonObject, boolean isJSONArray) {
        
        try {
            // getString throws JSONException when the field is missing, so the method returns
            // null.
            String responsePayload = jsonObject.getString("response_payload");
            byte[] encrypted = Base64.decode(responsePayload, Base64.NO_WRAP);
            // PBKDF2_ITERATIONS must match the server's count, or decryption throws and null is
            // returned.
            JNCryptor jnCryptor = new AES256JNCryptor(PBKDF2_ITERATIONS);
            byte[] out;
            try {
                out = jnCryptor.decryptData(encrypted, "RESPONSE_DECRYPTION_PASSWORD".toCharArray());
            } catch (CryptorException e) {
                e.printStackTrace();
                return null;
            }
            if (isJSONArray) {
                String decrypted = new String(out);
                if (decrypted.equals("0")) {
                    return null;
                } else {
                    JSONObject object = new JSONObject();
                    object.put("rewards", new JSONArray(decrypted));
                    return object;
                }
            }
            
            return new JSONObject(new String(out));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private static final int PBKDF2_ITERATIONS = 10000;
    
    private JSONObject mResponse;
    @Nullable
    private Request mRequest = null;
    private String mBody;
    private Map<String, List<String>> mHeaders;
    private int mStatusCode;
    private boolean mSuccess;
    private JSONObject mEncryptedResponseObject;
    
    CallbackObject(@Nullable Request request, HttpRequest httpRequest) {
        
        try {
            this.mRequest = request;
            this.mBody = httpRequest.body("utf-8");
            this.mEncryptedResponseObject = new JSONObject(mBody);
            this.mHeaders = httpRequest.headers();
            mStatusCode = httpRequest.code();
            this.mSuccess = httpRequest.ok();
        } catch (Exception e) {
            Logger.e(e.getMessage(), e);
            mSuccess = false;
        }
    }
    
    @Nullable
    public Request getRequest() {
        return mRequest;
    }
    
    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }
    
    public int getStatusCode() {
        return mStatusCode;
    }
    
    public String getBody() {
        return mBody;
    }
    
    public JSONObject getResponseObject() {
        // A null result is not cached, so the next call decrypts again.
        if (mResponse == null) {
            mResponse = decryptResponse(mEncryptedResponseObject, mRequest.isJsonArray());
        }
        
        return mResponse;
    }
    
    public boolean isSuccess() {
        return mSuccess;
    }
}
