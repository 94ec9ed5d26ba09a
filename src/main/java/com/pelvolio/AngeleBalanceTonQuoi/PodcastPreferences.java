/*
 * Reads app settings from the default shared preferences through static helpers; the private
 * constructor leaves the class without instances.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type kept in the default preferences under "player_type"; STREAM when none is.
     */
    public static PlayerType getPlayerType(Context context) {
        // Enum.valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant, so a renamed constant breaks a value saved earlier.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
