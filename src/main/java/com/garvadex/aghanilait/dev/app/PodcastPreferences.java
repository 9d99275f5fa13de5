package com.garvadex.aghanilait.dev.app;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The player type kept in the app's preferences, STREAM when none is kept.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        return (name != null) ? PlayerType.valueOf(name) : PlayerType.STREAM;
    }
}
