/*
 * Robolectric shadows replace the raz0r classes' native callbacks, so no engine code runs: each
 * call is only added to calls and logged, and take reads and empties that list under its lock.
 */
package com.tordeno.dev.engine;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the game engine's native side: Robolectric shadows (named in robolectric.properties)
 * receive each native callback of the raz0r classes, log it with its arguments and keep it, in
 * order, in {@link #calls} as "Class.method(arg,arg)".
 */
public class Engine {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** Product ids the engine answers "consumable" for; only a test's own call fills it. */
    public static final Set<String> consumables = Collections.synchronizedSet(new HashSet<>());

    public static void reset() {
        calls.clear();
        consumables.clear();
    }

    /** The calls heard since the last look whose names start with one of the prefixes; forgets all. */
    public static List<String> take(String... prefixes) {
        List<String> taken = new ArrayList<>();
        synchronized (calls) {
            for (String call : calls) {
                for (String prefix : prefixes) {
                    if (call.startsWith(prefix)) {
                        taken.add(call);
                        break;
                    }
                }
            }
            calls.clear();
        }
        return taken;
    }

    static void heard(String owner, String method, Object... args) {
        StringBuilder call = new StringBuilder(owner).append('.').append(method).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? "," : "").append(args[i]);
        }
        calls.add(call.append(')').toString());
        Log.i("raz0r engine", call.toString());
    }

    @Implements(className = "com.tordeno.dev.raz0r.AdMediationBase", isInAndroidSdk = false)
    public static class Ads {
        @Implementation
        protected static void AdStarted(int ad_type, int success) {
            heard("AdMediationBase", "AdStarted", ad_type, success);
        }

        @Implementation
        protected static void AdEnded(int ad_type, int success) {
            heard("AdMediationBase", "AdEnded", ad_type, success);
        }
    }

    @Implements(className = "com.tordeno.dev.raz0r.GPGSignIn", isInAndroidSdk = false)
    public static class SignIn {
        @Implementation
        protected static void Native_GPGS_SignInStateCallback(int state) {
            heard("GPGSignIn", "Native_GPGS_SignInStateCallback", state);
        }

        @Implementation
        protected static void Native_GPGS_LocalPlayerCallback(String name, String id) {
            heard("GPGSignIn", "Native_GPGS_LocalPlayerCallback", name, id);
        }
    }

    @Implements(className = "com.tordeno.dev.raz0r.GPGPlayer", isInAndroidSdk = false)
    public static class Player {
        @Implementation
        protected static void Native_GPGS_SearchCallback(String foundName, String foundPlayerId) {
            heard("GPGPlayer", "Native_GPGS_SearchCallback", foundName, foundPlayerId);
        }
    }

    @Implements(className = "com.tordeno.dev.raz0r.GPGAchievements", isInAndroidSdk = false)
    public static class Achievements {
        @Implementation
        protected static void Native_GPGS_GotAchievementsCallback(int numAchievements) {
            heard("GPGAchievements", "Native_GPGS_GotAchievementsCallback", numAchievements);
        }
    }

    /** The billing callbacks, the same for IAPBase and SubscriptionBase. */
    static class Billing {
        static boolean purchaseComplete(String owner, String productId, String json, String signature) {
            heard(owner, "onIAP_PurchaseComplete", productId, json, signature);
            // The answer comes only from consumables, which reset empties, so every product counts
            // as not consumable until a test adds its id.
            return consumables.contains(productId);
        }
    }

    @Implements(className = "com.tordeno.dev.raz0r.IAPBase", isInAndroidSdk = false)
    public static class Iap {
        @Implementation
        protected static boolean onIAP_PurchaseComplete(String productId, String json, String signature) {
            return Billing.purchaseComplete("IAPBase", productId, json, signature);
        }

        @Implementation
        protected static void onIAP_BuyError(int error) {
            heard("IAPBase", "onIAP_BuyError", error);
        }

        @Implementation
        protected static void onIAP_UpdateState(String productId, boolean owned) {
            heard("IAPBase", "onIAP_UpdateState", productId, owned);
        }

        @Implementation
        protected static void onIAP_NewPrice(String productId, String price) {
            heard("IAPBase", "onIAP_NewPrice", productId, price);
        }

        @Implementation
        protected static void onIAP_FinishedFetchingPrices() {
            heard("IAPBase", "onIAP_FinishedFetchingPrices");
        }

        @Implementation
        protected static void onIAP_ConsumeResult(String productId, String receipt, int result) {
            heard("IAPBase", "onIAP_ConsumeResult", productId, receipt, result);
        }
    }

    @Implements(className = "com.tordeno.dev.raz0r.SubscriptionBase", isInAndroidSdk = false)
    public static class Subs {
        @Implementation
        protected static boolean onIAP_PurchaseComplete(String productId, String json, String signature) {
            return Billing.purchaseComplete("SubscriptionBase", productId, json, signature);
        }

        @Implementation
        protected static void onIAP_BuyError(int error) {
            heard("SubscriptionBase", "onIAP_BuyError", error);
        }

        @Implementation
        protected static void onIAP_UpdateState(String productId, boolean owned) {
            heard("SubscriptionBase", "onIAP_UpdateState", productId, owned);
        }

        @Implementation
        protected static void onIAP_NewPrice(String productId, String price) {
            heard("SubscriptionBase", "onIAP_NewPrice", productId, price);
        }

        @Implementation
        protected static void onIAP_FinishedFetchingPrices() {
            heard("SubscriptionBase", "onIAP_FinishedFetchingPrices");
        }

        @Implementation
        protected static void onIAP_ConsumeResult(String productId, String receipt, int result) {
            heard("SubscriptionBase", "onIAP_ConsumeResult", productId, receipt, result);
        }
    }
}
