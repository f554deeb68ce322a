package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

/** Test hooks of the Play Games stand-in: the game's achievements and players, the search screen's answer. */
public final class GamesStandIn {
    private GamesStandIn() {
    }

    public static void defineAchievement(Context context, String id, boolean incremental, int totalSteps) {
        SharedPreferences prefs = Games.prefs(context);
        String ids = prefs.getString("achievements", "");
        prefs.edit().putString("achievements", ids.isEmpty() ? id : ids + "\n" + id)
                .putBoolean("incremental." + id, incremental)
                .putInt("total." + id, totalSteps)
                .apply();
    }

    public static void definePlayer(Context context, String id, String displayName) {
        Games.prefs(context).edit().putString("player." + id, displayName).apply();
    }

    /** The result data the search screen sends back when the user picks these defined players. */
    public static Intent searchResult(Context context, String... playerIds) {
        ArrayList<Player> players = new ArrayList<>();
        for (String id : playerIds) {
            String name = Games.prefs(context).getString("player." + id, null);
            if (name != null) {
                players.add(new Player(id, name));
            }
        }
        return new Intent().putParcelableArrayListExtra("player_search_results", players);
    }
}
