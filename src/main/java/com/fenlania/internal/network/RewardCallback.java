/*
 * Turns the rewards array of an answer into Reward objects and hands them to Main only when at
 * least one was read, so a null answer, a missing array or an empty one makes no call.
 */
package com.fenlania.internal.network;

import com.fenlania.internal.Main;
import com.fenlania.internal.network.request.Request;
import com.fenlania.internal.network.response.Reward;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands the rewards of the campaign_completes answer to Main. A null answer means there are none.
 */
public class RewardCallback implements Callback {

    private static final long serialVersionUID = -6015320849712934411L;

    @Override
    public void onCallSuccess(Request request, JSONObject response) {
        JSONArray array = response == null ? null : response.optJSONArray("rewards");
        // Filled in answer order, which is the order Main receives.
        List<Reward> rewards = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            rewards.add(new Reward(array.optJSONObject(i)));
        }
        if (!rewards.isEmpty()) {
            Main.getInstance().handleRewards(rewards);
        }
    }

    @Override
    public void onCallFailed(Request request, Throwable throwable) {
    }
}
