package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/** Test hooks of the Google Sign-In stand-in: the user's answer on the sign-in screen. */
public final class SignInStandIn {
    private SignInStandIn() {
    }

    /** The result data the sign-in screen sends back when the user picks this account. */
    public static Intent chooseAccount(Intent signInIntent, String id, String displayName) {
        return new Intent().putExtras(signInIntent)
                .putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, id)
                .putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, displayName);
    }
}
