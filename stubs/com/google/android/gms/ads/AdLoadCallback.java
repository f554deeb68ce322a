package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads SDK's AdLoadCallback: the answer to a full-screen ad's load. */
public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
