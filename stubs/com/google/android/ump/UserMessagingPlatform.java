package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the User Messaging Platform's entry point: the consent information, and a consent
 * form that, once shown, is dismissed as a user would, leaving consent OBTAINED.
 */
public final class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       ConsentForm.OnConsentFormLoadFailureListener onFailure) {
        ConsentInformation information = getConsentInformation(context);
        // Loading always succeeds, and show needs no user: it marks consent obtained and reports a
        // dismissal with no error on the next main-looper turn, unlike the library's on-screen
        // form.
        new Handler(Looper.getMainLooper()).post(() -> onSuccess.onConsentFormLoadSuccess(
                (Activity activity, ConsentForm.OnConsentFormDismissedListener onDismissed) -> {
                    Log.i("UMP", "consent form shown");
                    new Handler(Looper.getMainLooper()).post(() -> {
                        information.setObtained();
                        Log.i("UMP", "consent form dismissed, consent obtained");
                        onDismissed.onConsentFormDismissed(null);
                    });
                }));
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }
}
