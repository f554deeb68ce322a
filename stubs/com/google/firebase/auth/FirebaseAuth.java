package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for Firebase Auth's FirebaseAuth: signs in with a Play Games server auth code that the
 * sign-in stand-in issued and nobody used yet. The current user lives in the app's SharedPreferences.
 */
public class FirebaseAuth {
    private final SharedPreferences mPrefs;
    private final SharedPreferences mSignInPrefs;

    private FirebaseAuth() {
        mPrefs = ActivityThread.currentApplication().getSharedPreferences("firebase_auth", 0);
        mSignInPrefs = ActivityThread.currentApplication().getSharedPreferences("google_sign_in", 0);
    }

    public static FirebaseAuth getInstance() {
        // Makes a new object on each call, unlike the library's shared instance; these objects
        // still agree because their state is kept in preferences.
        return new FirebaseAuth();
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> signIn(credential, source));
        return source.getTask();
    }

    private void signIn(AuthCredential credential, TaskCompletionSource<AuthResult> source) {
        String codeKey = "code." + credential.mServerAuthCode;
        // The code is checked against the google_sign_in preferences on the device rather than by
        // Firebase servers, and each player's uid is a random UUID kept across sign-ins.
        String playerId = mSignInPrefs.getString(codeKey, null);
        if (credential.mServerAuthCode == null || playerId == null) {
            source.setException(new Exception("invalid Play Games server auth code"));
            return;
        }
        // Codes are single use.
        mSignInPrefs.edit().remove(codeKey).apply();
        mPrefs.edit()
                .putString("uid." + playerId, mPrefs.getString("uid." + playerId, UUID.randomUUID().toString()))
                .putString("current", playerId)
                .putString("name", mSignInPrefs.getString("name." + playerId, null))
                .apply();
        source.setResult(new AuthResult());
    }

    public FirebaseUser getCurrentUser() {
        String playerId = mPrefs.getString("current", null);
        if (playerId == null) {
            return null;
        }
        String uid = mPrefs.getString("uid." + playerId, null);
        String name = mPrefs.getString("name", null);
        return new FirebaseUser(uid, Arrays.asList(new UserInfo("firebase", uid, name),
                new UserInfo("playgames.google.com", playerId, name)));
    }
}
