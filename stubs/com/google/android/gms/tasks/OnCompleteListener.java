package com.google.android.gms.tasks;

/** Stand-in for the Tasks API's OnCompleteListener. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
