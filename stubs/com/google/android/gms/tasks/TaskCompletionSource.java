package com.google.android.gms.tasks;

/**
 * Stand-in for the Tasks API's TaskCompletionSource: completes its task at once; a stand-in that
 * answers later calls it from a message posted to the main looper.
 */
public class TaskCompletionSource<TResult> {
    private final Task<TResult> mTask = new Task<>();

    public Task<TResult> getTask() {
        return mTask;
    }

    public void setResult(TResult result) {
        mTask.complete(result, null);
    }

    public void setException(Exception exception) {
        mTask.complete(null, exception);
    }
}
