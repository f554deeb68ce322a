/*
 * Tests IAP against a store that setUp fills with two in-app products and one subscription.
 * Products are added and Finalize is called before the client connects; connect() does both and
 * lets the connection finish. The billing callbacks come back as strings from calls(), and owned()
 * queries the store through a second BillingClient to show what it really keeps after buying or
 * consuming.
 */
package com.tordeno.dev.raz0r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.StoreStandIn;
import com.tordeno.dev.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IAPTest {
    private RazorNativeActivity activity;
    private IAP iap;

    @Before
    public void setUp() {
        Engine.reset();
        activity = Robolectric.buildActivity(RazorNativeActivity.class).setup().get();
        idle();
        iap = activity.m_IAP;
        StoreStandIn.addProduct(activity, "p1", BillingClient.ProductType.INAPP, "$0.99", null);
        StoreStandIn.addProduct(activity, "p2", BillingClient.ProductType.INAPP, "$4.99", null);
        // s1 is a subscription, so buying it through IAP fails just as an unknown id does.
        StoreStandIn.addProduct(activity, "s1", BillingClient.ProductType.SUBS, "$1.99", "offer-s1");
    }

    @Test
    public void connects() {
        iap.AddProduct("p1");
        iap.Finalize();
        // Finalize starts connecting, but the result arrives only when the looper runs.
        assertFalse(iap.IsConnected());
        idle();
        assertTrue(iap.IsConnected());
    }

    @Test
    public void pricesOfKnownProductsThenFinishedThenStates() {
        iap.AddProduct("p1");
        // Finalize has not been called, so GetPrices reports nothing.
        iap.GetPrices();
        idle();
        assertEquals(Collections.emptyList(), calls());

        // x9 is not in the store and s1 is a subscription, so only p1 and p2 get prices, in the
        // order added; FinishedFetchingPrices follows, then a state for every added id, including
        // p1 from before.
        connect("p2", "x9", "s1");
        iap.GetPrices();
        idle();
        assertEquals(Arrays.asList("IAPBase.onIAP_NewPrice(p1,$0.99)", "IAPBase.onIAP_NewPrice(p2,$4.99)",
                "IAPBase.onIAP_FinishedFetchingPrices()", "IAPBase.onIAP_UpdateState(p1,false)",
                "IAPBase.onIAP_UpdateState(p2,false)", "IAPBase.onIAP_UpdateState(x9,false)",
                "IAPBase.onIAP_UpdateState(s1,false)"), calls());
    }

    @Test
    public void buyReportsErrorsUnlessApproved() {
        // Without a connection, Buy returns false and reports -4 at once, with no looper run.
        assertFalse(iap.Buy("p1"));
        assertEquals(Collections.singletonList("IAPBase.onIAP_BuyError(-4)"), calls());

        connect("p1", "p2");
        // Unknown and subscription ids both report -2; an unapproved purchase of a known product
        // reports -1, and the store keeps nothing.
        iap.Buy("x9");
        idle();
        iap.Buy("s1");
        idle();
        iap.Buy("p1");
        idle();
        assertEquals(Arrays.asList("IAPBase.onIAP_BuyError(-2)", "IAPBase.onIAP_BuyError(-2)",
                "IAPBase.onIAP_BuyError(-1)"), calls());
        assertEquals(0, owned().size());

        // not consumable: acknowledged and kept
        StoreStandIn.approveNextPurchase(activity);
        assertTrue(iap.Buy("p1"));
        idle();
        Purchase p1 = owned().get(0);
        assertTrue(p1.isAcknowledged());
        // The completion passes on the store's JSON and signature, followed by the owned state.
        assertEquals(Arrays.asList(complete(p1), "IAPBase.onIAP_UpdateState(p1,true)"), calls());

        // consumable: consumed, so the store forgets it
        Engine.consumables.add("p2");
        StoreStandIn.approveNextPurchase(activity);
        iap.Buy("p2");
        idle();
        List<String> calls = calls();
        assertTrue(calls.get(0).startsWith("IAPBase.onIAP_PurchaseComplete(p2,{"));
        assertEquals(Arrays.asList(calls.get(0), "IAPBase.onIAP_UpdateState(p2,true)"), calls);
        // Only p1 is still held by the store.
        assertEquals(1, owned().size());
    }

    @Test
    public void updateStatesCompletesOwnedPurchasesAgain() {
        Purchase p1 = buyApproved();
        // p1 is completed again, and its state is reported twice: once with the completion and
        // once among the states of all added products.
        iap.UpdateAllStates();
        idle();
        assertEquals(Arrays.asList(complete(p1), "IAPBase.onIAP_UpdateState(p1,true)",
                "IAPBase.onIAP_UpdateState(p1,true)", "IAPBase.onIAP_UpdateState(p2,false)"), calls());
    }

    @Test
    public void consumeMakesTheStoreForgetThePurchase() {
        // Without a connection, consuming reports -2 and passes the given token back unchanged.
        iap.ConsumePurchase("p1", "t0");
        assertEquals(Collections.singletonList("IAPBase.onIAP_ConsumeResult(p1,t0,-2)"), calls());

        Purchase p1 = buyApproved();
        // Consuming with the purchase's own token removes it from the store, so the states now
        // report p1 as not owned.
        iap.ConsumePurchase("p1", p1.getPurchaseToken());
        idle();
        assertEquals(0, owned().size());
        iap.UpdateAllStates();
        idle();
        assertEquals(Arrays.asList("IAPBase.onIAP_UpdateState(p1,false)", "IAPBase.onIAP_UpdateState(p2,false)"),
                calls());
    }

    private void connect(String... ids) {
        for (String id : ids)
            iap.AddProduct(id);
        iap.Finalize();
        idle();
    }

    private Purchase buyApproved() {
        connect("p1", "p2");
        StoreStandIn.approveNextPurchase(activity);
        iap.Buy("p1");
        idle();
        // Drops the purchase's callbacks so that the test sees only later ones.
        calls();
        return owned().get(0);
    }

    private String complete(Purchase p) {
        return "IAPBase.onIAP_PurchaseComplete(p1," + p.getOriginalJson() + "," + p.getSignature() + ")";
    }

    // the in-app purchases the store holds, as a second client sees them
    private List<Purchase> owned() {
        List<Purchase> owned = new ArrayList<>();
        // The second client needs a listener to be built, and its query fills the list only during
        // idle().
        BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> owned.addAll(purchases));
        idle();
        return owned;
    }

    // the billing callbacks heard since the last look
    private static List<String> calls() {
        return Engine.take("IAPBase.", "SubscriptionBase.");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
