/*
 * Google Mobile Ads implementation of the mediation base. onCreate checks the ids, creates the
 * banner view and asks the User Messaging Platform for the consent status. A REQUIRED status shows
 * the consent form; every other outcome, including a form or update failure, goes to ServeAds.
 * ServeAds clears m_ConsentBlock, initialises MobileAds and then loads the banner and preloads the
 * interstitial and rewarded ads. Show reports AdStarted and displays the ad on the UI thread;
 * dismissal reports AdEnded and caches the next ad. The m_InterCaching and m_RewardedCaching flags
 * stop loads from overlapping. Each ad reference is cleared once shown, so IsReady stays false
 * until the next load finishes.
 */
package com.tordeno.dev.raz0r;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class AdMediator extends AdMediationBase {

    private AdView m_BannerAdView = null;
    private RewardedAd m_RewardedVideoAd = null;
    private boolean m_RewardedGiveReward = false;
    private boolean m_RewardedCaching = false;
    private InterstitialAd m_InterstitialAd = null;
    private boolean m_InterCaching = false;

    /**
     * Logs at warning level; a null message is logged as an empty string.
     */
    public void printf(String theText) {
        if (theText == null) theText = "";
        Log.w("raz0r ", theText);
    }

    @Override
    public void onCreate(RazorNativeActivity activity) {
        super.onCreate(activity);
        // Starts as personalised; only SetUsePersonalisedAds changes it, and only requests built
        // after that change see it.
        m_PersonalisedAds = true;

        if(m_AppID == null)
        {
            printf("Error: No AppId supplied");
            return;
        }

        // The literal id "none" means no app id was configured, and nothing else is set up.
        if(m_AppID.equals("none"))
        {
            printf("Admob appid not supplied");
            return;
        }

        // The base onCreate's early return cannot stop this method, so the same empty-id check is
        // repeated here.
        if(m_BannerAdUnitId == null && m_InterstitialAdUnitId == null && m_RewardAdUnitId == null) {
            printf("Error: No Advert UnitId supplied");
            return;
        }

        // The banner view is made before consent is checked, so ServeAds can load into it later.
        // CreateBanner runs its work on the UI thread, so the view may appear after this method
        // returns.
        if(m_BannerAdUnitId != null)
            CreateBanner();

        CheckConsent();
    }

    /**
     * Replaces the base dialog with the UMP consent form. Dismissing the form and failing to load
     * it both call ServeAds.
     */
    @Override
    public void ShowConsentForm() {
        m_Activity.runOnUiThread(() -> {
            UserMessagingPlatform.loadConsentForm(m_Activity,
                form -> {
                    printf("consent form loaded ok");
                    form.show(m_Activity,
                            e -> {
                                printf("consent form dismissed22");
                                ServeAds();
                            }
                    );
                },
                    new ConsentForm.OnConsentFormLoadFailureListener() {
                        @Override
                        public void onConsentFormLoadFailure(FormError e) {
                            printf("consent form load failed:" + e.getMessage());
                            ServeAds();
                        }
                    }
            );
        });
    }

    private void CheckConsent() {
        // The result is only recorded for GetEUStatus; it does not change the consent request
        // below.
        if(RazorNativeActivity.NeedsEUWarning(m_Activity)) {
            printf("Probably EU.");
            m_WithinEU = true;
        } else {
            printf("Probably non-EU.");
            m_WithinEU = false;
        }

        printf("Setting params");
        ConsentRequestParameters consentRequestParam =
                new ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(false)
                        .build();

        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(m_Activity);

        printf("requesting consent info");
        // Asynchronous. Exactly one of the two callbacks leads on to ShowConsentForm or ServeAds.
        consentInformation.requestConsentInfoUpdate(m_Activity,
                consentRequestParam,
                () -> {

                    printf("gotupdate : con="+ consentInformation.getConsentStatus()+"avail = "+consentInformation.isConsentFormAvailable());
                    // Only REQUIRED brings up the form. Every other status, like a failed update,
                    // goes straight to ServeAds, so ads always start.
                    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        ShowConsentForm();
                    }
                    else {
                        ServeAds();
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError e) {
                        printf("consent erro" + e.getMessage());
                        ServeAds();
                    }
                });
    }

    /**
     * Builds a fresh request for each load, so it reflects the current m_PersonalisedAds.
     */
    AdRequest BuildAdRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        if (m_PersonalisedAds == false)
        {
            Bundle bundle = new Bundle();
            // The AdMob extra "npa"="1" asks for non-personalised ads; personalised requests carry
            // no extras.
            bundle.putString("npa", "1");

            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }

        return adRequestBuilder.build();
    }

    /**
     * Returns false when there is no id or a load is already running. Returns true when an ad is
     * already loaded or a new load has been started.
     */
    private boolean CacheRewarded() {
        if (m_RewardAdUnitId == null) {
            printf("Not caching rewarded, no add unitid.");
            return false;
        }

        if (m_RewardedCaching) {
            printf("Not caching rewarded, already caching.");
            return false;
        }

        if (IsReady(eAD_VIDEO)) {
            printf("NOT caching, already got video ad.");
            return true;
        }

        printf("Caching reward video");

        // Clears the reward flag before a new ad, so a reward earned on the previous ad is not
        // carried over.
        m_RewardedGiveReward = false;
        // Set before posting to the UI thread, so a second call made in between is turned away.
        m_RewardedCaching = true;
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AdRequest adRequest = BuildAdRequest();

                RewardedAd.load(m_Activity, m_RewardAdUnitId, adRequest, new RewardedAdLoadCallback() {
                           @Override
                           public void onAdLoaded(@NonNull RewardedAd theRewardedAd) {
                               super.onAdLoaded(theRewardedAd);
                               printf("REWARDED LOADED.");
                               m_RewardedCaching = false;
                               m_RewardedVideoAd = theRewardedAd;
                               m_RewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                   @Override
                                   public void onAdShowedFullScreenContent() {
                                       // Clearing the reference as soon as the ad shows makes
                                       // IsReady(eAD_VIDEO) false during playback, so Show cannot
                                       // reuse it.
                                       m_RewardedVideoAd = null;
                                       printf("REWARDED SHOWING.");
                                   }

                                   @Override
                                   public void onAdFailedToShowFullScreenContent(@NonNull com.google.android.gms.ads.AdError ad_error) {
                                       printf("Rewarded FAILED TO SHOW "+ad_error.toString());
                                       // A failed show clears the ad but reports no AdEnded and
                                       // starts no reload; the next Cache(eAD_VIDEO) loads again.
                                       m_RewardedVideoAd = null;
                                   }

                                   @Override
                                   public void onAdDismissedFullScreenContent() {
                                       printf("Ad was dismissed.");
                                       m_RewardedVideoAd = null;
                                       // m_RewardedGiveReward is set by the reward listener in
                                       // Show, and it picks success 1 or 0.
                                       if(m_RewardedGiveReward) {
                                           AdEnded(eAD_VIDEO,1);
                                       }
                                       else {
                                           AdEnded(eAD_VIDEO,0);
                                       }
                                       // Goes through Cache, which checks consent and support
                                       // again before the next load.
                                       Cache(eAD_VIDEO);
                                   }
                               });
                           }

                           @Override
                           public void onAdFailedToLoad(@NonNull com.google.android.gms.ads.LoadAdError error) {
                               super.onAdFailedToLoad(error);
                               printf("FAILED TO LOAD rewarded ad:"+error.toString());
                               // Clearing the flag lets a later Cache call retry the load.
                               m_RewardedCaching= false;
                               m_RewardedVideoAd = null;
                           }
                       }
                );
            }
        });

        return true;
    }

    /**
     * Unlike CacheRewarded, returns true only when an ad is already loaded; it still returns false
     * after starting a load.
     */
    private boolean CacheInter() {
        if (m_InterstitialAdUnitId == null) {
            printf("Not caching inter, no ad unitid.");
            return false;
        }

        if (m_InterCaching) {
            printf("Not caching, caching already in progress.");
            return false;
        }

        if (IsReady(eAD_INTER)) {
            printf("NOT caching, already got interstitial ad.");
            return true;
        }

        printf("Caching inter.");
        m_InterCaching = true;

        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AdRequest adRequest = BuildAdRequest();
                printf("START INTERLOAD");

                InterstitialAd.load(m_Activity, m_InterstitialAdUnitId, adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                super.onAdLoaded(interstitialAd);
                                printf("Got Interstitial");
                                m_InterstitialAd = interstitialAd;
                                m_InterCaching = false;
                                m_InterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        printf("Interstitial closed");
                                        // The interstitial reports success 1 on every dismissal,
                                        // then clears its reference and loads the next one.
                                        AdEnded(eAD_INTER, 1);
                                        m_InterstitialAd = null;
                                        Cache(eAD_INTER);
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        printf("The ad failed to show.");
                                        m_InterstitialAd = null;
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        m_InterstitialAd = null;
                                        printf("The ad was shown.");
                                    }
                                });
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull com.google.android.gms.ads.LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                printf("Interstitial failed to load");
                                m_InterstitialAd = null;
                                m_InterCaching = false;
                                String error =
                                        String.format("onAdFailedToLoad (%s)", loadAdError.toString());
                                printf(error);
                            }
                        }
                );
            }
        });

        return false;
    }

    // Computes the width and height of the banner in pixels.
    @Override
    public void ComputeBannerDimensions() {
        // Uses the system display metrics, so the banner spans the full screen width. For example,
        // 1080 px at density 2.75 gives 392.7 dp, cast to 392, and the height is the anchored
        // adaptive banner height for that width in pixels.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        m_BannerWidth = displayMetrics.widthPixels;
        float screenWidth = m_BannerWidth / displayMetrics.density;
        m_BannerHeight = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(m_Activity, (int) screenWidth).getHeightInPixels(m_Activity);
    }

    // Creates our banner but does not load an advert into it.
    @Override
    public void CreateBanner() {
        // Runs on the UI thread because it builds views. Dimensions come first because
        // CreateBannerLayer sizes the layer from them.
        m_Activity.runOnUiThread(() -> {
            ComputeBannerDimensions();
            CreateBannerLayer();

            if(getBannerLayer() == null) {
                printf("Failed to create Banner Layer");
                return;
            }

            m_BannerAdView = new AdView(m_Activity);

            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            // Recomputes the same dp width to get the AdSize object that the view needs.
            float screenWidth = m_BannerWidth / displayMetrics.density;
            AdSize bannerSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(m_Activity, (int) screenWidth);

            m_BannerAdView.setAdSize(bannerSize);
            m_BannerAdView.setAdUnitId(m_BannerAdUnitId);
            printf("Banner size : "+bannerSize.getWidthInPixels(m_Activity)+"x"+bannerSize.getHeightInPixels(m_Activity));

            // Fills the layer, which is already sized to the banner's pixel dimensions.
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);

            getBannerLayer().addView(m_BannerAdView, layoutParams);

            // The view is visible but empty; its first ad is requested in ServeAds after the SDK
            // has been initialised.
            m_BannerAdView.setVisibility(View.VISIBLE);

            m_BannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    printf("Admob banner loaded");
                }

                @Override
                public void onAdFailedToLoad(@NonNull com.google.android.gms.ads.LoadAdError loadAdError) {
                    printf("Admob banner failed to load" + loadAdError);
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdClosed() {
                }
            });
        });
    }

    // Serve ads to the banner and/or interstitial broadcasts (if configured) by making a request to
    // the adserver.
    @Override
    public void ServeAds()
    {
        printf("Serving ads with vis set to "+m_Visibility);

        // From here on IsReady and Cache stop refusing because of consent.
        m_ConsentBlock = false;

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(m_Activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                // Skipped when there is no banner id, or when the UI-thread work of CreateBanner
                // has not made the view yet.
                if(m_BannerAdView != null)
                {
                    // Applies the stored visibility before loading, so a hidden banner is paused
                    // while its ad loads.
                    SetBannerVisibility(m_Visibility);

                    AdRequest adRequest = BuildAdRequest();
                    m_BannerAdView.loadAd(adRequest);
                }

                // Each cache call checks its own id, so unconfigured types simply log and return.
                CacheInter();
                CacheRewarded();
            }
        });
    }

    @Override
    public boolean IsReady(int ad_type) {
        // Nothing is ready until ServeAds has run.
        if (m_ConsentBlock) {
            return false;
        }

        if (!IsSupported(ad_type)) {
           return false;
        }

        if (ad_type == eAD_INTER) {
            return (m_InterstitialAd != null);
        }
        else if (ad_type == eAD_VIDEO) {
            return (m_RewardedVideoAd != null);
        }

        // Banners never count as ready, so Show(eAD_BANNER) always reports AdStarted with 0.
        return false;
    }

    @Override
    public boolean Cache(int ad_type) {
        if (m_ConsentBlock) {
            printf("Not caching ads, consent not determined");
            return false;
        }

        if (!IsSupported(ad_type)) {
            printf("Not caching ad, ad type not supported : "+ad_type);
            return false;
        }

        if (ad_type == eAD_INTER) {
            return CacheInter();
        }
        else if (ad_type == eAD_VIDEO) {
            return CacheRewarded();
        }

        // Banners are never cached here; the banner loads only in ServeAds.
        return false;
    }

    @Override
    public boolean Show(int ad_type) {
        if(IsReady(ad_type) == false) {
            printf("show ad failed, IsReady() = false ad type:"+GetStringForAdType(ad_type) );
            // The native side is told at once that the advert did not start.
            AdStarted(ad_type, 0);
            return false;
        }

        // Success is reported before the ad is actually on screen, because the show itself is
        // posted to the UI thread.
        AdStarted(ad_type, 1);
        printf("Showing ad type " + GetStringForAdType(ad_type));

        if (ad_type == eAD_INTER) {
            m_Activity.runOnUiThread(() -> {
                printf("Showing Interstitial");
                // The ad can be cleared by its callbacks between IsReady and this UI-thread run.
                if(m_InterstitialAd != null) {
                    m_InterstitialAd.show(m_Activity);
                }
            });

            return true;
        }
        else if (ad_type == eAD_VIDEO) {
            m_Activity.runOnUiThread(() -> {
                // As with the interstitial, the ad can be cleared before this UI-thread run.
                if (m_RewardedVideoAd == null) return;
                m_RewardedVideoAd.show(RazorNativeActivity.CurrentActivity, item -> {
                    printf("The user earned the reward.");
                    // Read by onAdDismissedFullScreenContent to decide the AdEnded result.
                    m_RewardedGiveReward = true;
                });
            });

            return true;
        }

        return false;
    }

    @Override
    public void SetBannerVisibility(boolean isVisible) {
        printf("Java SetBannerVisibility called with "+isVisible);

        // Returns before storing m_Visibility when there is no banner view. So the base onCreate's
        // SetBannerVisibility(false) leaves m_Visibility true.
        if(m_BannerAdView == null || m_Activity == null)
            return;

        m_Visibility = isVisible;
        m_Activity.runOnUiThread(() -> {
            if (m_BannerAdView != null) {
                if (isVisible) {
                    m_BannerAdView.setVisibility(View.VISIBLE);
                    // The view is resumed when shown and paused when hidden, not only made visible
                    // or gone.
                    m_BannerAdView.resume();
                }
                else
                {
                    m_BannerAdView.setVisibility(View.GONE);
                    m_BannerAdView.pause();
                }
            }
        });
    }

    @Override
    public void SetUsePersonalisedAds(boolean state) {
        // Only affects requests built afterwards; ads already loaded keep the setting they were
        // requested with.
        m_PersonalisedAds = state;
        printf("SETTING PRIVACY to "+state);
    }

    // Removes the banner from the screen and clears the banner from memory
    @Override
    public void RemoveBanner() {
        printf(">>>>REMOVE BANNER LAYER");
        // Only the AdView is removed; the empty banner layer stays in the frame layout.
        if(m_BannerAdView == null || m_Activity == null)
            return;

        m_Activity.runOnUiThread(() -> {
            if (m_BannerAdView != null) {
                m_BannerAdView.setVisibility(View.GONE);
                getBannerLayer().removeView(m_BannerAdView);
                // Destroyed after it has been detached from the layer. The zeroed dimensions make
                // GetBannerHeight and getBannerWidth return 0 afterwards.
                m_BannerAdView.destroy();
                m_BannerAdView = null;
                m_BannerWidth = 0;
                m_BannerHeight = 0;
            }
        });
    }
}
