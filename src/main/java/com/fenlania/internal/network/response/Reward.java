/*
 * Reads one reward's amount, transaction id, currency name and payout type from a JSON object, a
 * missing key giving 0 or an empty string. Example: {"reward_amount":50,"currency_name":"Coins"}
 * gives 50 Coins, payout type 0 and an empty transaction id.
 */
package com.fenlania.internal.network.response;

import org.json.JSONObject;

/**
 * One completed survey's reward, from an element of the campaign_completes answer.
 */
public class Reward {

    private final int mRewardAmount;
    private final String mTransactionIdentifier;
    private final String mCurrencyName;
    private final int mPayoutType;

    public Reward(JSONObject jsonObject) {
        mRewardAmount = jsonObject.optInt("reward_amount");
        mTransactionIdentifier = jsonObject.optString("transaction_identifier");
        mCurrencyName = jsonObject.optString("currency_name");
        mPayoutType = jsonObject.optInt("payout_type");
    }

    public int getRewardAmount() {
        return mRewardAmount;
    }

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }

    public String getCurrencyName() {
        return mCurrencyName;
    }

    public int getPayoutType() {
        return mPayoutType;
    }
}
