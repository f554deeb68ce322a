/*
 * Until a consent form is dismissed, getConsentStatus gives REQUIRED, never UNKNOWN or
 * NOT_REQUIRED, whereas the library reports UNKNOWN before any info update.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the User Messaging Platform's ConsentInformation: consent is REQUIRED until a
 * consent form has been shown and dismissed, OBTAINED after; kept in the app's SharedPreferences.
 */
public class ConsentInformation {
    private static final String PREFS = "ump_standin";
    private static final String OBTAINED_KEY = "consent_obtained";

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {}
    }

    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, 0);
    }

    public int getConsentStatus() {
        return prefs.getBoolean(OBTAINED_KEY, false) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public boolean isConsentFormAvailable() {
        return true;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        Log.i("UMP", "consent info update requested");
        // params are ignored and onFailure is never called, unlike the library's network request,
        // which can fail.
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("UMP", "consent info updated, status " + getConsentStatus());
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    /** Records that the user went through a consent form. */
    void setObtained() {
        prefs.edit().putBoolean(OBTAINED_KEY, true).apply();
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
