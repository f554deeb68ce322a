package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Stand-in for the Mobile Ads SDK's MobileAds: initialisation, answered on the main looper. */
public final class MobileAds {
    private MobileAds() {}

    /**
     * Only posts the callback; unlike the real SDK, nothing is initialised.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("Ads", "initialising");
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("Ads", "initialised");
            listener.onInitializationComplete(new InitializationStatus() {});
        });
    }
}
