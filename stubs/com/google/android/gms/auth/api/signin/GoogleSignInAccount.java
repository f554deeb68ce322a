package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Sign-In's GoogleSignInAccount: id, name and the server auth code, if requested. */
public class GoogleSignInAccount {
    private final String mId;
    private final String mDisplayName;
    private final String mServerAuthCode;

    GoogleSignInAccount(String id, String displayName, String serverAuthCode) {
        mId = id;
        mDisplayName = displayName;
        mServerAuthCode = serverAuthCode;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getServerAuthCode() {
        return mServerAuthCode;
    }
}
