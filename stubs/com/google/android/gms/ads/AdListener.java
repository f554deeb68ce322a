package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads SDK's AdListener: a banner's events, empty by default. */
public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdOpened() {}

    public void onAdClicked() {}

    public void onAdClosed() {}
}
