package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdsStandIn;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Stand-in for the Mobile Ads SDK's RewardedAd: loads answer on the main looper; a show is seen
 * to the end, earning the reward, and then closed, as a user would (unless a test closes it early).
 */
public class RewardedAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request,
                            RewardedAdLoadCallback loadCallback) {
        LoadAdError error = AdsStandIn.takeLoadError(context);
        Log.i("Ads", "rewarded load " + adUnitId + (error != null ? ": fails" : ""));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                loadCallback.onAdFailedToLoad(error);
            } else {
                loadCallback.onAdLoaded(new RewardedAd(adUnitId));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * show displays nothing; it posts the shown callback, then the reward unless the close-early
     * hook is set, then the dismissed one, unlike the Mobile Ads SDK, which plays a full-screen
     * ad.
     */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        boolean closedEarly = AdsStandIn.takeCloseNextRewardedEarly(activity);
        Log.i("Ads", "rewarded show " + adUnitId);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            main.post(() -> {
                if (!closedEarly) {
                    Log.i("Ads", "rewarded reward earned " + adUnitId);
                    rewardListener.onUserEarnedReward(new RewardItem() {});
                }
                Log.i("Ads", "rewarded closed " + adUnitId);
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            });
        });
    }
}
