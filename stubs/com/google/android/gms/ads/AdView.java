package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

/** Stand-in for the Mobile Ads SDK's AdView: a banner view whose loads answer on the main looper. */
public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * loadAd ignores the request and fetches nothing, failing only when a test hook asks, unlike
     * the Mobile Ads SDK, which requests an ad online.
     */
    public void loadAd(AdRequest request) {
        LoadAdError error = AdsStandIn.takeLoadError(getContext());
        Log.i("Ads", "banner load " + adUnitId + (error != null ? ": fails" : ""));
        new Handler(Looper.getMainLooper()).post(() -> {
            // A destroyed view has no listener left to hear the answer.
            if (adListener == null) {
                return;
            }
            if (error != null) {
                adListener.onAdFailedToLoad(error);
            } else {
                adListener.onAdLoaded();
            }
        });
    }

    public void pause() {
        Log.i("Ads", "banner paused");
    }

    public void resume() {
        Log.i("Ads", "banner resumed");
    }

    public void destroy() {
        adListener = null;
        Log.i("Ads", "banner destroyed");
    }
}
