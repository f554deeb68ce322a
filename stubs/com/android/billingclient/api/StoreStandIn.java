package com.android.billingclient.api;

import android.content.Context;

/** Test hooks of the Play Billing stand-in: fill the store's catalogue and approve the next purchase. */
public final class StoreStandIn {
    private StoreStandIn() {
    }

    /** offerToken is null for an in-app product; a subscription gets one offer with that token. */
    public static void addProduct(Context context, String productId, String productType, String formattedPrice, String offerToken) {
        BillingClient.store(context).edit()
                .putString("type." + productId, productType)
                .putString("price." + productId, formattedPrice)
                .putString("offer." + productId, offerToken)
                .apply();
    }

    /** The next billing flow ends paid: the product becomes owned. */
    public static void approveNextPurchase(Context context) {
        BillingClient.store(context).edit().putBoolean("approveNext", true).apply();
    }
}
