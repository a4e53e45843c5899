package com.fenlania.sdk;

/**
 * Told of each reward that a completed survey earned.
 */
public interface TapResearchOnRewardListener {
    void onDidReceiveReward(int rewardAmount, String transactionIdentifier, String currencyName, int payoutType);
}
