package com.tordeno.dev.raz0r;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Joins the Play Games parts: sign-in, achievements and player search. The server client id is
 * "none" for plain Games sign-in; any other value turns on the Firebase path in GPGSignIn.
 */
public class GPGS {
    private final String mServerClientId;
    GPGSignIn mSignIn;
    GPGAchievements mAchievements;
    GPGPlayer mPlayer;

    public GPGS(Activity activity, String serverClientId) {
        // Set first: GPGSignIn's constructor reads it.
        mServerClientId = serverClientId;
        mSignIn = new GPGSignIn(activity, this);
        mAchievements = new GPGAchievements(activity, this);
        mPlayer = new GPGPlayer(activity, this);
    }

    public static void LOG(String message) {
        Log.i("raz0r GPGS", message);
    }

    public String GetServerString() {
        return mServerClientId;
    }

    GoogleSignInAccount GetSignedInAccount() {
        return mSignIn.GetSignedInAccount();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mSignIn.onActivityResult(activity, requestCode, resultCode, data);
        mPlayer.onActivityResult(activity, requestCode, resultCode, data);
    }
}
