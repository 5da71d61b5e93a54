// Stand-in for the IronSource ad SDK (see IronSource): a rewarded video's placement.
package com.ironsource.mediationsdk.model;

public class Placement {

    private String rewardName;
    private int rewardAmount;

    public String getRewardName() {
        return rewardName;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }
}
