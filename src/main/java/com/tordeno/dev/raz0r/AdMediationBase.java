/*
 * Base advert mediation layer. It reads the app's ad ids from the generated BuildConfig class by
 * reflection, and inflates a consent dialog whose buttons save the user's choice and then start
 * ads. It also owns a transparent LinearLayout, sized to the banner, that it adds to the
 * activity's shared frame layout. Here most advert methods do nothing or return false, and
 * AdMediator overrides them. onCreate calls the overridable SetBannerVisibility,
 * SetUsePersonalisedAds and ServeAds, so the subclass's versions run. AdStarted and AdEnded are
 * native methods that report each advert's start and end.
 */
package com.tordeno.dev.raz0r;

import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

class AdMediationBase {

    /**
     * Ad type codes used by IsSupported, IsReady, Cache and Show, and passed unchanged to the
     * native AdStarted and AdEnded.
     */
    public static final int eAD_INTER = 0;
    public static final int eAD_VIDEO = 1;
    public static final int eAD_BANNER = 2;

    protected RazorNativeActivity m_Activity;

    protected String m_AppID;
    protected String m_BannerAdUnitId;
    protected String m_InterstitialAdUnitId;
    protected String m_RewardAdUnitId;
    protected View m_Consentview = null;
    protected boolean m_PersonalisedAds = true;
    protected boolean m_WithinEU = false;
    /**
     * Stays true until a subclass's ServeAds clears it; while true, AdMediator refuses to report
     * or cache adverts.
     */
    protected boolean m_ConsentBlock = true;
    private LinearLayout m_BannerLayer = null;
    private FrameLayout m_ParentFrameLayout = null;
    /**
     * Pixel size of the banner layer; 0 until ComputeBannerDimensions fills it in.
     */
    protected int m_BannerWidth = 0;
    protected int m_BannerHeight = 0;
    protected boolean m_Visibility = true;

    public void CreateBannerLayer() {
        // Detaches any earlier layer from its parent before building a new one, so repeated calls
        // never stack layers in the frame layout.
        if(m_BannerLayer != null) {
            m_BannerLayer.removeAllViews();
            m_ParentFrameLayout.removeView(m_BannerLayer);
            m_ParentFrameLayout = null;
            m_BannerLayer = null;
        }

        m_ParentFrameLayout = RazorNativeActivity.framelayout;
        m_BannerLayer = new LinearLayout(RazorNativeActivity.CurrentActivity);
        m_BannerLayer.setBackgroundColor(Color.parseColor("#00000000"));
        m_BannerLayer.setOrientation(LinearLayout.VERTICAL);
        m_BannerLayer.setGravity(Gravity.CENTER);

        // The layer's size is fixed from the current m_BannerWidth and m_BannerHeight, so
        // ComputeBannerDimensions has to run first, as AdMediator.CreateBanner does.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(m_BannerWidth, m_BannerHeight);
        m_ParentFrameLayout.addView(m_BannerLayer, layoutParams);
    }

