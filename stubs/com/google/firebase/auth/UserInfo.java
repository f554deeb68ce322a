package com.google.firebase.auth;

/** Stand-in for Firebase Auth's UserInfo: one provider's id and name for the user. */
public class UserInfo {
    private final String mProviderId;
    private final String mUid;
    private final String mDisplayName;

    UserInfo(String providerId, String uid, String displayName) {
        mProviderId = providerId;
        mUid = uid;
        mDisplayName = displayName;
    }

    public String getProviderId() {
        return mProviderId;
    }

    public String getUid() {
        return mUid;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
