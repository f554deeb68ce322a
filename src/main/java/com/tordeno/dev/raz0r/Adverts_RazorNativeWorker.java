/*
 * Registers advert providers in a map keyed by provider name and forwards each activity lifecycle
 * event to all of them. Requests to check, cache or show an ad are routed by provider name and a
 * type string. The class also owns a single transparent banner layer added to the activity's frame
 * layout; it is sized from the provider's computed dimensions and rebuilt when the screen flips
 * between portrait and landscape. Providers must be added before onCreate, which also builds the
 * Consent helper from the last provider added. Caching and showing ads are refused until onStart
 * has run. Provider video and interstitial events go to native callbacks, and the banner is hidden
 * while an interstitial runs.
 */
package com.tordeno.dev.raz0r;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;

import java.util.HashMap;
import java.util.Iterator;

public class Adverts_RazorNativeWorker extends RazorNativeWorker implements Adverts_RazorNativeWorkerInterface {

    /**
     * Set in onCreate and used to post UI work in ShowConsentForm, onSurfaceChanged, RemoveBanner
     * and SetBannerVisibility, so those calls need onCreate to have run first.
     */
    private RazorNativeActivity m_RzActivity = null;
    /**
     * Built in onCreate; GetEUStatus, GetPersonalisationStatus and ShowConsentForm all dereference
     * it, so they also depend on onCreate.
     */
    private Consent GDPR = null;

    // Collection of advert providers, keyed by provider name.
    private HashMap<String, AdvertProviderInterface> advertProviderList = null;
    /**
     * Overwritten by every addProvider call, so it holds the last provider added whatever its
     * class; onCreate passes it to Consent, which changes that provider's personalisation setting
     * and tells it when to serve ads.
     */
    private AdvertProviderInterface   m_ADMOB = null;
    /**
     * Becomes true only after every provider's onStart has returned, and nothing in this class
     * sets it back; CacheAd and ShowAd return false while it is false.
     */
    private boolean                   m_AdvertsReady = false;
    /**
     * Null means there is no banner: onSurfaceChanged, GetBannerHeight and SetBannerVisibility
     * return early, and RemoveBanner does nothing.
     */
    private LinearLayout              m_BannerLayer = null;
    /**
     * Kept so the banner is removed from the same parent it was added to, even if the activity's
     * static frame layout has been replaced since.
     */
    private FrameLayout               m_ParentFrameLayout = null;
    /**
     * Assigned only in ComputeBannerHeight, so CreateBanner and the orientation check use
     * whichever provider last laid out the banner.
     */
    private String                    m_BannerProviderName = "";
    /**
     * Pixel size reported by the provider in ComputeBannerHeight and used as the layer's layout
     * size.
     */
    private int                       m_BannerHeightInPixels = 0;
    private int                       m_BannerWidthInPixels = 0;

    // Screen dimensions at the last banner layout, used to detect orientation changes.
    private int                 m_ScreenHeightInPixels = 0;
    private int                 m_ScreenWidthInPixels = 0;
    private AdSize              m_AdSize;


    // The native functions that provide callbacks to the main app
    public final static native void Adverts_VideoStarted(int adProvider);
    public final static native void Adverts_VideoFinished(int adProvider);
    public final static native void Adverts_InterstitialStarted  (int adProvider);
    public final static native void Adverts_InterstitialFinished (int adProvider);

    public Adverts_RazorNativeWorker() {

        // Starts empty; providers added later are only included in lifecycle forwarding that runs
        // after they are added, so add them before onCreate.
        advertProviderList                      = new HashMap<String, AdvertProviderInterface>();
    }

    // Prevent the same class of advert provider (ie, HeyZap) from being registered twice. Noting that
    //  it is possible to register multiple providers of a given type, as long as the class is different
    //  (i.e., one supports Incentive ads and the other not...)
    private void ensureSingleProvider(AdvertProviderInterface provider) {

        // Compares exact runtime classes, so a subclass counts as a different provider. The map is
        // keyed by provider name, so two different classes reporting the same name pass this check
        // and the later put replaces the earlier one.
        Iterator iter = advertProviderList.values().iterator();
        while (iter.hasNext()) {
            AdvertProviderInterface check_provider = (AdvertProviderInterface)iter.next();

            if (provider.getClass().equals( check_provider.getClass() )) {

                Log.e("raz0r", "Error: Provider implementing " + provider.getClass().getSimpleName() + " already registered. " +
                                          "\n   Old Class: " + check_provider.getClass().getSimpleName() +
                                          "\n   New Class: " + provider.getClass().getSimpleName() );
                // Thrown after the log, before anything is stored, so a duplicate class never
                // reaches the map.
                throw new AssertionError("Abort");
            }
        }

        Log.i("raz0r", "Registered a single AdvertProvider class instance of type " + provider.getClass().getSimpleName() );
    }

