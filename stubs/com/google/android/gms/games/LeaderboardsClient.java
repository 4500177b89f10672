// Stand-in for Play Games' leaderboards: the best score submitted to each leaderboard is kept for
// this process, and the leaderboard intent names the leaderboard and that score.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    private static final HashMap<String, Long> sBestScores = new HashMap<>();

    public void submitScore(String leaderboardId, long score) {
        sBestScores.merge(leaderboardId, score, Math::max);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent(ACTION_SHOW_LEADERBOARD);
        intent.putExtra("leaderboard", leaderboardId);
        intent.putExtra("score", sBestScores.getOrDefault(leaderboardId, 0L));
        return new Task<>(intent, null);
    }
}
