package com.google.android.gms.games;

/** Stand-in for Play Games' AnnotatedData: a loaded value. */
public class AnnotatedData<T> {
    private final T mData;

    AnnotatedData(T data) {
        mData = data;
    }

    public T get() {
        return mData;
    }
}
