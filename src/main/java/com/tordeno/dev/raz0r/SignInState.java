package com.tordeno.dev.raz0r;

/**
 * Sign-in states; native code receives the ordinal, so the order is fixed.
 */
public enum SignInState {
    SIS_UNKNOWN,
    SIS_SIGNING_IN,
    SIS_SIGNED_IN,
    SIS_SIGNING_OUT,
    SIS_SIGNED_OUT
}
