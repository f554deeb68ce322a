package com.google.android.gms.ads.initialization;

/** Stand-in for the Mobile Ads SDK's InitializationStatus; its callers read nothing from it. */
public interface InitializationStatus {
}
