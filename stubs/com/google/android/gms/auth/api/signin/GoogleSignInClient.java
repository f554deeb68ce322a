package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Stand-in for Google Sign-In's GoogleSignInClient: sign-in screen, silent sign-in and sign-out. */
public class GoogleSignInClient {
    private final Context mContext;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        mContext = context;
        mOptions = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, mOptions.mServerClientId);
    }

    /**
     * Succeeds from the account stored in SharedPreferences alone, with no call to Google's
     * servers, unlike the real client.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            SharedPreferences prefs = GoogleSignIn.prefs(mContext);
            String id = prefs.getString("account", null);
            if (id == null) {
                source.setException(new ApiException(4, "sign-in required"));
            } else {
                source.setResult(GoogleSignIn.signIn(mContext, id, prefs.getString("name." + id, null),
                        mOptions.mServerClientId));
            }
        });
        return source.getTask();
    }

    public Task<Void> signOut() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            GoogleSignIn.prefs(mContext).edit().remove("account").apply();
            source.setResult(null);
        });
        return source.getTask();
    }
}
