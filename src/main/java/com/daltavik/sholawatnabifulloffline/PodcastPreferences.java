/*
 * Reads the player type from the audio screen's private preferences, giving STREAM when none is
 * stored.
 */
package com.daltavik.sholawatnabifulloffline;

import android.content.Context;

/** The listener's audio settings. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.daltavik.sholawatnabifulloffline.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name is not a PlayerType.
        return PlayerType.valueOf(name);
    }
}