    // This and its related methods forward the activity lifecycle to every registered Advert Provider.
    private void callProviderOnCreate(RazorNativeActivity context) {
        // HashMap iteration order is unspecified, so providers receive every forwarded event in no
        // particular order, not in registration order. The worker reference is set on each
        // provider before its own onCreate runs.
        Iterator iter = advertProviderList.values().iterator();
        while (iter.hasNext()) {
            AdvertProviderInterface p = (AdvertProviderInterface)iter.next();
            p.setParentAdvertWorker(this);
            p.onCreate(context);
        }
    }

    private void callProviderOnStart(RazorNativeActivity context) {
        Iterator iter = advertProviderList.values().iterator();
        while (iter.hasNext()) {
            AdvertProviderInterface p = (AdvertProviderInterface)iter.next();
            p.onStart(context);
        }
        // Set after the loop, so if any provider's onStart throws, the flag stays false and all
        // caching and showing is refused.
        m_AdvertsReady = true;
    }

    private void callProviderOnRestart(RazorNativeActivity context) {
        Iterator iter = advertProviderList.values().iterator();
        while (iter.hasNext()) {
            AdvertProviderInterface p = (AdvertProviderInterface)iter.next();
            p.onRestart(context);
        }
    }

    private void callProviderOnResume(RazorNativeActivity context) {
        Iterator iter = advertProviderList.values().iterator();
        while (iter.hasNext()) {
            AdvertProviderInterface p = (AdvertProviderInterface)iter.next();
            p.onResume(context);
        }
    }

    private void callProviderOnPause(RazorNativeActivity context) {
        Iterator iter = advertProviderList.values().iterator();
        while (iter.hasNext()) {
            AdvertProviderInterface p = (AdvertProviderInterface)iter.next();
            p.onPause(context);
        }
    }

    private void callProviderOnStop(RazorNativeActivity context) {
        Iterator iter = advertProviderList.values().iterator();
        while (iter.hasNext()) {
            AdvertProviderInterface p = (AdvertProviderInterface)iter.next();
            p.onStop(context);
        }
    }

    private void callProviderOnDestroy(RazorNativeActivity context) {
        Iterator iter = advertProviderList.values().iterator();
        while (iter.hasNext()) {
            AdvertProviderInterface p = (AdvertProviderInterface)iter.next();
            p.onDestroy(context);
        }
        // The map is discarded here, so no method that looks up or iterates providers may be
        // called after onDestroy.
        advertProviderList.clear(); advertProviderList = null;
    }

