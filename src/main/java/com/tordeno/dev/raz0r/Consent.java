package com.tordeno.dev.raz0r;

import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Wraps the consent SDK. It picks personalised or non-personalised ads for one provider and tells
 * that provider when it may start serving ads.
 */
public class Consent {

    private ConsentInformation consentInformation;  
    private ConsentForm  form;
    private RazorNativeActivity m_RzActivity;
    /**
     * Stays UNKNOWN until the consent server answers.
     */
    private ConsentStatus status = ConsentStatus.UNKNOWN;
    private boolean WithinEU     = false;


    /**
     * May be null. Every call to it goes through the Safe methods, which then do nothing.
     */
    private AdvertProviderInterface AdMob = null;


    // Last consent status reported by the consent server
    ConsentStatus GetStatus() {return status;}

    // EU?
    public boolean GetEUStatus() {return WithinEU;}

    // Print debugging info
    public void printf(String s) {
        if (s==null) s ="";
        Log.w("raz0r ", s);
    }

    // Public access to the Consent Form
    public void ShowForm() {
        // Each call builds and loads a new form; LoadForm replaces this field either way.
        if (form!=null) {
            form = null;
        }
        LoadForm();
    }

    // Notify the app of the privacy options
    public boolean GetConsentStatus() {
        if (AdMob != null)
            return AdMob.GetUsePersonalisedAds();

        // With no provider, personalisation is reported as allowed.
        return true;
    }

    // Forward the personalisation setting to the provider, if any.
    void SafeSetUsePersonalisedAds(boolean enable) {
        if (AdMob != null) {
            AdMob.SetUsePersonalisedAds(enable);
        }
    }

    void SafeServeAds() {
        if (AdMob != null) {
            AdMob.ServeAds();
        }
    }

    // Loads and displays the consent form
    void LoadForm()
    {
        URL privacyPolicyURL=null;
        try {
            privacyPolicyURL = new URL("http://www.policy-host.example/privacy.php");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        form = new ConsentForm.Builder(m_RzActivity, privacyPolicyURL)
            .withListener(new ConsentFormListener() {
                @Override
                public void onConsentFormLoaded() {
                    printf("onConsentFormLoaded");
                    // The form is only shown from the load callback, once its content is ready.
                    form.show();
                }

                @Override
                public void onConsentFormOpened() {}     // unused

                @Override
                public void onConsentFormClosed(ConsentStatus userPrefs, Boolean userCanSetAds) {

                    // Any result other than PERSONALIZED, including UNKNOWN, switches the provider
                    // to non-personalised ads.
                    if (userPrefs == ConsentStatus.PERSONALIZED) {
                        SafeSetUsePersonalisedAds(true);
                    } else {
                        SafeSetUsePersonalisedAds(false);
                    }

                    // Serve ads once the consent form has been closed.
                    SafeServeAds();
                }

                @Override
                public void onConsentFormError(String errorDescription) {
                    // Ads are still served after a form error, using the last personalisation
                    // setting, which is the guess from onCreate if nothing else has set it.
                    SafeServeAds();
                    }

            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build();

        form.load();
    }

    // The public Initialiser
    void onCreate(RazorNativeActivity context, AdvertProviderInterface AdMob) {

        m_RzActivity = context;
        this.AdMob   = AdMob;

        // An initial guess, so the provider has a setting before the asynchronous server reply
        // arrives.
        if (RazorNativeActivity.NeedsEUWarning(m_RzActivity)) {
            // Make a decision as to what ads we ask for until the consent server answers.
            printf("Probably EU, set non-personalised.");
            SafeSetUsePersonalisedAds(false);
            WithinEU = true;
        } else {
            printf("Probably non-EU, set personalised.");
            SafeSetUsePersonalisedAds(true);
            WithinEU = false;
        }

        // Create a consentInformation object.
        consentInformation = ConsentInformation.getInstance(m_RzActivity);

        // Google consent server returns consentInformation.
        // Note that the parameter is the Publishers ID and *not* the Application ID.
        String[] publisherIds = {"pub-0000000000000000"};
        printf("Requesting consent...");
        // The listener runs later. WithinEU and status keep their initial values until it does.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consent) {

                printf("onConsentInfoUpdated : " + consent);

                status = consent;

                // If the user is in the EEA and needs consent, you must prompt them for consent using a ConsentForm.

                if (consentInformation.isRequestLocationInEeaOrUnknown()) {

                    WithinEU = true;

                    if (consent == ConsentStatus.UNKNOWN) {
                        printf("EU & UNKNOWN consent : showing form");
                        // ServeAds is not called here; it waits for the form to close or fail.
                        ShowForm();
                    } else {
                        if (consent == ConsentStatus.PERSONALIZED) {
                            printf("EU & PERSONALIZED - Showing personalised ads");
                            SafeSetUsePersonalisedAds(true);
                        } else {// NON_PERSONALIZED
                            printf("EU & NON-PERSONALIZED - Showing non-personalised ads");
                            SafeSetUsePersonalisedAds(false);
                        }

                        // Consent is already known, no need to bring up the consent form.
                        SafeServeAds();
                    }

                } else {

                    // Otherwise, you can skip asking for consent.
                    WithinEU = false;
                    SafeSetUsePersonalisedAds(true);
                    SafeServeAds();
                    printf("NON-EU : Serving personalised ads");
                }

            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {

                printf("onFailedToUpdateConsentInfo :" + errorDescription);

                // User's consent status failed to update.
                SafeServeAds();
            }
        });


    }
}
