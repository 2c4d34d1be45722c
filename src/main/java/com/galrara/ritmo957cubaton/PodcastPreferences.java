package com.galrara.ritmo957cubaton;

import android.content.Context;

/**
 * The app's player settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type kept under "player_type" in the app's settings, STREAM when none is set. */
    public static PlayerType getPlayerType(Context context) {
        // The key falls back to STREAM's own name, so a fresh install gets STREAM.
        String name = context.getSharedPreferences("com.galrara.ritmo957cubaton.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
