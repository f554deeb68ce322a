package com.android.billingclient.api;

/** Stand-in for the Play Billing library's BillingClientStateListener: hears the connection come and go. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
