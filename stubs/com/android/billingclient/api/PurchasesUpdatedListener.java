package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Play Billing library's PurchasesUpdatedListener: hears how a billing flow ended. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
