package com.tordeno.dev.raz0r;

/**
 * The native callbacks for subscriptions, apart from those of IAPBase.
 */
public class SubscriptionBase {
    // The engine answers whether the subscription is consumed.
    public static native boolean onIAP_PurchaseComplete(String productId, String json, String signature);
    public static native void onIAP_BuyError(int error);
    public static native void onIAP_UpdateState(String productId, boolean owned);
    public static native void onIAP_NewPrice(String productId, String price);
    public static native void onIAP_FinishedFetchingPrices();
    public static native void onIAP_ConsumeResult(String productId, String receipt, int result);
}
