package com.google.firebase.auth;

import java.util.List;

/** Stand-in for Firebase Auth's FirebaseUser: the Firebase uid and the providers' entries. */
public class FirebaseUser {
    private final String mUid;
    private final List<UserInfo> mProviderData;

    FirebaseUser(String uid, List<UserInfo> providerData) {
        mUid = uid;
        mProviderData = providerData;
    }

    public String getUid() {
        return mUid;
    }

    public List<? extends UserInfo> getProviderData() {
        return mProviderData;
    }
}
