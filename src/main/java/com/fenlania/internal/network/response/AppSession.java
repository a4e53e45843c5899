/*
 * Holds the numeric session id read from a JSON object's "id" field; it stays 0 when built with no
 * arguments or when that field cannot be read as an int.
 */
package com.fenlania.internal.network.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for the app session id response.
 */

public class AppSession {

    private int mAppSessionId;

    public AppSession(){
        mAppSessionId=0;
    }
    public AppSession(JSONObject jsonObject) {
        try {
            mAppSessionId = jsonObject.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public int getAppSessionId(){
        return mAppSessionId;
    }
}
