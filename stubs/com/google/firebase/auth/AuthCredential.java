package com.google.firebase.auth;

/** Stand-in for Firebase Auth's AuthCredential: here, a Play Games server auth code. */
public class AuthCredential {
    final String mServerAuthCode;

    AuthCredential(String serverAuthCode) {
        mServerAuthCode = serverAuthCode;
    }
}
