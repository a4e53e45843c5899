package com.fenlania.internal.network.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This contains all the app impression id which contains the impression details.
 */

public class AppImpression {

    private int mAppImpressionId;

    public AppImpression(JSONObject jsonObject) {
        try {
            // A missing or non-integer "id" is only logged, and the id stays at 0.
            mAppImpressionId = jsonObject.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getAppImpressionId() {
        return mAppImpressionId;
    }
}
