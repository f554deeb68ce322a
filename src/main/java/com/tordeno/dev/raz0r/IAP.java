/*
 * Wraps the Google Play Billing client for one-time in-app products and reports results to the
 * native side through the onIAP_ callbacks inherited from IAPBase. Product ids are registered with
 * AddProduct. Finalize then builds the client and starts an asynchronous connection. GetPrices,
 * Buy, UpdateAllStates and ConsumePurchase stop, or report an error, until the connection callback
 * sets m_Connected. Purchases arrive through onPurchasesUpdated after a billing flow, or through
 * the purchase query in UpdateAllStates, and both paths pass each purchase to PurchaseCompleteNew,
 * which consumes or acknowledges it. GetPrices ends by calling UpdateAllStates, so fetching prices
 * also refreshes ownership.
 */
package com.tordeno.dev.raz0r;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IAP extends IAPBase implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener
{
    /**
     * Created only in Finalize, so Finalize must run before any method that calls into the client.
     */
    private BillingClient							m_BillingClient;
    private RazorNativeActivity						m_Activity;
    /**
     * Written only by the connection listener in Finalize; every billing entry point checks it
     * before touching the client.
     */
    private boolean									m_Connected;
    /**
     * Filled by AddProduct with no duplicate check; a repeated id appears twice in the price query
     * and is reported twice by UpdateAllStates.
     */
    private ArrayList<String>						m_SkuList;
    
    public IAP(RazorNativeActivity activity)
    {
        m_BillingClient = null;
        m_Activity = null;
        m_Connected = false;
        m_SkuList = new ArrayList<String>();

        m_Activity = activity;
    }
    
    public void printf(String message)
    {
        // Logging goes through the activity's static Debug method, but is skipped when no activity
        // was supplied.
        if (m_Activity == null)
            return;

        RazorNativeActivity.Debug(message);
    }
    
    // PUBLIC
    @Override
    public void AddProduct(String sku)
    {
        // Ids must be added before GetPrices or UpdateAllStates runs to be included in their
        // queries and state reports.
        m_SkuList.add(sku);
    }

    // logs the result of an acknowledge request
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
    {
        printf("Acknowledged : " + billingResult.toString());
    }

    public void AcknowledgeNonConsumablePurchase(Purchase purchase)
    {
        // Already acknowledged purchases are skipped. The outcome is only logged, because this
        // object is the listener passed to acknowledgePurchase.
        if (!purchase.isAcknowledged())
        {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            m_BillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        }
    }

    // called from PurchaseCompleteNew
    public void AcknowledgeConsumablePurchase(Purchase purchase)
    {
        if (!purchase.isAcknowledged())
        {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            m_BillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        }
    }

    /**
     * Runs once per product id in the purchase and once per unit of quantity. For example, one id
     * with quantity 3 calls onIAP_PurchaseComplete three times and, if it is consumable, starts
     * three consumes with the same token. Any state other than PURCHASED, such as pending, is
     * reported as error -7.
     */
    private void PurchaseCompleteNew(Purchase purchase)
    {
        printf("Purchase state : " + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            boolean isConsumable;

            String purchaseToken = purchase.getPurchaseToken();
            String purchaseSignature = purchase.getSignature();
            String purchaseJson = purchase.getOriginalJson();

            for (int i = 0; i < purchase.getProducts().size(); ++i)
            {
                String sku = purchase.getProducts().get(i);

                for (int j = 0; j < purchase.getQuantity(); ++j)
                {
                    // The native callback's return value chooses between consuming and
                    // acknowledging the purchase.
                    isConsumable = onIAP_PurchaseComplete(sku, purchaseJson, purchaseSignature);

                    // must either consume or ACKNOWLEDGE!
                    if (isConsumable)
                    {
                        printf(" Consuming the consumable!");
                        ConsumePurchase(sku, purchaseToken);
                    }
                    else
                    {
                        printf(" NOn-Consumable...acknowledging!");
                        AcknowledgeConsumablePurchase(purchase);
                    }

                    // Ownership is reported as true after either branch, before the consume or
                    // acknowledge result arrives.
                    onIAP_UpdateState(sku, true);
                    printf(" PurchaseComplete All good!");
                }
            }

        }
        else
        {
            printf("Ignoring purchase as purchaseState is not PURCHASED");
            onIAP_BuyError(-7);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        printf("IAP : onPurchasesUpdated");
        printf("BILLING_RESPONSE CODE  : " + billingResult.getResponseCode());

        // A null list is checked before the response code, so a failed flow with no list reports
        // -1 here.
        if (purchases == null)
        {
            printf("BILLING FAILED LIST NULL");
            onIAP_BuyError(-1);
            return;
        }

        // ITEM_ALREADY_OWNED passes through, so the returned purchases are processed as if they
        // had just been bought.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && (billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED))
        {
            printf("BILLING FAILED");
            onIAP_BuyError(-1);
            return;
        }

        for (int i=0; i < purchases.size(); i++)
        {
            PurchaseCompleteNew(purchases.get(i));
        }
    }
    
    // Lifecycle of the IAP process involves connecting with Google Play first.
    @Override
    public void Finalize()
    {
        // Pending one-time purchases are enabled, so pending entries can reach PurchaseCompleteNew
        // and be reported as -7. setListener(this) routes billing flow results to
        // onPurchasesUpdated.
        m_BillingClient = BillingClient.newBuilder(m_Activity).
                enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).
                setListener(this).
                build();


        /// Connection is asynchronous
        m_BillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                // May get here upon failure to connect, or with a valid connection.

                printf("IAP : Service connected");
                
                // The response code is not read here, so the flag turns true for every setup
                // outcome this callback receives.
                m_Connected = true;
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                printf("IAP : Service disconnected");

                m_Connected = false;
            }
        });

    }
    
    @Override
    public boolean IsConnected()
    {
        return m_Connected;
    }


    @Override
    public void GetPrices()
    {
        printf("IAP : Getting prices");

        if (!m_Connected)
            return;
        
        // Builds one INAPP product entry for each registered id.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String prodid : m_SkuList)
        {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(prodid).setProductType(BillingClient.ProductType.INAPP).
                build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();

        m_BillingClient.queryProductDetailsAsync(
            queryProductDetailsParams, 
            (billingResult, queryProductDetailsResult) ->
            {
                List<ProductDetails> list =  queryProductDetailsResult.getProductDetailsList();


                // billingResult is not read. When the list is null, no prices are sent, but the
                // finished signal and the state refresh still run.
                if (list != null)
                {
                    for (ProductDetails productDetails : list)
                    {
                        String prodid = productDetails.getProductId();

                        // Products without one-time offer details are reported with an empty price
                        // string.
                        String priceStr = "";
                        if (productDetails.getOneTimePurchaseOfferDetails() != null)
                            priceStr = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();

                        printf("IAP : Got prices : " + prodid + " price : " + priceStr);

                        onIAP_NewPrice(prodid, priceStr);
                    }
                }

                onIAP_FinishedFetchingPrices();
                // Chaining the ownership refresh here means every successful price fetch re-runs
                // the purchase query.
                UpdateAllStates();
            }
        );
    }
    
    // PUBLIC
    @Override
    public boolean Buy(String sku)
    {
        printf("Trying buy " + sku);
        // When not connected, error -4 and false are returned synchronously, and no query is made.
        if (!m_Connected)
        {
            RazorNativeActivity.Debug("not connected");
            onIAP_BuyError(-4);
            return false;
        }

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();

        
        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP).
            build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();

        // get sku details - once back, we get callback method
        m_BillingClient.queryProductDetailsAsync(
            queryProductDetailsParams,
            (billingResult, queryProductDetailsResult) ->
            {
                // A failed query and an empty result both report -2.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    onIAP_BuyError(-2);
                    return;
                }

                List<ProductDetails> skuDetailsList = queryProductDetailsResult.getProductDetailsList();
                if (skuDetailsList == null || skuDetailsList.isEmpty())
                {
                    onIAP_BuyError(-2);
                    return;
                }

                // Only the first returned ProductDetails is used, because the query asked for a
                // single id.
                BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetailsList.get(0)).build();

                BillingFlowParams billingParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productDetailsParams)).build();

                m_BillingClient.launchBillingFlow(m_Activity, billingParams);

            });

        // True only means the details query was started; the outcome arrives later through
        // onPurchasesUpdated or onIAP_BuyError.
        return true;
    }
    
    @Override
    public void ProcessOutstandingPurchases()
    {
        printf("Not implemented : processing outstanding purchases");
    }
    
    // PUBLIC
    @Override
    public void UpdateAllStates()
    {
        printf("*** UPDATING IAP STATES ***");

        if (!m_Connected)
            return;

        QueryPurchasesParams queryPurchasesParams =
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        
        m_BillingClient.queryPurchasesAsync(
            queryPurchasesParams, 
            (billingResult, purchaseList) ->
            {
                // purchaseList is used without checking billingResult.
                printf("Number of purchases made : " + purchaseList.size());

                for (int i = 0; i < purchaseList.size(); ++i)
                {
                    printf("Purchase " + i + " contains " + purchaseList.get(i).getProducts().size() + " skus");
                    for (int j = 0; j < purchaseList.get(i).getProducts().size(); ++j)
                    {
                        printf("Owned skus in purchase : " + purchaseList.get(i).getProducts().get(j) + "Purchase state : " + purchaseList.get(i).getPurchaseState());
                    }
                }

                // Every PURCHASED entry goes back through PurchaseCompleteNew on each refresh, so
                // onIAP_PurchaseComplete fires again for items already owned; acknowledging skips
                // purchases that are already acknowledged.
                for (int i = 0; i < purchaseList.size(); ++i)
                {
                    Purchase purchase = purchaseList.get(i);
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    {
                        PurchaseCompleteNew(purchaseList.get(i));
                    }
                }


                // a sku is owned if any purchased entry contains it
                for (int i = 0; i < m_SkuList.size(); ++i)
                {
                    boolean found = false;
                    String sku = m_SkuList.get(i);

                    for (int j = 0; j < purchaseList.size(); ++j)
                    {
                        if (purchaseList.get(j).getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        {
                            if (purchaseList.get(j).getProducts().contains(sku))
                            {
                                found = true;
                                break;
                            }
                        }
                    }

                    onIAP_UpdateState(sku, found);

                    printf("Purchase state for " + sku + " = " + found);
                }
            }
        );

    }
    
    // PUBLIC
    @Override
    public boolean ConsumePurchase(String productId, String receipt)
    {
        // When not connected, -2 goes to onIAP_ConsumeResult; this is the only path in this class
        // that calls it.
        if (!m_Connected)
        {
            onIAP_ConsumeResult(productId, receipt, -2);
            return false;
        }

        printf("IAP java consuming");

        ConsumeParams consumeParams =
            ConsumeParams.newBuilder().setPurchaseToken(receipt).build();


        ConsumeResponseListener listener = new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
            {
                // The consume result is only logged, and the native side gets no success callback.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    printf("succesfully consumed and acknowledged");
                }
                else
                    printf("IAP consume failed");
            }
        };
        m_BillingClient.consumeAsync(consumeParams, listener);
        // False is returned even after the consume starts, so callers cannot use the return value
        // to tell success from the not-connected case.
        return false;
    }
}
