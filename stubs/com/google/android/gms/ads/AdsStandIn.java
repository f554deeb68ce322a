package com.google.android.gms.ads;

import android.content.Context;
import android.content.SharedPreferences;

/** Stand-in for the Mobile Ads SDK's own state: test hooks, kept in the app's SharedPreferences. */
public final class AdsStandIn {
    private static final String PREFS = "ads_standin";
    private static final String FAIL_NEXT_LOAD = "fail_next_load";
    private static final String CLOSE_EARLY = "close_next_rewarded_early";

    private AdsStandIn() {}

    /** Test hook: the next load of any kind (banner, interstitial, rewarded) fails. */
    public static void failNextLoad(Context context) {
        prefs(context).edit().putBoolean(FAIL_NEXT_LOAD, true).apply();
    }

    /** Test hook: the next rewarded show is dismissed before the reward is earned. */
    public static void closeNextRewardedEarly(Context context) {
        prefs(context).edit().putBoolean(CLOSE_EARLY, true).apply();
    }

    /** For the stand-in's loads: the error this load fails with (clearing the flag), or null. */
    public static LoadAdError takeLoadError(Context context) {
        return take(context, FAIL_NEXT_LOAD) ? new LoadAdError(3, "No fill.") : null;
    }

    /** For the stand-in's rewarded show: whether it closes early (clears the flag). */
    public static boolean takeCloseNextRewardedEarly(Context context) {
        return take(context, CLOSE_EARLY);
    }

    private static boolean take(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        boolean set = prefs.getBoolean(key, false);
        if (set) {
            prefs.edit().remove(key).apply();
        }
        return set;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, 0);
    }
}
