package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Billing library's BillingClient: a store kept in the app's SharedPreferences.
 * It knows only the products put in its catalogue, ends billing flows unpaid unless a purchase was
 * approved, and keeps an approved purchase owned until it is consumed. Answers come on the main looper.
 */
public final class BillingClient {
    static final String STORE = "billing_store";

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final SharedPreferences store;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.store = store(context);
        this.listener = listener;
    }

    static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, 0);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without a listener or pending-purchase support; Play Billing's build throws
         * IllegalArgumentException for either.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always connects with OK on the main looper and never reports a disconnect, unlike a real
        // service connection.
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (product.productType.equals(store.getString("type." + product.productId, null)))
                found.add(details(product.productId));
        }
        main.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(found)));
    }

    /**
     * Ignores the activity and shows no purchase screen, where Play Billing shows one; the outcome
     * is the approveNext flag, not the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        String productId = item.productDetails.getProductId();
        String type = store.getString("type." + productId, null);
        if (type == null)
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + productId);
        if (ProductType.SUBS.equals(type) && !store.getString("offer." + productId, "").equals(item.offerToken))
            return result(BillingResponseCode.DEVELOPER_ERROR, "A subscription needs its offer token");

        if (!store.getBoolean("approveNext", false)) {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "Not paid"), null));
        } else {
            String token = UUID.randomUUID().toString();
            store.edit().putBoolean("approveNext", false).putString("owned." + token, productId).apply();
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(new Purchase(productId, token, false));
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult answer = ownedAnswer(params.purchaseToken);
        if (answer.getResponseCode() == BillingResponseCode.OK)
            store.edit().putBoolean("acknowledged." + params.purchaseToken, true).apply();
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult answer = ownedAnswer(params.purchaseToken);
        if (answer.getResponseCode() == BillingResponseCode.OK)
            store.edit().remove("owned." + params.purchaseToken).remove("acknowledged." + params.purchaseToken).apply();
        main.post(() -> responseListener.onConsumeResponse(answer, params.purchaseToken));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            if (!entry.getKey().startsWith("owned."))
                continue;
            String token = entry.getKey().substring("owned.".length());
            String productId = (String) entry.getValue();
            if (params.productType.equals(store.getString("type." + productId, null)))
                owned.add(new Purchase(productId, token, store.getBoolean("acknowledged." + token, false)));
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    private ProductDetails details(String productId) {
        return new ProductDetails(productId, store.getString("type." + productId, null),
                store.getString("price." + productId, null), store.getString("offer." + productId, null));
    }

    private BillingResult ownedAnswer(String token) {
        if (store.contains("owned." + token))
            return result(BillingResponseCode.OK, "");
        return result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase for this token");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }
}