    /**
     * Reads a public static field of <package>.BuildConfig by name, so the ids come from the app's
     * build. Returns null when the class or field is missing or cannot be read.
     */
    public Object getBuildConfigValue(String fieldName) {
        try {
            Class<?> clazz = Class.forName(m_Activity.getPackageName() + ".BuildConfig");
            Field field = clazz.getField(fieldName);
            return field.get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void onCreate(RazorNativeActivity activity) {
        m_Activity = activity;

        m_AppID = (String) getBuildConfigValue("AD_APP_ID");
        m_BannerAdUnitId = (String) getBuildConfigValue("AD_BANNER_ID");
        m_InterstitialAdUnitId = (String) getBuildConfigValue("AD_INTER_ID");

        m_RewardAdUnitId = (String) getBuildConfigValue("AD_REWARD_ID");

        // With no ad unit ids at all, no consent dialog is inflated and m_Consentview stays null.
        if ((m_BannerAdUnitId == null) &&
                (m_InterstitialAdUnitId == null) &&
                (m_RewardAdUnitId == null)) {
            return; // Ads not supported.
        }

        // Dispatches to the subclass. In AdMediator the banner view does not exist yet at this
        // point, so that call returns without changing anything.
        SetBannerVisibility(false);

        LayoutInflater inflater = LayoutInflater.from(m_Activity);

        String packageName = m_Activity.getPackageName();
        // Layout and view ids are looked up by name in the app's package at runtime, not through a
        // compiled R class.
        int layout = m_Activity.getResources().getIdentifier("consent_dialog", "layout", packageName);
        m_Consentview = inflater.inflate(layout, null);

        int yesID = m_Activity.getResources().getIdentifier("consent_yesbutton", "id", packageName);
        int noID = m_Activity.getResources().getIdentifier("consent_nobutton", "id", packageName);
        int blurbID = m_Activity.getResources().getIdentifier("privacylinkview", "id", packageName);

        ((Button)m_Consentview.findViewById(yesID)).setOnClickListener(view -> {
                // Both buttons store CONSENT as true, which records that a choice was made.
                // PERSONALISED_ADS stores which choice it was.
                m_Activity.SaveData_WriteBool("CONSENT",true );
                m_Activity.SaveData_WriteBool("PERSONALISED_ADS",true );
                ((ViewGroup)m_Consentview.getParent()).removeView(m_Consentview);
                SetUsePersonalisedAds(true);
                ServeAds();
        });

        ((TextView)m_Consentview.findViewById(noID)).setOnClickListener(view -> {
                m_Activity.SaveData_WriteBool("CONSENT",true );
                m_Activity.SaveData_WriteBool("PERSONALISED_ADS",false );
                ((ViewGroup)m_Consentview.getParent()).removeView(m_Consentview);
                SetUsePersonalisedAds(false);
                ServeAds();
        });

        ((TextView)m_Consentview.findViewById(blurbID)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    public int GetBannerHeight() {
        return m_BannerHeight;
    }

    public boolean GetBannerVisibility() {
        return m_Visibility;
    }

    public boolean GetEUStatus() {
        return m_WithinEU;
    }

    public boolean GetUsePersonalisedAds() {
        return m_PersonalisedAds;
    }

    /**
     * Adds the inflated dialog to the shared frame layout on the UI thread. The buttons' handlers
     * then remove it again.
     */
    protected void ShowConsentForm() {
        m_Activity.runOnUiThread(() -> {
            RazorNativeActivity.framelayout.addView(m_Consentview);
        });
    }

    public void ComputeBannerDimensions() {}

    public void CreateBanner() {}

    protected void CreateInterstitial() {}

    protected void CreateRewarded() {}

    /**
     * Implemented in native code; the second argument is 1 when the advert starts and 0 when it
     * cannot.
     */
    public static final native void AdStarted(int ad_type, int success);

    public void onSurfaceChanged(int w, int h) {}

    public boolean IsReady(int ad_type) {
        return false;
    }

    /**
     * An ad type counts as supported only when its BuildConfig id was non-null; unknown codes give
     * false.
     */
    public boolean IsSupported(int ad_type) {
        if (ad_type == eAD_BANNER) {
            return (m_BannerAdUnitId != null);
        } else if (ad_type == eAD_INTER) {
            return (m_InterstitialAdUnitId != null);
        } else if (ad_type == eAD_VIDEO) {
            return (m_RewardAdUnitId != null);
        }

        return false;
    }

    public boolean Cache(int ad_type) {
        return false;
    }

    public int getBannerWidth() {
        return m_BannerWidth;
    }

    public LinearLayout getBannerLayer() {
        return m_BannerLayer;
    }

    /**
     * Readable name of an ad type, used in log messages.
     */
    public String GetStringForAdType(int ad_type) {
        if (ad_type == eAD_INTER) return "Interstitial";
        else if (ad_type == eAD_VIDEO) return "Rewarded";
        else if (ad_type == eAD_BANNER) return "Banner";

        return "Unknown";
    }

    public boolean Show(int ad_type) {
        return false;
    }

    public void ServeAds() {}

    // Shows or hides the current Banner advert.
    // You should only call this after a banner has been created with CreateBanner.
    public void SetBannerVisibility(boolean isVisible) {}

    // Changes how we serve adverts.
    // True: Will serve personalised adverts
    // False:  Will serve non-personalised adverts
    public void SetUsePersonalisedAds(boolean state) {}

    // Removes the banner from the screen and clears the banner from memory
    public void RemoveBanner() {}

    /**
     * Native callback for the end of an advert. AdMediator passes 1 for success (an interstitial
     * closed, or a rewarded ad that earned its reward) and 0 otherwise.
     */
    public static final native void AdEnded(int ad_type, int success);
}
