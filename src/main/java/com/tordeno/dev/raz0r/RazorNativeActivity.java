package com.tordeno.dev.raz0r;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The activity Android launches. It holds the frame layout that the ad and consent views go on,
 * and creates the parts the native engine reaches through its fields.
 */
public class RazorNativeActivity extends Activity {
    public static RazorNativeActivity CurrentActivity = null;
    public static FrameLayout framelayout = null;

    // The EU and EEA countries and the UK, as ISO 3166 codes.
    private static final List<String> EU_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "UK");

    public AdMediator m_AdMediator;
    public GPGS m_GPGS;
    public IAP m_IAP;
    public Subscription m_Subscription;

    public static void Debug(String message) {
        Log.d("raz0r", message);
    }

    /**
     * True when the device's country (the network's, else the SIM's, else the default locale's)
     * is in the EU, the EEA or the UK.
     */
    public static boolean NeedsEUWarning(Context context) {
        String country = "";
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            country = telephony.getNetworkCountryIso();
            if (country == null || country.isEmpty())
                country = telephony.getSimCountryIso();
        }
        if (country == null || country.isEmpty())
            country = Locale.getDefault().getCountry();
        return EU_COUNTRIES.contains(country.toUpperCase(Locale.ROOT));
    }

    public void SaveData_WriteBool(String key, boolean value) {
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug("RazorNativeActivity starting");
        CurrentActivity = this;
        framelayout = new FrameLayout(this);
        setContentView(framelayout);

        m_AdMediator = new AdMediator();
        m_AdMediator.onCreate(this);

        String server = getString(getResources().getIdentifier("server_client_id", "string", getPackageName()));
        m_GPGS = new GPGS(this, server);
        m_IAP = new IAP(this);
        m_Subscription = new Subscription(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        m_GPGS.onActivityResult(this, requestCode, resultCode, data);
    }
}
