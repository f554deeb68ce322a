package com.tordeno.dev.raz0r;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches RazorNativeActivity under Robolectric, the host here, and prints Android's
 * log. Run with: mvn -q test -Dtest=Start (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(RazorNativeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
