/*
 * Robolectric tests that drive the activity's Subscription against the billing stub's store and
 * compare its callbacks, read through Engine.take, with expected lists. Because the stub posts
 * every answer to the main looper, each step calls Subscription, runs idle(), then collects with
 * calls(). owned() reads the store's side through a second client.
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

import org.json.JSONObject;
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
public class SubscriptionTest {
    private RazorNativeActivity activity;
    private Subscription sub;

    @Before
    public void setUp() {
        Engine.reset();
        activity = Robolectric.buildActivity(RazorNativeActivity.class).setup().get();
        // Runs the activity's posted startup work before its Subscription is taken.
        idle();
        sub = activity.m_Subscription;
        // x9, used below, is never added to this catalogue; p1 is in-app, so it has no offer
        // token.
        StoreStandIn.addProduct(activity, "s1", BillingClient.ProductType.SUBS, "$1.99", "offer-s1");
        StoreStandIn.addProduct(activity, "s2", BillingClient.ProductType.SUBS, "$9.99", "offer-s2");
        StoreStandIn.addProduct(activity, "p1", BillingClient.ProductType.INAPP, "$0.99", null);
    }

    @Test
    public void connects() {
        sub.AddProduct("s1");
        sub.Finalize();
        // The stub answers the connection on the main looper, so it only counts once idle() has
        // run.
        assertFalse(sub.IsConnected());
        idle();
        assertTrue(sub.IsConnected());
    }

    @Test
    public void pricesFromOfferPhasesThenFinishedThenStates() {
        sub.AddProduct("s1");
        sub.GetPrices();
        idle();
        assertEquals(Collections.emptyList(), calls());

        connect("s2", "x9", "p1");
        sub.GetPrices();
        idle();
        // Only s1 and s2 get prices (x9 is unknown to the store, p1 is in-app), then the finished
        // marker, then one false state per product in the order added.
        assertEquals(Arrays.asList("SubscriptionBase.onIAP_NewPrice(s1,$1.99)", "SubscriptionBase.onIAP_NewPrice(s2,$9.99)",
                "SubscriptionBase.onIAP_FinishedFetchingPrices()", "SubscriptionBase.onIAP_UpdateState(s1,false)",
                "SubscriptionBase.onIAP_UpdateState(s2,false)", "SubscriptionBase.onIAP_UpdateState(x9,false)",
                "SubscriptionBase.onIAP_UpdateState(p1,false)"), calls());
    }

    @Test
    public void buyReportsErrorsUnlessApproved() throws Exception {
        assertFalse(sub.Buy("s1"));
        sub.AddProduct("s1");
        assertFalse(sub.Buy("s1"));
        // The first call has no product added, the second has no connection; together they leave
        // one BuyError(-4).
        assertEquals(Collections.singletonList("SubscriptionBase.onIAP_BuyError(-4)"), calls());

        connect("s2");
        sub.Buy("x9");
        idle();
        sub.Buy("p1");
        idle();
        sub.Buy("s1");
        idle();
        // x9 and p1 were never added here and give -2; s1 was, but an unapproved flow ends
        // USER_CANCELED in the stub, heard here as -1.
        assertEquals(Arrays.asList("SubscriptionBase.onIAP_BuyError(-2)", "SubscriptionBase.onIAP_BuyError(-2)",
                "SubscriptionBase.onIAP_BuyError(-1)"), calls());
        assertEquals(0, owned().size());

        // not consumed: acknowledged and kept
        StoreStandIn.approveNextPurchase(activity);
        assertTrue(sub.Buy("s1"));
        idle();
        Purchase s1 = owned().get(0);
        assertTrue(s1.isAcknowledged());
        assertEquals(Arrays.asList(complete(s1), "SubscriptionBase.onIAP_UpdateState(s1,true)"), calls());

        // consumed: the store forgets it and answers OK
        Engine.consumables.add("s2");
        StoreStandIn.approveNextPurchase(activity);
        sub.Buy("s2");
        idle();
        List<String> calls = calls();
        // The JSON lies between the first comma, after "s2", and the last, before the hex
        // signature, so its own commas do no harm.
        String json = calls.get(0).substring(calls.get(0).indexOf(',') + 1, calls.get(0).lastIndexOf(','));
        String token = new JSONObject(json).getString("purchaseToken");
        assertTrue(calls.get(0).startsWith("SubscriptionBase.onIAP_PurchaseComplete(s2,{"));
        assertEquals(Arrays.asList(calls.get(0), "SubscriptionBase.onIAP_UpdateState(s2,true)",
                "SubscriptionBase.onIAP_ConsumeResult(s2," + token + ",0)"), calls);
        // s1 stays owned; s2's entry went with the consume.
        assertEquals(1, owned().size());
    }

    @Test
    public void updateStatesCompletesOwnedPurchasesAgain() {
        Purchase s1 = buyApproved();
        sub.UpdateAllStates();
        idle();
        // buyApproved already collected the purchase's callbacks, so all four come from
        // UpdateAllStates: s1 completed again, then each state in add order.
        assertEquals(Arrays.asList(complete(s1), "SubscriptionBase.onIAP_UpdateState(s1,true)",
                "SubscriptionBase.onIAP_UpdateState(s1,true)", "SubscriptionBase.onIAP_UpdateState(s2,false)"), calls());
    }

    @Test
    public void consumeSendsTheStoreAnswerAndForgetsThePurchase() {
        sub.ConsumePurchase("s1", "t0");
        // Unconnected, it fails at once with -2, before any idle().
        assertEquals(Collections.singletonList("SubscriptionBase.onIAP_ConsumeResult(s1,t0,-2)"), calls());

        String token = buyApproved().getPurchaseToken();
        sub.ConsumePurchase("s1", token);
        idle();
        sub.ConsumePurchase("s1", token);
        idle();
        sub.UpdateAllStates();
        idle();
        // The second consume gets ITEM_NOT_OWNED (8): the first removed the token from the store.
        assertEquals(Arrays.asList("SubscriptionBase.onIAP_ConsumeResult(s1," + token + ",0)",
                "SubscriptionBase.onIAP_ConsumeResult(s1," + token + ",8)",
                "SubscriptionBase.onIAP_UpdateState(s1,false)", "SubscriptionBase.onIAP_UpdateState(s2,false)"), calls());
    }

    private void connect(String... ids) {
        for (String id : ids)
            sub.AddProduct(id);
        sub.Finalize();
        idle();
    }

    /**
     * Adds and connects s1 and s2, buys an approved s1 and drains its callbacks.
     */
    private Purchase buyApproved() {
        connect("s1", "s2");
        StoreStandIn.approveNextPurchase(activity);
        sub.Buy("s1");
        idle();
        calls();
        return owned().get(0);
    }

    private String complete(Purchase p) {
        return "SubscriptionBase.onIAP_PurchaseComplete(s1," + p.getOriginalJson() + "," + p.getSignature() + ")";
    }

    // the subscriptions the store holds, as a second client sees them
    private List<Purchase> owned() {
        List<Purchase> owned = new ArrayList<>();
        // A second client whose listener ignores flows; only SUBS purchases are listed.
        BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (result, purchases) -> owned.addAll(purchases));
        // Until the looper runs the posted answer, the list stays empty.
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
