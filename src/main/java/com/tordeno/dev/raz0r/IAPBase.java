package com.tordeno.dev.raz0r;

/**
 * The in-app purchase interface the native engine calls, and the native callbacks it hears back on.
 */
public abstract class IAPBase {
    public abstract void AddProduct(String sku);
    public abstract void Finalize();
    public abstract boolean IsConnected();
    public abstract void GetPrices();
    public abstract boolean Buy(String sku);
    public abstract void ProcessOutstandingPurchases();
    public abstract void UpdateAllStates();
    public abstract boolean ConsumePurchase(String productId, String receipt);

    // The engine answers whether the product is consumable.
    public static native boolean onIAP_PurchaseComplete(String productId, String json, String signature);
    public static native void onIAP_BuyError(int error);
    public static native void onIAP_UpdateState(String productId, boolean owned);
    public static native void onIAP_NewPrice(String productId, String price);
    public static native void onIAP_FinishedFetchingPrices();
    public static native void onIAP_ConsumeResult(String productId, String receipt, int result);
}
