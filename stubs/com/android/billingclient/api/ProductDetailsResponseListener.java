package com.android.billingclient.api;

/** Stand-in for the Play Billing library's ProductDetailsResponseListener: hears a product query's result. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