    private boolean callProviderOnBackPressed(RazorNativeActivity context) {
        Iterator iter = advertProviderList.values().iterator();
        while (iter.hasNext()) {
            AdvertProviderInterface p = (AdvertProviderInterface)iter.next();
            // The first provider that consumes the back press ends the loop and the rest are not
            // asked; because of HashMap order, which provider that is is not fixed.
            if (p.onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    private void callProviderOnActivityResult(RazorNativeActivity context, int requestCode, int resultCode, Intent data) {
        Iterator iter = advertProviderList.values().iterator();
        while (iter.hasNext()) {
            AdvertProviderInterface p = (AdvertProviderInterface)iter.next();
            p.onActivityResult(context, requestCode, resultCode, data);
        }
    }

    private void callProviderOnSaveInstanceState(RazorNativeActivity context, Bundle outState) {
        Iterator iter = advertProviderList.values().iterator();
        while (iter.hasNext()) {
            AdvertProviderInterface p = (AdvertProviderInterface)iter.next();
            p.onSaveInstanceState(context, outState);
        }
    }

    private AdvertProviderInterface FindAdvertProvider(String provider_name) {

        // Returns null for an unregistered name after logging it; every caller checks for null and
        // falls back to a false result or does nothing.
        AdvertProviderInterface provider = advertProviderList.get(provider_name);
        if (provider == null) {
            RazorNativeActivity.Debug("FindAdvertProvider(" + provider_name + ") failed");
        }

        return provider;
    }

       @Override
       public LinearLayout getBannerLayer() {return m_BannerLayer;}

    /**
     * Returns this so calls can be chained. ensureSingleProvider throws on a duplicate class
     * before the provider is stored.
     */
    public Adverts_RazorNativeWorker addProvider(AdvertProviderInterface provider) {

        ensureSingleProvider(provider);

        this.m_ADMOB = provider;
        advertProviderList.put(provider.getProviderName(), provider);
        return this;
    }

    @Override
    public void onCreate(RazorNativeActivity context, Bundle savedInstanceState) {

        m_RzActivity = context;
        // Providers get their onCreate before Consent is built, because Consent.onCreate
        // immediately sets the provider's personalisation flag from the EU guess and later asks it
        // to serve ads.
        callProviderOnCreate(m_RzActivity);

        // Set up the GDPR class
        GDPR = new Consent();
        // If no provider was added, m_ADMOB is null; Consent then skips every provider call and
        // reports personalised ads as allowed.
        GDPR.onCreate(m_RzActivity, m_ADMOB);
    }

    // Users location is probably in the EU.
    public boolean GetEUStatus() {
        // Starts as a local guess from NeedsEUWarning and is replaced once the consent server
        // answers with its own EEA result.
        return GDPR.GetEUStatus();
    }

    // Getter
    public boolean GetPersonalisationStatus() {
        // Reads the flag stored on the provider rather than the server status, so it reflects the
        // form choice, the server answer or the initial guess, whichever came last.
        return GDPR.GetConsentStatus();
    }

    public void ShowConsentForm() {
        // The consent form must be shown from the UI thread.
        m_RzActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GDPR.ShowForm();
            }
        });
    }

    @Override
    public void onStart(RazorNativeActivity context) {
        callProviderOnStart(context);
    }

    @Override
    public void onRestart(RazorNativeActivity context) {
        callProviderOnRestart(context);
    }

    @Override
    public void onResume(RazorNativeActivity context) {
        callProviderOnResume(context);
    }

    @Override
    public void onPause(RazorNativeActivity context) {
        callProviderOnPause(context);
    }

    @Override
    public void onStop(RazorNativeActivity context) {
        callProviderOnStop(context);
    }

    @Override
    public void onDestroy(RazorNativeActivity context) {
        callProviderOnDestroy(context);
    }

    @Override
    public boolean onBackPressed(RazorNativeActivity context) {
        return callProviderOnBackPressed(context);
    }

