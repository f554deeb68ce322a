package com.google.android.gms.ads.rewarded;

/** Stand-in for the Mobile Ads SDK's RewardItem; its callers read nothing from it. */
public interface RewardItem {
}
