package com.android.billingclient.api;

/** Stand-in for the Play Billing library's ConsumeResponseListener: hears a consume's result. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
