package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Play Games service: posts are logged, and the screens are intents that name
 * the screen to show.
 */
public final class Games {
    private static final String TAG = "Games";

    public static final class Achievements {
        public static final String SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

        /**
         * The client argument is ignored here, so nothing needs a connection, whereas Play Games
         * sends the unlock through the signed-in client.
         */
        public static void unlock(GoogleApiClient client, String id) {
            Log.i(TAG, "Achievement unlocked: " + id);
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            Log.i(TAG, "Achievement " + id + " advanced by " + numSteps);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(SHOW_ACHIEVEMENTS);
        }
    }

    public static final class Leaderboards {
        public static final String SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

        public static void submitScore(GoogleApiClient client, String id, long score) {
            Log.i(TAG, "Score " + score + " submitted to " + id);
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent(SHOW_LEADERBOARDS);
        }
    }
}
