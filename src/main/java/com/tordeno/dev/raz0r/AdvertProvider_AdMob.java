/*
 * Serves AdMob banner, interstitial and rewarded ads through the AdvertProvider base class. Ad
 * unit ids and an extras Bundle come from the constructors or the chained setters. onCreate then
 * checks them and builds only the ad types whose unit id was given. Every load goes through
 * BuildAdRequest, which turns the "admob:"-prefixed extras and the personalisation choice into
 * AdMob network extras. Interstitial and rewarded ads follow a cache, check, show cycle: SDK
 * callbacks set the received flags that canDoInterstitial and canDoVideo read, and closing
 * callbacks report the result and cache again. Work on views and SDK objects is posted with
 * runOnUiThread, so the flags change after cache and show calls have already returned.
 */
package com.tordeno.dev.raz0r;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.chartboost.sdk.Chartboost;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdvertProvider_AdMob extends AdvertProvider {
    private String m_AdMobAppId = null;
    private RazorNativeActivity m_Activity = null;
    /**
     * Settings bundle read by ProcessSettings_AdMob. Only keys starting with "admob:" are used,
     * and an unrecognised "admob:" key aborts the request build.
     */
    private Bundle _MyKartExtras = null;

    private String m_BannerAdUnitId = null;
    /**
     * Banner size in pixels, filled by computeBannerDimensions and reset to 0 by removeBanner.
     */
    private int m_BannerWidth = 0;
    private int m_BannerHeight = 0;
    private AdView m_BannerAdView = null;
    /**
     * Null until computeBannerDimensions runs. CreateBannerAd dereferences it through
     * getBannerAdSize, so the dimensions must be computed before the banner is created.
     */
    private AdSize m_BannerAdSize;

    private String m_RewardAdUnitId = null;
    private RewardedVideoAd m_RewardVideoAd = null;
    /**
     * Set by onRewardedAdLoaded and cleared when the ad opens, fails to load or fails to show, or
     * when it is found not loaded. canDoVideo requires it.
     */
    private boolean m_RewardAdRecieved = false;

    private String m_InterstitialAdUnitId = null;
    private InterstitialAd m_InterstitialAd = null;
    /**
     * True only between onAdLoaded and the next close, leave-app or load failure.
     * canDoInterstitial and cacheInterstitial rely on it.
     */
    private boolean m_InterstitialAdRecieved = false;

    private AdRequest VidRequest = null;

    private RewardedAd rewardedAd = null;
    private RewardedAdLoadCallback adLoadCallback = null;
    /**
     * While true, CreateRewardAd returns early, and cacheVideo and showVideo work only with the
     * RewardedAd object below.
     */
    private boolean UseBetaAds = true;
    /**
     * Set only by CreateRewardAd, so rewarded video is offered only when a reward unit id was
     * given to onCreate.
     */
    private boolean RewardedAdsSupported = false;
    /**
     * Reset before each show and set by onUserEarnedReward. The close callback reads it to choose
     * VideoFinished(1) or VideoFinished(0).
     */
    private boolean DidGetReward = false;
    /**
     * Guards against overlapping rewarded loads. It is set before the load is posted and cleared
     * by either load callback.
     */
    private boolean CachingVideo = false;

    /**
     * When false, each request carries "npa"="1". onCreate forces it back to true, so a consent
     * choice must be applied after onCreate.
     */
    private boolean PersonalisedAds = true;

    /**
     * With only the app id, the unit ids must be supplied through the chained setters before
     * onCreate, or onCreate aborts.
     */
    public AdvertProvider_AdMob(String adMobAppId) {
        this.m_AdMobAppId = adMobAppId;
    }

    public AdvertProvider_AdMob(String adMobAppId, String bannerAdUnitId, String interstitialAdUnitId, String rewardAdUnitId, Bundle extras) {
        this.m_AdMobAppId = adMobAppId;
        this.m_BannerAdUnitId = bannerAdUnitId;
        this.m_InterstitialAdUnitId = interstitialAdUnitId;
        this.m_RewardAdUnitId = rewardAdUnitId;
        this._MyKartExtras = extras;
    }

    @Override
    public boolean showDebugTraceAds() {
        return false;
    }

    private void DebugTraceAdProviderSettings(String AdNetwork, String strKey, Object val) {
        DebugTraceAds(" Found " + AdNetwork + " Setting: " + strKey + " = " + val);
    }

    /**
     * Reads the _MyKartExtras field; the extras argument is the same field passed in by
     * BuildAdRequest. With no extras and personalised ads, no network extras bundle is attached at
     * all.
     */
    private void ProcessSettings_AdMob(Bundle extras, AdRequest.Builder adBuilder) {
        if (_MyKartExtras == null && PersonalisedAds) {
            return;
        }
        Bundle bundle = new Bundle();
        if (_MyKartExtras != null)
            for (String strKey : _MyKartExtras.keySet()) {
                if (!strKey.startsWith("admob:")) {
                    continue;
                }

                // Strips the six-character "admob:" prefix, so "admob:max_ad_content_rating"
                // becomes "max_ad_content_rating" for the switch and the outgoing bundle.
                strKey = strKey.substring(6);

                switch (strKey) {
                    case "max_ad_content_rating":
                        bundle.putString(strKey, _MyKartExtras.getString("admob:" + strKey));
                        DebugTraceAdProviderSettings("AdMob", strKey, _MyKartExtras.getString("admob:" + strKey));
                        break;
                    case "is_designed_for_families":
                        bundle.putBoolean(strKey, _MyKartExtras.getBoolean("admob:" + strKey));
                        DebugTraceAdProviderSettings("AdMob", "admob:" + strKey, _MyKartExtras.getBoolean("admob:" + strKey));
                        break;
                    case "test_device_id":
                        // An empty string means no test device is registered.
                        if (!_MyKartExtras.getString("admob:" + strKey).equals("")) {
                            adBuilder.addTestDevice(_MyKartExtras.getString("admob:" + strKey));
                            DebugTraceAdProviderSettings("AdMob", "admob:" + strKey, _MyKartExtras.getString("admob:" + strKey));
                        }
                        break;
                    default:
                        DebugMessageAds("Error: Unknown setting " + "admob:" + strKey);
                        // Any other "admob:" key, for example "admob:foo", stops the app here
                        // rather than being ignored.
                        throw new AssertionError("Abort");
                }
            }

        if (!PersonalisedAds) {
            DebugMessageAds("ADS:Requested non-personalised ad");
            // "npa" set to "1" is AdMob's flag for a non-personalised ad request.
            bundle.putString("npa", "1");
        } else
            DebugMessageAds("ADS:Requested personalised ad");

        adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
    }

    /**
     * A new builder is used for each call, so each request reflects the extras and PersonalisedAds
     * values at that moment.
     */
    private AdRequest BuildAdRequest() {
        DebugTraceAds();
        AdRequest.Builder adBuilder = new AdRequest.Builder();

        ProcessSettings_AdMob(_MyKartExtras, adBuilder);
        AdRequest adRequest = adBuilder.build();
        return adRequest;
    }

    /**
     * Runs on the UI thread through CreateBanner. It needs a banner layer from CreateBannerLayer
     * and a size from computeBannerDimensions. The view is attached and shown here but loaded only
     * later by RequestBannerAd.
     */
    public void CreateBannerAd(RazorNativeActivity activity) {
        DebugTraceAds();

        CreateBannerLayer(activity, this);

        // Make sure we got a layer
        if (getBannerLayer() == null) {
            DebugMessageAds("Failed to create Banner Layer");
            return;
        }

        // Create the banner and set the ad size.
        m_BannerAdView = new AdView(RazorNativeActivity.CurrentActivity);
        m_BannerAdView.setAdSize(getBannerAdSize());
        AdSize adSize = (getBannerAdSize());
        DebugMessageAds("Added banner with size dip: " + adSize.getWidth() + "," + adSize.getHeight() + " pix:" + adSize.getWidthInPixels(RazorNativeActivity.CurrentActivity) + "," + adSize.getHeightInPixels(RazorNativeActivity.CurrentActivity));

        // Register the ad unit ID
        m_BannerAdView.setAdUnitId(m_BannerAdUnitId);

        // Create the layout for the banner
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Add the banner to the banner layer
        getBannerLayer().addView(m_BannerAdView, layoutParams);

        // Show banner view
        m_BannerAdView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a log text such as "ErrorCode:n No fill". A code outside the four cases gives only
     * the "ErrorCode:n " prefix.
     */
    private String getErrorReason(int errorCode) {
        DebugTraceAds();
        String errorReason = "ErrorCode:" + Integer.toString(errorCode) + " ";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason += "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason += "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason += "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason += "No fill";
                break;
        }
        return errorReason;
    }

    /**
     * Creates the interstitial and its listener but does not load it; loading starts in
     * cacheInterstitial.
     */
    private void CreateInterstitialAd(RazorNativeActivity activity) {
        DebugTraceAds();

        m_InterstitialAd = new InterstitialAd(activity);
        m_InterstitialAd.setAdUnitId(m_InterstitialAdUnitId);
        m_InterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                DebugTraceAds();
                DebugMessageAds("Interstitial closed");
                // Both closing and leaving the app count as a completed interstitial, and a new
                // one is cached at once.
                InterstitialFinished(1);
                m_InterstitialAdRecieved = false;
                cacheInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                DebugTraceAds();
                DebugMessageAds("Interstitial failed to load");
                // After a failed load the flag stays false and no retry is made here; the next
                // cacheInterstitial call tries again.
                m_InterstitialAdRecieved = false;
                String message = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
                DebugMessageAds(message);
            }

            @Override
            public void onAdLeftApplication() {
                DebugTraceAds();
                DebugMessageAds("Interstitial Ad left app");
                InterstitialFinished(1);
                m_InterstitialAdRecieved = false;
                cacheInterstitial();
            }

            @Override
            public void onAdLoaded() {
                DebugTraceAds();
                DebugMessageAds("Got Interstitial");
                m_InterstitialAdRecieved = true;
            }

            @Override
            public void onAdOpened() {
                DebugTraceAds();
            }
        });
    }

    /**
     * Does nothing while the banner view does not exist. If ServeAds runs before the
     * CreateBannerAd posted by onCreate has run, nothing is loaded.
     */
    public void RequestBannerAd(RazorNativeActivity activity) {
        DebugTraceAds();
        if (m_BannerAdView != null) {
            AdRequest adRequest = BuildAdRequest();

            m_BannerAdView.loadAd(adRequest);
        }

    }

    /**
     * Only marks rewarded video as supported. With UseBetaAds true it returns at once, and the
     * RewardedAd is built later in cacheVideo.
     */
    private void CreateRewardAd(RazorNativeActivity activity) {
        RewardedAdsSupported = true;
        if (UseBetaAds) return;

        DebugTraceAds();
    }

    public AdvertProvider_AdMob(String adMobAppId, String bannerAdUnitId, String interstitialAdUnitId, String rewardAdUnitId) {
        this(adMobAppId, bannerAdUnitId, interstitialAdUnitId, rewardAdUnitId, null);
    }

    /**
     * Chained setters like this one must run before onCreate, which reads the unit ids.
     */
    public AdvertProvider_AdMob bannerAdUnitId(String bannerAdUnitId) {
        this.m_BannerAdUnitId = bannerAdUnitId;
        return this;
    }

    public AdvertProvider_AdMob interstitialAdUnitId(String interstitialAdUnitId) {
        this.m_InterstitialAdUnitId = interstitialAdUnitId;
        return this;
    }

    public AdvertProvider_AdMob rewardAdUnitId(String rewardAdUnitId) {
        this.m_RewardAdUnitId = rewardAdUnitId;
        return this;
    }

    public AdvertProvider_AdMob extraSettings(Bundle extras) {
        this._MyKartExtras = extras;
        return this;
    }

    /**
     * Aborts with an AssertionError if the app id is missing or all three unit ids are null. It
     * stores the activity that later cache, show and consent calls depend on.
     */
    @Override
    public void onCreate(RazorNativeActivity activity) {
        PersonalisedAds = true;
        DebugTraceAds();

        // Require initial settings
        if (m_AdMobAppId == null) {
            DebugMessageAds("Error: No AppId supplied");
            throw new AssertionError("Abort");
        }

        // Support as many ad types as defined
        if (m_BannerAdUnitId == null &&
                m_InterstitialAdUnitId == null &&
                m_RewardAdUnitId == null
        ) {
            DebugMessageAds("Error: No Advert UnitId supplied");
            throw new AssertionError("Abort");
        }

        this.m_Activity = activity;

        DebugMessageAds("Adding ADMOB:\n" +
                "    m_AdMobAppId:           " + m_AdMobAppId + "\n" +
                "    m_BannerAdUnitId:       " + m_BannerAdUnitId + "\n" +
                "    m_InterstitialAdUnitId: " + m_InterstitialAdUnitId + "\n" +
                "    m_RewardAdUnitId:       " + m_RewardAdUnitId);

        // The banner is only posted to the UI thread here, so m_BannerAdView is still null when
        // onCreate returns.
        if (m_BannerAdUnitId != null)
            CreateBanner(activity);

        if (m_InterstitialAdUnitId != null)
            CreateInterstitialAd(activity);

        if (m_RewardAdUnitId != null)
            CreateRewardAd(activity);
    }

    @Override
    public void ServeAds() {
        RequestBannerAd(m_Activity);
    }

    /**
     * The flag takes effect on the next BuildAdRequest. Chartboost and AppLovin consent are set on
     * a background thread using m_Activity, which is set in onCreate.
     */
    @Override
    public void SetUsePersonalisedAds(boolean personal) {
        PersonalisedAds = personal;

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (PersonalisedAds) {
                    Chartboost.setPIDataUseConsent(m_Activity, Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL);
                } else {
                    Chartboost.setPIDataUseConsent(m_Activity, Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
                }
                AppLovinPrivacySettings.setHasUserConsent(PersonalisedAds, m_Activity);
                DebugTraceAds("SETTING PRIVACY!");
            }
        }).start();
    }

    @Override
    public boolean GetUsePersonalisedAds() {
        return PersonalisedAds;
    }

    @Override
    public void CreateBanner(final RazorNativeActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CreateBannerAd(activity);
            }
        });

    }

    /**
     * Lifecycle methods forward to whichever ad objects exist and skip null ones.
     */
    @Override
    public void onDestroy(final RazorNativeActivity activity) {
        DebugTraceAds();
        if (m_BannerAdView != null)
            m_BannerAdView.destroy();

        if (m_RewardVideoAd != null)
            m_RewardVideoAd.destroy(activity);
    }

    @Override
    public void onPause(final RazorNativeActivity activity) {
        DebugTraceAds();
        if (m_BannerAdView != null)
            m_BannerAdView.pause();

        if (m_RewardVideoAd != null)
            m_RewardVideoAd.pause(activity);
    }

    @Override
    public void onResume(final RazorNativeActivity activity) {
        DebugTraceAds();
        if (m_BannerAdView != null)
            m_BannerAdView.resume();

        if (m_RewardVideoAd != null)
            m_RewardVideoAd.resume(activity);
    }

    /**
     * True only after CreateBannerAd has run and before removeBanner.
     */
    @Override
    public boolean supportsBanner() {
        DebugTraceAds();
        return (m_BannerAdView != null);
    }

    @Override
    public boolean canDoBanner() {
        DebugTraceAds();
        return supportsBanner();
    }

    /**
     * Converts the pixel width to dp before asking for an anchored adaptive size. For example,
     * 1080 px at density 2.625 gives 411 dp. The chosen size is then stored back in pixels.
     */
    @Override
    public void computeBannerDimensions(final RazorNativeActivity activity, int deviceWidth) {
        DebugTraceAds("a=" + activity + " w=" + deviceWidth);
        float devicePixelDensity = RazorNativeActivity.CurrentActivity.getResources().getDisplayMetrics().density;

        m_BannerAdSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) (deviceWidth / devicePixelDensity));
        m_BannerHeight = m_BannerAdSize.getHeightInPixels(RazorNativeActivity.CurrentActivity);
        m_BannerWidth = m_BannerAdSize.getWidthInPixels(RazorNativeActivity.CurrentActivity);
    }

    @Override
    public int getBannerWidth() {
        DebugTraceAds("bannerWidth=" + m_BannerWidth);
        return m_BannerWidth;
    }

    @Override
    public int getBannerHeight() {
        DebugTraceAds("bannerHeight=" + m_BannerHeight);
        return m_BannerHeight;
    }

    @Override
    public AdSize getBannerAdSize() {
        return m_BannerAdSize;
    }

    /**
     * After removal, supportsBanner returns false and the stored dimensions are 0. A new banner
     * needs CreateBanner again.
     */
    @Override
    public void removeBanner() {
        RazorNativeActivity.Debug(">>>>REMOVE BANNER LAYER");
        DebugTraceAds();
        if (m_BannerAdView != null) {
            m_BannerAdView.setVisibility(View.GONE);
            getBannerLayer().removeView(m_BannerAdView);
            m_BannerAdView.destroy();
            m_BannerAdView = null;

            m_BannerWidth = 0;
            m_BannerHeight = 0;
        }
    }

    @Override
    public boolean supportsInterstitial() {
        DebugTraceAds();
        return (m_InterstitialAd != null);
    }

    @Override
    public boolean canDoInterstitial() {
        DebugTraceAds();
        return supportsInterstitial() && m_InterstitialAdRecieved;
    }

    /**
     * Returns true only if an interstitial is already loaded. Otherwise it posts a load and
     * returns false, and success arrives later through onAdLoaded. It needs m_InterstitialAd,
     * which exists only when an interstitial unit id was given.
     */
    @Override
    public boolean cacheInterstitial() {
        DebugTraceAds();
        try {
            if (canDoInterstitial()) {
                DebugMessageAds("NOT caching, already got interstitial ad.");
                return true;
            }
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DebugTraceAds();
                    AdRequest adRequest = BuildAdRequest();
                    m_InterstitialAd.loadAd(adRequest);
                    DebugMessageAds("Caching interstitial");
                }
            });
        } catch (Exception e) {
            DebugMessageAds("Caching Interstitial FAILED!!! **********" + e.getMessage());
        }
        return false;
    }

    /**
     * If no ad is ready, it reports InterstitialFinished(0) at once and returns false. Otherwise
     * it returns true as soon as the show is posted; InterstitialStarted runs on the UI thread and
     * the listener reports the finish.
     */
    @Override
    public boolean showInterstitial() {
        DebugTraceAds();
        if (!canDoInterstitial()) {
            DebugMessageAds("showInterstitial() Failed (canDoInterstitial() = false)");
            InterstitialFinished(0);
            return false;
        }

        try {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InterstitialStarted(1);
                    DebugTraceAds();
                    DebugMessageAds("Showing Interstitial");
                    m_InterstitialAd.show();
                }
            });
        } catch (Exception e) {
            DebugMessageAds("showInterstitial() FAILED!!! **********" + e.getMessage());
            InterstitialFinished(0);
        }
        return true;
    }

    /**
     * With UseBetaAds true, this reduces to RewardedAdsSupported.
     */
    @Override
    public boolean supportsVideo() {
        DebugTraceAds();
        return RewardedAdsSupported && (UseBetaAds || (m_RewardVideoAd != null));
    }

    @Override
    public boolean canDoVideo() {
        DebugTraceAds();
        return supportsVideo() && m_RewardAdRecieved;
    }

    /**
     * The checks run in order: unsupported gives false, a loaded ad gives true, and a load in
     * flight gives false. Otherwise it posts a load and returns true before the ad has loaded,
     * unlike cacheInterstitial.
     */
    @Override
    public boolean cacheVideo() {
        DebugTraceAds();
        try {
            if (!supportsVideo()) {
                DebugMessageAds("NOT caching, vidads not supported.");
                return false;
            }
            if (canDoVideo()) {
                DebugMessageAds("NOT caching, already got video ad.");
                return true;
            }
            if (CachingVideo) {
                DebugMessageAds("NOT caching, already sent request.");
                return false;
            }
            // Set before posting, so calls made before the UI thread runs the load do not issue a
            // second request.
            if (UseBetaAds) CachingVideo = true;
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DebugTraceAds();
                    if (UseBetaAds) {
                        DebugMessageAds("BETAADS REQUESTING VIDEO INSTANCE.");
                        // Each cache creates a new RewardedAd that replaces the previous one, so
                        // showVideo always uses the latest load.
                        rewardedAd = new RewardedAd(RazorNativeActivity.CurrentActivity, m_RewardAdUnitId);
                        adLoadCallback = new RewardedAdLoadCallback() {
                            @Override
                            public void onRewardedAdLoaded() {
                                DebugMessageAds("BETAADS LOADED AD.");
                                m_RewardAdRecieved = true;
                                CachingVideo = false;
                            }

                            @Override
                            public void onRewardedAdFailedToLoad(int errorCode) {
                                DebugMessageAds("BETAADS FAILED TO LOAD :" + errorCode);
                                m_RewardAdRecieved = false;
                                CachingVideo = false;

                            }
                        };
                        DebugMessageAds("BETAADS ISSUING LOADAD.");

                        rewardedAd.loadAd(BuildAdRequest(), adLoadCallback);
                    }
                    DebugMessageAds("Caching reward video");
                }
            });
            return true;
        } catch (Exception e) {
            DebugMessageAds("Caching video FAILED!!! **********" + e.getMessage());
            return false;
        }
    }

    /**
     * Returns true when the show has been posted, not when it has finished; VideoStarted and
     * VideoFinished come from the callbacks below. Returns false without any finish callback when
     * no ad is ready.
     */
    @Override
    public boolean showVideo() {
        DebugTraceAds();
        if (!canDoVideo()) {
            DebugMessageAds("showVideo() Failed (canDoVideo() = false)");
            return false;
        }
        DidGetReward = false;
        try {
            m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DebugTraceAds();
                    if (UseBetaAds) {
                        if (rewardedAd.isLoaded()) {
                            RewardedAdCallback adCallback = new RewardedAdCallback() {
                                @Override
                                public void onRewardedAdOpened() {
                                    // Clearing the flag on open keeps canDoVideo false while the
                                    // ad plays and lets the close callback's cacheVideo start a
                                    // new load.
                                    m_RewardAdRecieved = false;

                                    DebugMessageAds("BETAADS SHOWING.");
                                    VideoStarted(1);
                                }

                                @Override
                                public void onRewardedAdClosed() {
                                    DebugMessageAds("BETAADS CLOSED.");
                                    if(DidGetReward)
                                        VideoFinished(1);
                                    else
                                        VideoFinished(0);
                                    //reload for next time
                                    cacheVideo();
                                }

                                @Override
                                public void onUserEarnedReward(RewardItem rewardItem) {
                                    DebugMessageAds("BETAADS REWARD ISSUED.");
                                    DidGetReward = true;

                                }

                                @Override
                                public void onRewardedAdFailedToShow(int errorCode) {
                                    DebugMessageAds("BETAADS FAILED TO SHOW " + errorCode);
                                    // Only the received flag is cleared. CachingVideo is already
                                    // false from the load callback, so a later cacheVideo can load
                                    // again.
                                    m_RewardAdRecieved = false;

                                }
                            };
                            DebugMessageAds("BETAADS VIDEO LOADED, SHOWING.");

                            rewardedAd.show(RazorNativeActivity.CurrentActivity, adCallback);
                        } else {
                            DebugMessageAds("Video is *not* loaded");
                            // Clearing the flag lets the next cacheVideo call request a fresh ad
                            // instead of returning early.
                            m_RewardAdRecieved = false;
                        }
                    }
                }
            });
        } catch (Exception e) {
            DebugMessageAds("showVideo() FAILED!!! **********" + e.getMessage());
            return false;
        }
        return true;
    }


    /**
     * Identifier string the base class or caller uses to tell which provider this is.
     */
    @Override
    public String getProviderName() {
        return "eAD_ADMOB";
    }
}
