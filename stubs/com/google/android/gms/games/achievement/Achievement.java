package com.google.android.gms.games.achievement;

/** Stand-in for Play Games' Achievement: id, type and current steps. */
public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String mId;
    private final int mType;
    private final int mCurrentSteps;

    /**
     * Public constructor; in Play Games, Achievement is an interface.
     */
    public Achievement(String id, int type, int currentSteps) {
        mId = id;
        mType = type;
        mCurrentSteps = currentSteps;
    }

    public String getAchievementId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }
}
