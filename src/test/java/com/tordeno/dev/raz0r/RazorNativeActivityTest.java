/*
 * Launches RazorNativeActivity once and checks what its start-up sets up: the static current
 * activity and frame layout, the GPGS, IAP and subscription parts, and the order of log messages
 * from the consent request to the first ads loaded.
 */
package com.tordeno.dev.raz0r;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RazorNativeActivityTest {
    @Test
    public void startBringsAdsUpToLoaded() {
        RazorNativeActivity activity = Robolectric.buildActivity(RazorNativeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, RazorNativeActivity.CurrentActivity);
        // The frame layout is the content view, so its parent is the window's content container.
        assertSame(activity.getWindow().getDecorView().findViewById(android.R.id.content), RazorNativeActivity.framelayout.getParent());
        assertNotNull(activity.m_GPGS);
        assertNotNull(activity.m_IAP);
        assertNotNull(activity.m_Subscription);

        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) log.add(item.msg);
        int consent = log.indexOf("requesting consent info");
        int dismissed = log.indexOf("consent form dismissed22");
        int serving = log.indexOf("Serving ads with vis set to true");
        // A missing message gives index -1 and fails this check, whose failure message prints the
        // whole log.
        assertTrue(log.toString(), 0 <= consent && consent < dismissed && dismissed < serving);
        // Each ad type loads only after serving begins, and both full-screen types end up ready.
        assertTrue(log.indexOf("Admob banner loaded") > serving);
        assertTrue(log.indexOf("Got Interstitial") > serving);
        assertTrue(log.indexOf("REWARDED LOADED.") > serving);
        assertTrue(activity.m_AdMediator.IsReady(AdMediationBase.eAD_INTER));
        assertTrue(activity.m_AdMediator.IsReady(AdMediationBase.eAD_VIDEO));
    }
}
