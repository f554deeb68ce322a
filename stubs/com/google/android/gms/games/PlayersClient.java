package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Stand-in for Play Games' PlayersClient: loads defined players and gives the search screen. */
public class PlayersClient {
    private final SharedPreferences mPrefs;

    PlayersClient(Context context) {
        mPrefs = Games.prefs(context);
    }

    /**
     * Looks the player up only among those a test defined, with no network call.
     */
    public Task<AnnotatedData<Player>> loadPlayer(String playerId) {
        TaskCompletionSource<AnnotatedData<Player>> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            String name = mPrefs.getString("player." + playerId, null);
            if (name == null) {
                source.setException(new ApiException(13, "unknown player " + playerId));
            } else {
                source.setResult(new AnnotatedData<>(new Player(playerId, name)));
            }
        });
        return source.getTask();
    }

    public Task<Intent> getPlayerSearchIntent() {
        TaskCompletionSource<Intent> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(
                () -> source.setResult(new Intent("com.google.android.gms.games.SEARCH_PLAYERS")));
        return source.getTask();
    }
}