    @Override
    public void onActivityResult(RazorNativeActivity context, int requestCode, int resultCode, Intent data) {
        callProviderOnActivityResult(context, requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(RazorNativeActivity context, Bundle outState) {
       callProviderOnSaveInstanceState(context, outState);
    }

    // Used for detecting orientation changes, mainly to update the banner properly.
    @Override
    public void onSurfaceChanged(int width, int height) {

        // With no banner there is nothing to relayout, and the stored screen size would still be
        // zero.
        if (m_BannerLayer == null) {
            return;
        }

        // Get other display dimensions
        Display        display    = RazorNativeActivity.CurrentActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics    = new DisplayMetrics();
        display.getMetrics(metrics);           // Get resolution & dpi of device

        // Display resolution changing from Portrait or Landscape or visa versa?
        boolean old_is_portrait = (m_ScreenWidthInPixels < m_ScreenHeightInPixels);
        boolean new_is_portrait = (metrics.widthPixels < metrics.heightPixels);

        RazorNativeActivity.Debug("was: " + m_ScreenWidthInPixels + " " + m_ScreenHeightInPixels + " now: " + metrics.widthPixels + " " + metrics.heightPixels);

        if (old_is_portrait == new_is_portrait) {
            RazorNativeActivity.Debug("Banner same orientation, returning.");
            return;
        }

        RazorNativeActivity.Debug("Banner different orientation, changing.");

        // Uses the name saved by the last layout, so the rebuilt banner comes from the same
        // provider.
        final  AdvertProviderInterface provider = FindAdvertProvider(m_BannerProviderName);
        if (provider == null) {
            return;
        }

        // The layer is torn down and recreated on the UI thread because it changes the view
        // hierarchy.
        m_RzActivity.runOnUiThread(new Runnable() {
                @Override
            public void run() {
                CreateBannerLayer(m_RzActivity, provider);
            }
        });
    }

    @Override
    public void CreateBanner() {

        // Does nothing until a banner layer has been laid out for a registered provider name.
        AdvertProviderInterface provider = FindAdvertProvider(m_BannerProviderName);
        if (provider != null) {
            provider.CreateBanner(m_RzActivity);
        }
    }

    @Override
    public void CreateBannerLayer(RazorNativeActivity context, AdvertProviderInterface provider) {


        // Destroy the old banner layer.
        if (m_BannerLayer != null) {
            // The old layer is emptied and detached first, so the frame never holds two banner
            // layers.
            m_BannerLayer.removeAllViews();
            m_ParentFrameLayout.removeView(m_BannerLayer);
            m_ParentFrameLayout = null;
            m_BannerLayer       = null;
        }

        // The parent is read fresh on each rebuild and saved so later removal targets this same
        // layout.
        m_ParentFrameLayout = RazorNativeActivity.framelayout;

        // The banner layer.
        m_BannerLayer = new LinearLayout(RazorNativeActivity.CurrentActivity);
        m_BannerLayer.setBackgroundColor(Color.parseColor("#00000000")); // transparent
        m_BannerLayer.setOrientation(LinearLayout.VERTICAL);
        m_BannerLayer.setGravity(Gravity.CENTER);

        // Calculate and save the banner height, then create the layer with that height.
        ComputeBannerHeight(context, provider);

        // Added with the provider's pixel size; ComputeBannerHeight must run first or both sizes
        // are stale or zero.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( m_BannerWidthInPixels, m_BannerHeightInPixels );
        m_ParentFrameLayout.addView(m_BannerLayer, lp);

        // Density is used only for the log line. For example, a width of 1080 px at density 3.0 is
        // logged as 360 DIP.
        final float scale = RazorNativeActivity.CurrentActivity.getResources().getDisplayMetrics().density;

        RazorNativeActivity.Debug("Banner layer created " + m_BannerWidthInPixels + "," + m_BannerHeightInPixels + " (pixels) or " +
                  (int)(m_BannerWidthInPixels/scale) + "," + (int)(m_BannerHeightInPixels/scale) + " (DIP)");
    }

    private void ComputeBannerHeight(RazorNativeActivity context, AdvertProviderInterface provider) {

        // Records the screen size that onSurfaceChanged later compares against to detect a flip.
        Display        display    = RazorNativeActivity.CurrentActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics    = new DisplayMetrics();
        display.getMetrics(metrics);           // Get resolution & dpi of device

        final float scale = RazorNativeActivity.CurrentActivity.getResources().getDisplayMetrics().density;
        m_ScreenHeightInPixels    = metrics.heightPixels;
        m_ScreenWidthInPixels     = metrics.widthPixels;
        // The adaptive size takes the width in dp; for example, 1080 px at density 2.625 passes
        // 411 after the int cast. Only the provider's own dimensions below size the layer.
        m_AdSize                  = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int)(m_ScreenWidthInPixels/scale));

        // The provider is given the full screen width in pixels and must make getBannerHeight and
        // getBannerWidth valid before they are read below.
        provider.computeBannerDimensions(context, m_ScreenWidthInPixels);

        m_BannerHeightInPixels = provider.getBannerHeight();
        m_BannerWidthInPixels  = provider.getBannerWidth();
        m_BannerProviderName   = provider.getProviderName();
    }

    @Override
    public boolean IsSupported(final String provider_name, final String type)
    {
        RazorNativeActivity.Debug(getClass().getSimpleName() + "::IsSupported() checking '" + provider_name + "' & '" + type + "'");

        boolean ret = false;
        AdvertProviderInterface provider = FindAdvertProvider(provider_name);

        // The provider may not be registered.
        if (provider != null) {
            // A type outside the three known strings matches no case, so the result stays false.
            switch (type) {
                case "eAD_INTER"  : ret = provider.supportsInterstitial(); break;
                case "eAD_VIDEO"  : ret = provider.supportsVideo(); break;
                case "eAD_BANNER" : ret = provider.supportsBanner(); break;
            }
        }

        return ret;
    }

