// Stand-in for the IronSource ad SDK, an ad service that is not rebuilt here: no ad is ever
// loaded or shown. It keeps the listeners it is given; only a test's own call may make an ad
// ready (interstitialReady, rewardedVideoAvailable) or fire a listener.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {

    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO }

    public static boolean interstitialReady;
    public static boolean rewardedVideoAvailable;
    public static InterstitialListener interstitialListener;
    public static RewardedVideoListener rewardedVideoListener;

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static String getAdvertiserId(Context context) {
        return null;
    }

    public static void setUserId(String userId) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void loadInterstitial() {
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    // a shown ad is used up
    public static void showInterstitial() {
        interstitialReady = false;
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static void showRewardedVideo(String placementName) {
        rewardedVideoAvailable = false;
    }

    public static Placement getRewardedVideoPlacementInfo(String placementName) {
        return null;
    }
}
