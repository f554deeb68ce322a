package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Tasks API's Task: listeners run on completion, or posted to the main looper if added after. */
public class Task<TResult> {
    private boolean mComplete;
    private TResult mResult;
    private Exception mException;
    private final List<Runnable> mListeners = new ArrayList<>();

    Task() {
    }

    /**
     * Listeners waiting here run inside this call, on the completing thread, unlike the Tasks API,
     * which posts them to the main thread.
     */
    void complete(TResult result, Exception exception) {
        mComplete = true;
        mResult = result;
        mException = exception;
        for (Runnable listener : mListeners) {
            listener.run();
        }
        mListeners.clear();
    }

    private void whenComplete(Runnable listener) {
        if (mComplete) {
            new Handler(Looper.getMainLooper()).post(listener);
        } else {
            mListeners.add(listener);
        }
    }

    public boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public TResult getResult() {
        if (!mComplete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (mException != null) {
            // Wraps in a plain RuntimeException, where the Tasks API throws
            // RuntimeExecutionException.
            throw new RuntimeException(mException);
        }
        return mResult;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(mException)) {
            throw exceptionType.cast(mException);
        }
        return getResult();
    }

    public Exception getException() {
        return mException;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        whenComplete(() -> listener.onComplete(this));
        return this;
    }

    // The listener is not dropped when the activity stops.
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        whenComplete(() -> {
            if (isSuccessful()) {
                listener.onSuccess(mResult);
            }
        });
        return this;
    }
}