    @Override
    public boolean CanDoAd(final String provider_name, final String type)
    {
        boolean ret = false;
        // Unlike CacheAd and ShowAd, this check does not wait for the ready flag; it only asks the
        // provider.
        AdvertProviderInterface provider = FindAdvertProvider(provider_name);

        // The provider may not be registered.
        if (provider != null) {
            switch (type) {
                case "eAD_INTER"  : ret = provider.canDoInterstitial(); break;
                case "eAD_VIDEO"  : ret = provider.canDoVideo(); break;
                case "eAD_BANNER" : ret = provider.canDoBanner(); break;
            }
        }

        return ret;
    }

    @Override
    public boolean CacheAd(final String provider_name, final String type) {

        // Returns false before onStart has finished for every provider.
        if (m_AdvertsReady==false) {
            return false;
        }

        boolean ret = false;
        AdvertProviderInterface provider = FindAdvertProvider(provider_name);

        // The provider may not be registered.
        if (provider != null) {
            switch (type) {
                case "eAD_INTER"  : ret = provider.cacheInterstitial(); break;
                case "eAD_VIDEO"  : ret = provider.cacheVideo(); break;
                // Banners are never cached through this path; they are created through
                // CreateBanner instead.
                case "eAD_BANNER" : ret = false; break;
            }
        }

        return ret;
    }

    @Override
    public boolean ShowAd(final String provider_name, final String type) {

        // Dont try to show any ads if the adverts werent initialised properly
        if (m_AdvertsReady==false) {
            return false;
        }

        boolean ret = false;
        AdvertProviderInterface provider = FindAdvertProvider(provider_name);

        // The provider may not be registered.
        if (provider != null) {
            switch (type) {
                // Interstitial start and finish events come back later through InterstitialStarted
                // and InterstitialFinished, which hide and restore the banner.
                case "eAD_INTER"  : ret = provider.showInterstitial(); break;
                case "eAD_VIDEO"  : ret = provider.showVideo(); break;
                case "eAD_BANNER" : ret = false; break;
            }
        }

        return ret;
    }

    // Callbacks from other classes in Adverts, note that these are NOT native
    @Override
    public void VideoStarted(int provider) {
        Adverts_VideoStarted(provider);
    }

    @Override
    public void VideoFinished(int provider) {
        Adverts_VideoFinished(provider);
    }

    @Override
    public void InterstitialStarted(int provider) {
        // The banner is hidden before the native side is told the interstitial started, and made
        // visible again before it is told it finished.
        SetBannerVisibility(false);
        Adverts_InterstitialStarted(provider);
    }

    @Override
    public void InterstitialFinished(int provider) {
        SetBannerVisibility(true);
        Adverts_InterstitialFinished(provider);
    }

       @Override
       public int GetBannerHeight() {
        // Reports 0 once the layer is gone, even though the last computed height is still stored.
        if (m_BannerLayer != null) {
            return m_BannerHeightInPixels;
        }
        return 0;
       }

    @Override
    public void RemoveBanner() {


        // The whole removal runs on the UI thread; the null check happens there, so a second
        // queued removal sees the layer already cleared and stops.
        m_RzActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (m_BannerLayer == null)
                {
                    return;
                }

                // Every registered provider is told to drop its banner, not only the one that
                // created the layer.
                for (AdvertProviderInterface advertProvider : advertProviderList.values()) {
                    advertProvider.removeBanner();
                }

                m_BannerLayer.removeAllViews();
                m_ParentFrameLayout.removeView(m_BannerLayer);
                m_ParentFrameLayout = null;
                m_BannerLayer       = null;
            }
        });
    }

    @Override
    public void SetBannerVisibility(final boolean IsVisible) {

        // This early return avoids queuing work when no banner exists; the runnable checks again
        // because RemoveBanner may clear the layer before the runnable runs.
        if (m_BannerLayer == null) {
            return;
        }

        if (IsVisible) { RazorNativeActivity.Debug("Setting banner to VISIBLE.");
        } else {         RazorNativeActivity.Debug("Setting banner to HIDDEN.");
        }

        m_RzActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (IsVisible) {
                    if (m_BannerLayer != null) {
                        m_BannerLayer.setVisibility(LinearLayout.VISIBLE);
                    }
                } else {
                    if (m_BannerLayer != null) {
                        // GONE rather than INVISIBLE, so the hidden layer also takes no layout
                        // space.
                        m_BannerLayer.setVisibility(LinearLayout.GONE);
                    }
                }
            }
        });
    }
}
