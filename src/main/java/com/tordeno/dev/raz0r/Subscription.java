/*
 * Wraps a billing client for the product ids registered through AddProduct, forwarding prices,
 * purchases, ownership and errors to the static onIAP_ callbacks. Finalize must run first: it
 * creates the client and starts the connection, and the setup callback sets m_Connected, which
 * GetPrices, Buy, UpdateAllStates and ConsumePurchase check before using the client. Purchase
 * results arrive in onPurchasesUpdated, and owned purchases arrive in UpdateAllStates; both feed
 * PurchaseCompleteNew, which acknowledges, may consume and marks products owned. GetPrices ends by
 * calling UpdateAllStates, so one price fetch also refreshes every registered product's state.
 */
package com.tordeno.dev.raz0r;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

public class Subscription extends SubscriptionBase implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    /**
     * Stays null until Finalize, so any method that reaches it before then depends on the
     * m_Connected guard.
     */
    private BillingClient m_BillingClient;
    private RazorNativeActivity m_Activity;
    /**
     * Written from the connection callbacks and read by the public methods; it is the only gate on
     * using m_BillingClient.
     */
    private boolean m_Connected;
    /**
     * Registered product ids, in insertion order, with duplicates kept; every purchase, price
     * query and state report is filtered or driven by this list.
     */
    private ArrayList<String>  m_SkuList;
    public Subscription(RazorNativeActivity activity) {
        m_BillingClient = null;
        m_Activity = null;
        m_Connected = false;
        m_SkuList = new ArrayList<String>();

        m_Activity = activity;
    }

    /**
     * Linear search with exact, case-sensitive matching; a null id or an empty list gives false.
     */
    boolean IsProductAvailable(String product) {
        if (product == null) return false;
        if (m_SkuList.size() == 0) return false;
        for (int i = 0; i < m_SkuList.size(); i++) {
            if (m_SkuList.get(i).equals(product)) return true;
        }
        return false;
    }

    /**
     * No duplicate check, so adding the same id twice puts it twice in price queries and state
     * reports.
     */
    public void AddProduct(String id) {
        m_SkuList.add(id);
    }
    /**
     * Scans the purchase's products until it finds a registered one; that product causes the whole
     * purchase to be handled once, and the method returns. For products [a, b] with only b
     * registered, a is skipped, b triggers handling, and the inner loop then processes only b.
     */
    private void PurchaseCompleteNew(Purchase purchase) {
        if (m_SkuList.size() == 0) {
            printf("ignoring Purchase, not subs in sublist");
            return;
        }

        for (int y = 0 ; y < purchase.getProducts().size() ; y++) {
            String prod = purchase.getProducts().get(y);
            if (IsProductAvailable(prod))
                printf(prod + "found a sub");
            else {
                printf(prod + "isnt a sub");
                continue;
            }
            printf("PurchaseCompleteNew purchase state : " + purchase.getPurchaseState());
            // Only a PURCHASED purchase is acknowledged or reported; any other state sends error
            // -7 and ends the method.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Acknowledgement runs asynchronously, with onAcknowledgePurchaseResponse as the
                // listener; the steps below do not wait for its outcome.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    m_BillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                }

                String purchasetoken = purchase.getPurchaseToken();
                String signature = purchase.getSignature();
                String json = purchase.getOriginalJson();

                // Handles every registered product in the purchase, not only the one that matched
                // above.
                for (int i = 0; i < purchase.getProducts().size(); i++) {
                    String id = purchase.getProducts().get(i);
                    if (IsProductAvailable(id)) {
                        // Reports once per unit of quantity, so quantity 3 means three
                        // onIAP_PurchaseComplete calls and, where it returns true, three consume
                        // requests sharing one token.
                        for (int quantity = 0; quantity < purchase.getQuantity(); quantity++) {
                            if (SubscriptionBase.onIAP_PurchaseComplete(id, json, signature)) {
                                printf(" Consuming!");
                                ConsumePurchase(id, purchasetoken);
                            } else {
                                printf(" NOT Consuming!");
                            }
                            printf(" Updating sub purchase state on native..");
                            // Marks the product owned on the native side, whether or not it was
                            // consumed.
                            SubscriptionBase.onIAP_UpdateState(id, true);
                            printf(" PurchaseComplete All good!");
                        }
                    }
                }
            } else {
                printf("Ignoring purchase as purchaseState is not PURCHASED");
                SubscriptionBase.onIAP_BuyError(-7);
            }

            // Ends after the first registered product, so the message below is reached only when
            // no product in the purchase is registered.
            return;
        }
        printf("no subs in this purchase, ignoring");
    }

    /**
     * Receives results of purchase flows started by Buy; the billing client calls it because
     * Finalize registered this object as the listener.
     */
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
    {
        printf("SUB : onPurchasesUpdated");
        printf("BILLING_RESPONSE CODE  : " + billingResult.getResponseCode());


        // A null list is treated as a failure before the response code is checked, so even an OK
        // result with no list reports -1.
        if  (list == null) {
            printf("BILLING FAILED LIST NULL");
            SubscriptionBase.onIAP_BuyError(-1);
            return;
        }

        // ITEM_ALREADY_OWNED is accepted like OK, so an owned product is still passed to
        // PurchaseCompleteNew and reported as owned again.
        if  (billingResult.getResponseCode()  != BillingClient.BillingResponseCode.OK && billingResult.getResponseCode()  != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            printf("BILLING FAILED");
            SubscriptionBase.onIAP_BuyError(-1);
            return;
        }

        for (int i=0;i<list.size();i++) {
            PurchaseCompleteNew(list.get(i));
        }
    }

    /**
     * Must run before any other billing call; calling it again replaces the client and starts a
     * new connection.
     */
    public void Finalize() {

        m_BillingClient = BillingClient.newBuilder(m_Activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this).build();

        m_BillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Sets m_Connected without checking the setup response code, so a failed setup
                // still counts as connected.
                printf("SUB : Service connected");
                m_Connected = true;
            }

            @Override
            public void onBillingServiceDisconnected() {
                printf("SUB : Service disconnected");
                // After a disconnect, the guarded methods refuse to run until setup finishes
                // again.
                m_Connected = false;
            }
        });
    }

    public boolean IsConnected() {
        return m_Connected;
    }

    /**
     * Does nothing without a connection or registered products; otherwise queries every registered
     * id as a subscription in one request.
     */
    public void GetPrices() {
        printf("SUB : Getting prices");

        if (!m_Connected) return;

        if (m_SkuList.size() <= 0) return;

        ArrayList<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        for (String sku : m_SkuList) {
            skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.SUBS).build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(skuList).build();

        m_BillingClient.queryProductDetailsAsync(params, (billingResult, queryProductDetailsResult) -> {
            List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

            // Sends one onIAP_NewPrice per pricing phase of each offer, so a product with two
            // offers of two phases each gives four calls for the same id.
            for (ProductDetails itemDetails: productDetailsList) {
                printf("SUB : id   : " + itemDetails.getProductId());
                printf("SUB : name : " + itemDetails.getName());

                List<ProductDetails.SubscriptionOfferDetails> subs_details = itemDetails.getSubscriptionOfferDetails();
                if (subs_details!=null) {
                    for (ProductDetails.SubscriptionOfferDetails details:subs_details) {
                        printf("SUB : baseplan id : " + details.getBasePlanId());
                        printf("SUB : offer id   : " + details.getOfferId());

                        for (ProductDetails.PricingPhase pricingPhase: details.getPricingPhases().getPricingPhaseList()) {
                            printf("SUB : re-occurence mode : " + pricingPhase.getRecurrenceMode());
                            printf("SUB : price : " + pricingPhase.getFormattedPrice());
                            printf("SUB : billing period : " + pricingPhase.getBillingPeriod());
                            SubscriptionBase.onIAP_NewPrice(itemDetails.getProductId(), pricingPhase.getFormattedPrice());
                        }
                    }
                }
            }
            // After the prices are sent, ownership is refreshed too, so the native side receives
            // prices first and then states.
            SubscriptionBase.onIAP_FinishedFetchingPrices();
            UpdateAllStates();
        });
    }

    /**
     * Returns true once the details query has started, not when the purchase completes; the
     * purchase outcome arrives later in onPurchasesUpdated. An empty product list returns false
     * without sending an error, while a lost connection sends -4.
     */
    public boolean Buy(String id) {

        if (m_SkuList.size() == 0) {
            printf("Ignoring sub buy, no subs registered");
            return false;
        }

        printf("Sub Trying buy " + id);
        if (!m_Connected) {
            RazorNativeActivity.Debug("not connected");
            SubscriptionBase.onIAP_BuyError(-4);
            return false;
        }

        ArrayList<QueryProductDetailsParams.Product> productlist = new ArrayList<>();
        productlist.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.SUBS).build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productlist).build();
        m_BillingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, queryProductDetailsResult) -> {
            printf("queryProductDetailsAsync returned : " + billingResult.getDebugMessage());
            // A failed query, no product details or no subscription offers all send -2 and stop
            // before any flow is launched.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                onIAP_BuyError(-2);
                return;
            }

            List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
            if (productDetailsList==null || productDetailsList.size()== 0) {
                onIAP_BuyError(-2);
                return;
            }

            ProductDetails productDetails = productDetailsList.get(0);
            List<ProductDetails.SubscriptionOfferDetails> subs_details = productDetails.getSubscriptionOfferDetails();
            if (subs_details==null || subs_details.size() == 0)
            {
                onIAP_BuyError(-2);
                return;
            }

            // Always buys with the first offer listed for the first product returned.
            String offerToken = subs_details.get(0).getOfferToken();
            printf("Offer token is " + offerToken);
            BillingFlowParams.ProductDetailsParams productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(offerToken).build();

            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(productDetailsParams);
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
            // Launch the billing flow
            m_BillingClient.launchBillingFlow(m_Activity, billingFlowParams);
        });
        return true;
    }

    public void ProcessOutstandingPurchases() {
        printf("Not implemented : processing outstanding purchases");
    }

    /**
     * Refreshes ownership of registered products from the store's list of owned subscriptions; it
     * does nothing while disconnected.
     */
    public void UpdateAllStates() {
        
            printf("*** UPDATING SUBSCRIPTION STATES CONNECTION STATE " + m_Connected);

            if (!m_Connected) return;

        m_BillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
        (billingResult, list) -> {
            printf("subs : Number of purchases made : " + list.size());


            for (int z = 0; z < list.size();z++) {
                printf("Purchase " + z + " contains " + list.get(z).getProducts().size() + " skus");
                for (int p = 0; p<list.get(z).getProducts().size();p++) {
                    printf("Owned skus in purchase : " + list.get(z).getProducts().get(p) + "Purchase state : " + list.get(z).getPurchaseState());
                }
            }

            // Sends purchased subscriptions through the normal completion path, which can
            // acknowledge any that are not yet acknowledged.
            for (int i = 0 ; i < list.size(); i++) {
                if (list.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    PurchaseCompleteNew(list.get(i));
                }
            }

            // Reports every registered id, owned or not, so the native side also learns when a
            // product is no longer owned. With [a, b] registered and one PURCHASED purchase
            // holding a, a gets true and b false; a was already set true by PurchaseCompleteNew
            // above.
            for (int i = 0 ; i < m_SkuList.size(); i++) {
                String sku = m_SkuList.get(i);
                boolean found = false;
                for (int y = 0 ; y < list.size(); y++) {
                    if (list.get(y).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (list.get(y).getProducts().contains(sku)) {
                            found = true;
                            break;
                        }
                    }
                }

                printf("calling native onIAP_UpdateState for " + sku + " with " + found);
                onIAP_UpdateState(sku,found);
                printf("sub Purchase state for " + sku + " = " + found);
            }
        });

    }

    /**
     * Without a connection, sends result -2 at once. Otherwise the store's response code arrives
     * later through onIAP_ConsumeResult with the caller's token, and the return value is false on
     * both paths.
     */
    public boolean ConsumePurchase(String id, String purchaseToken) {
        if (!m_Connected) {
            onIAP_ConsumeResult(id, purchaseToken, -2);
            return false;
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        m_BillingClient.consumeAsync(consumeParams, (billingResult, purchasetoken) -> onIAP_ConsumeResult(id,purchaseToken,billingResult.getResponseCode()));

        return false;

    }

    /**
     * Has an empty body, so none of the log messages in this class produce output.
     */
    public void printf(String message) {
    }

    /**
     * Has an empty body, so the result of an acknowledgement request is never reported.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        
    }
}
