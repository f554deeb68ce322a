package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

/**
 * Stand-in for Google Sign-In's GoogleSignIn: makes clients and reads the sign-in screen's result.
 * The signed-in account and the issued server auth codes live in the app's SharedPreferences.
 */
public final class GoogleSignIn {
    static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    static final String EXTRA_ACCOUNT_ID = "account_id";
    static final String EXTRA_ACCOUNT_NAME = "account_name";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity.getApplicationContext(), options);
    }

    // Reads the intent at once, so the task is already complete.
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        if (data == null || data.getStringExtra(EXTRA_ACCOUNT_ID) == null) {
            source.setException(new ApiException(12501, "sign-in cancelled"));
        } else {
            source.setResult(signIn(ActivityThread.currentApplication(), data.getStringExtra(EXTRA_ACCOUNT_ID),
                    data.getStringExtra(EXTRA_ACCOUNT_NAME), data.getStringExtra(EXTRA_SERVER_CLIENT_ID)));
        }
        return source.getTask();
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("google_sign_in", 0);
    }

    // Remembers the account as signed in; issues a fresh server auth code when one was requested.
    static GoogleSignInAccount signIn(Context context, String id, String displayName, String serverClientId) {
        SharedPreferences.Editor editor = prefs(context).edit()
                .putString("account", id)
                .putString("name." + id, displayName);
        String code = null;
        if (serverClientId != null) {
            code = UUID.randomUUID().toString();
            editor.putString("code." + code, id);
        }
        editor.apply();
        return new GoogleSignInAccount(id, displayName, code);
    }
}
