package com.google.firebase.auth;

/** Stand-in for Firebase Auth's PlayGamesAuthProvider: a credential from a server auth code. */
public final class PlayGamesAuthProvider {
    private PlayGamesAuthProvider() {
    }

    public static AuthCredential getCredential(String serverAuthCode) {
        return new AuthCredential(serverAuthCode);
    }
}
