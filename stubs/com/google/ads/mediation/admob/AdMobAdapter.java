package com.google.ads.mediation.admob;

/** Stand-in for the AdMob mediation adapter: only the key under which AdMob network extras go. */
public final class AdMobAdapter {
    private AdMobAdapter() {}
}
