package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Games' AchievementsClient: the defined achievements and the account's progress.
 * A standard achievement has 1 step once unlocked; ids the service doesn't know are ignored.
 */
public class AchievementsClient {
    private final SharedPreferences mPrefs;
    private final String mAccountId;

    AchievementsClient(Context context, GoogleSignInAccount account) {
        mPrefs = Games.prefs(context);
        mAccountId = account.getId();
    }

    public Task<Intent> getAchievementsIntent() {
        TaskCompletionSource<Intent> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(
                () -> source.setResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS")));
        return source.getTask();
    }

    /**
     * forceReload is ignored; progress is read straight from SharedPreferences each time.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        TaskCompletionSource<AnnotatedData<AchievementBuffer>> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            List<Achievement> achievements = new ArrayList<>();
            String ids = mPrefs.getString("achievements", "");
            for (String id : ids.isEmpty() ? new String[0] : ids.split("\n")) {
                int type = mPrefs.getBoolean("incremental." + id, false)
                        ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD;
                achievements.add(new Achievement(id, type, mPrefs.getInt(stepsKey(id), 0)));
            }
            source.setResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
        });
        return source.getTask();
    }

    /**
     * Writes the given steps capped at the total, so it can lower progress, unlike Play Games,
     * which sets at least the given steps and never lowers them.
     */
    public void setSteps(String id, int numSteps) {
        if (mPrefs.getBoolean("incremental." + id, false)) {
            mPrefs.edit().putInt(stepsKey(id), Math.min(numSteps, mPrefs.getInt("total." + id, 0))).apply();
        }
    }

    public void unlock(String id) {
        if (mPrefs.contains("incremental." + id)) {
            boolean incremental = mPrefs.getBoolean("incremental." + id, false);
            mPrefs.edit().putInt(stepsKey(id), incremental ? mPrefs.getInt("total." + id, 0) : 1).apply();
        }
    }

    private String stepsKey(String id) {
        return "steps." + mAccountId + "." + id;
    }
}
