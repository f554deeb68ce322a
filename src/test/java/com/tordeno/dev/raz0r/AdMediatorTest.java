/*
 * Drives AdMediator inside a RazorNativeActivity launched under Robolectric, and checks it three
 * ways: its own getters, the native calls Engine records as strings built by call(), and how often
 * a message appears in ShadowLog. Each test resets Engine and launches the activity. It then runs
 * the queued main-looper work with idle() before reading results, because showing, loading and
 * banner changes take effect only when that work runs. Some tests build a second AdMediator on the
 * same activity, to check start-up paths that depend on what the first one left behind.
 */
package com.tordeno.dev.raz0r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdsStandIn;
import com.tordeno.dev.engine.Engine;
import com.tordeno.dev.funfaircoinpusher.BuildConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdMediatorTest {
    /**
     * Short aliases for the ad-type constants; the readiness test also passes 7, which AdMediator
     * reports as unsupported and "Unknown".
     */
    private static final int INTER = AdMediationBase.eAD_INTER;
    private static final int VIDEO = AdMediationBase.eAD_VIDEO;
    private static final int BANNER = AdMediationBase.eAD_BANNER;

    private RazorNativeActivity activity;
    private AdMediator ads;

    @Before
    public void setUp() {
        // The show tests read Engine.calls.get(0) as this test's first call, so the list must
        // start empty for each test.
        Engine.reset();
    }

    private void launch() {
        // setup() runs the activity through create, start and resume, so onCreate has built the
        // mediator; the idle() after it lets the posted consent and load steps finish, leaving
        // interstitial and rewarded ads ready.
        activity = Robolectric.buildActivity(RazorNativeActivity.class).setup().get();
        idle();
        ads = activity.m_AdMediator;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int count(String text) {
        // Matches log lines that contain the text, not only equal ones, and counts every such line
        // logged so far in the test; callers that repeat an action compare a count taken before
        // with one taken after.
        return (int) ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }

    private static String call(String method, int type, int success) {
        // For example call("AdEnded", VIDEO, 0) gives "AdMediationBase.AdEnded(" followed by
        // VIDEO's number and ",0)", the form the recorded calls take.
        return "AdMediationBase." + method + "(" + type + "," + success + ")";
    }

    private static void setCountry(String iso) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the network country, which NeedsEUWarning reads before the SIM country and the
        // locale, so the country set here is the one it uses.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(iso);
    }

    @Test
    public void startUpReadsIdsBuildsBannerAndShowsFormOnlyWhenRequired() {
        launch();
        // All four ids come from BuildConfig, so this checks that start-up copied each one.
        assertEquals(BuildConfig.AD_APP_ID, ads.m_AppID);
        assertEquals(BuildConfig.AD_BANNER_ID, ads.m_BannerAdUnitId);
        assertEquals(BuildConfig.AD_INTER_ID, ads.m_InterstitialAdUnitId);
        assertEquals(BuildConfig.AD_REWARD_ID, ads.m_RewardAdUnitId);
        LinearLayout layer = ads.getBannerLayer();
        // The banner layer is added straight onto the shared frame layout, sized to the banner's
        // reported width and height, with the AdView as its first child.
        assertSame(RazorNativeActivity.framelayout, layer.getParent());
        assertEquals(ads.getBannerWidth(), layer.getLayoutParams().width);
        assertEquals(ads.GetBannerHeight(), layer.getLayoutParams().height);
        assertTrue(layer.getChildAt(0) instanceof AdView);
        // Consent was REQUIRED, so the form was shown (the order up to serving: RazorNativeActivityTest).
        assertEquals(1, count("consent form shown"));

        // Consent is OBTAINED now: another start serves at once, with no form; before serving
        // nothing is ready and Cache starts nothing.
        AdMediator again = new AdMediator();
        again.onCreate(activity);
        assertFalse(again.IsReady(INTER));
        assertFalse(again.IsReady(VIDEO));
        assertFalse(again.Cache(INTER));
        assertFalse(again.Cache(VIDEO));
        // Only once the posted work runs do both ad types load, and the form count stays at the
        // one shown during launch().
        idle();
        assertEquals(1, count("consent form shown"));
        assertTrue(again.IsReady(INTER));
        assertTrue(again.IsReady(VIDEO));
    }

    @Test
    public void supportReadinessAndNamePerAdType() {
        launch();
        // Parallel arrays: entry i holds the expected support, readiness and name for types[i]; a
        // banner is supported but never reports ready.
        int[] types = {INTER, VIDEO, BANNER, 7};
        boolean[] supported = {true, true, true, false};
        boolean[] ready = {true, true, false, false};
        String[] names = {"Interstitial", "Rewarded", "Banner", "Unknown"};
        for (int i = 0; i < types.length; i++) {
            assertEquals(supported[i], ads.IsSupported(types[i]));
            assertEquals(ready[i], ads.IsReady(types[i]));
            assertEquals(names[i], ads.GetStringForAdType(types[i]));
        }
    }

    @Test
    public void interstitialShowsEndsAndIsCachedAgain() {
        launch();
        // Show returns true at once; the start and end callbacks arrive only after idle() runs the
        // posted show.
        assertTrue(ads.Show(INTER));
        idle();
        assertEquals(call("AdStarted", INTER, 1), Engine.calls.get(0));
        assertEquals(call("AdEnded", INTER, 1), Engine.calls.get(Engine.calls.size() - 1));
        assertEquals(1, count("The ad was shown."));
        // Two loads, one at start-up and one after the ad closed, which is why INTER reports ready
        // again.
        assertEquals(2, count("Got Interstitial"));
        assertTrue(ads.IsReady(INTER));
    }

    @Test
    public void rewardedEndsEarnedOrClosedEarlyAndIsCachedAgain() throws InterruptedException {
        launch();
        assertTrue(ads.Show(VIDEO));
        idle();
        assertEquals(call("AdStarted", VIDEO, 1), Engine.calls.get(0));
        assertEquals(call("AdEnded", VIDEO, 1), Engine.calls.get(Engine.calls.size() - 1));
        // As with interstitials: the start-up load plus the reload after closing.
        assertEquals(2, count("REWARDED LOADED."));
        assertTrue(ads.IsReady(VIDEO));

        // The next rewarded ad closes before its reward, so its end callback carries 0 instead of
        // 1, yet it is still reloaded, taking the load count to 3.
        AdsStandIn.closeNextRewardedEarly(activity);
        Engine.calls.clear();
        assertTrue(ads.Show(VIDEO));
        idle();
        assertEquals(call("AdEnded", VIDEO, 0), Engine.calls.get(Engine.calls.size() - 1));
        assertEquals(3, count("REWARDED LOADED."));
        assertTrue(ads.IsReady(VIDEO));

        // Asked again from the engine's thread before the first show starts: by the time that
        // request reaches the UI thread the ad is gone, so it shows nothing.
        int shows = count("rewarded show");
        assertTrue(ads.Show(VIDEO));
        // join() makes sure the second request is queued before idle() drains the main looper, so
        // both requests are waiting when the first show runs.
        Thread engine = new Thread(() -> ads.Show(VIDEO));
        engine.start();
        engine.join();
        idle();
        assertEquals(shows + 1, count("rewarded show"));
    }

    @Test
    public void refusedShowAndCacheAfterFailedLoad() {
        launch();
        // The re-cache after this show fails, so no rewarded ad is ready.
        AdsStandIn.failNextLoad(activity);
        ads.Show(VIDEO);
        idle();
        assertFalse(ads.IsReady(VIDEO));
        // Cleared so that the refused Show's calls can be compared as the whole list.
        Engine.calls.clear();
        assertFalse(ads.Show(VIDEO));
        // A refused Show still reports AdStarted, with success 0, and nothing else.
        assertEquals(Arrays.asList(call("AdStarted", VIDEO, 0)), Engine.calls);

        int loads = count("rewarded load");
        // The first Cache starts a load and returns true; a second one while that load is pending
        // returns false and starts nothing, as the load count rising by exactly one shows.
        assertTrue(ads.Cache(VIDEO));
        assertFalse(ads.Cache(VIDEO));
        idle();
        assertEquals(loads + 1, count("rewarded load"));
        assertTrue(ads.IsReady(VIDEO));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void bannerSizeVisibilityAndRemoval() {
        launch();
        // 360dp wide at density 2: 720px, and an anchored banner under 468dp is 50dp high.
        assertEquals(720, ads.getBannerWidth());
        // 50dp at density 2 is 100 pixels.
        assertEquals(100, ads.GetBannerHeight());
        LinearLayout layer = ads.getBannerLayer();
        View banner = layer.getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Visibility changes are posted, so the view is read only after idle(); hiding uses GONE,
        // which also takes the view out of layout.
        ads.SetBannerVisibility(false);
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(ads.GetBannerVisibility());
        ads.SetBannerVisibility(true);
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(ads.GetBannerVisibility());

        // Removing empties the layer but keeps the layer itself, and the reported banner height
        // drops to 0.
        ads.RemoveBanner();
        idle();
        assertEquals(0, layer.getChildCount());
        assertEquals(0, ads.GetBannerHeight());
    }

    @Test
    public void consentFormPersonalisationAndEUStatus() {
        // Set before launch() so the first mediator's country check already sees "de".
        setCountry("de");
        launch();
        assertTrue(ads.GetEUStatus());
        int served = count("Serving ads");
        // Asking for the form shows it a second time and then serves ads once more.
        ads.ShowConsentForm();
        idle();
        assertEquals(2, count("consent form shown"));
        assertEquals(served + 1, count("Serving ads"));

        assertTrue(ads.GetUsePersonalisedAds());
        // With personalised ads on, the request has no AdMob extras; turning them off adds extras
        // with "npa" set to "1", and turning them back on removes them again.
        assertNull(ads.BuildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
        ads.SetUsePersonalisedAds(false);
        assertFalse(ads.GetUsePersonalisedAds());
        assertEquals("1", ads.BuildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        ads.SetUsePersonalisedAds(true);
        assertTrue(ads.GetUsePersonalisedAds());
        assertNull(ads.BuildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));

        setCountry("us");
        // A fresh mediator reads the country again in onCreate; with "us" it reports no EU status.
        AdMediator us = new AdMediator();
        us.onCreate(activity);
        assertFalse(us.GetEUStatus());
    }

    @Test
    public void noAppIdLeavesAdsOff() {
        launch();
        int layers = RazorNativeActivity.framelayout.getChildCount();
        int served = count("Serving ads");
        // Both the "none" text and a missing (null) app id must leave ads off.
        for (String appId : new String[] {"none", null}) {
            // Only the app-id lookup is overridden; every other BuildConfig value is read as
            // usual.
            AdMediator off = new AdMediator() {
                @Override
                public Object getBuildConfigValue(String name) {
                    return name.equals("AD_APP_ID") ? appId : super.getBuildConfigValue(name);
                }
            };
            off.onCreate(activity);
            idle();
            // With ads off, no banner layer is made, Cache starts nothing, and neither type
            // becomes ready even after idle().
            assertNull(off.getBannerLayer());
            assertFalse(off.Cache(INTER));
            assertFalse(off.IsReady(INTER));
            assertFalse(off.IsReady(VIDEO));
        }
        // Neither instance added a layer to the frame layout or started serving.
        assertEquals(layers, RazorNativeActivity.framelayout.getChildCount());
        assertEquals(served, count("Serving ads"));
    }
}
