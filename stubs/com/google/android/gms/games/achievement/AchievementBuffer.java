/*
 * Holds a copy of the given list; after release, getCount returns zero.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play Games' AchievementBuffer: the loaded achievements, until released. */
public class AchievementBuffer {
    private final List<Achievement> mAchievements;

    public AchievementBuffer(List<Achievement> achievements) {
        mAchievements = new ArrayList<>(achievements);
    }

    public int getCount() {
        return mAchievements.size();
    }

    public Achievement get(int index) {
        return mAchievements.get(index);
    }

    public void release() {
        mAchievements.clear();
    }
}
