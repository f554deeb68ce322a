package com.android.billingclient.api;

/** Stand-in for the Play Billing library's AcknowledgePurchaseResponseListener: hears an acknowledge's result. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
