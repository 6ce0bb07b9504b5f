/*
 * Wraps a GameHelper for one activity to sign in to Google Play Games and to post or show
 * achievements and leaderboards. The constructor sets the limit on automatic sign-in attempts to
 * zero, so a session starts through connect, and registers itself as the helper's listener.
 * Sign-in results are only logged. Activity results and onStart and onStop are passed through to
 * the helper. Each posting or showing call first checks that the helper reports a signed-in user
 * and otherwise does nothing.
 */
package com.evsavex.ys1x.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.Games;

public final class GooglePlayGameServices implements GameHelper.GameHelperListener, SocialActivityInterface, SocialInterface {
	private static final String DEBUG_TAG = "GPGS";
	/**
	 * Request code used with startActivityForResult for both the achievements and the leaderboards
	 * screens.
	 */
	private final int REQUEST_ACHIEVEMENTS = 4096;

	private Activity activity;
	private GameHelper gameHelper;

	public native static void nativeSetAchievement(String id, float progress);

	public GooglePlayGameServices(Activity activity) {
		this.activity = activity;

		this.gameHelper = new GameHelper(activity, GameHelper.CLIENT_GAMES);
		gameHelper.enableDebugLog(true);
		// connection only if explicit
		this.gameHelper.setMaxAutoSignInAttempts(0);
		this.gameHelper.setup(this);

		// load achievements
		loadAchievements();
	}

	@Override
	public void connect() {
		gameHelper.beginUserInitiatedSignIn();
	}

	@Override
	public void disconnect() {
		gameHelper.disconnect();
	}

	@Override
	public boolean isConnected() {
		return gameHelper.isSignedIn();
	}

	@Override
	public boolean isSignedOut() {
		return gameHelper.isSignedOut();
	}

	public void loadAchievements() {
	}

	@Override
	public void onActivityResult(int request, int response, Intent data) {
		gameHelper.onActivityResult(request, response, data);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStart() {
		gameHelper.onStart(activity);
	}

	@Override
	public void onStop() {
		gameHelper.onStop();
	}

	@Override
	public void onSignInFailed() {
		Log.e(DEBUG_TAG, "onSignInFailed");
	}

	@Override
	public void onSignInSucceeded() {
		Log.i(DEBUG_TAG, "onSignInSucceeded");
	}

	@Override
	public void postAchievement(String id, boolean incremental) {
		if (gameHelper.isSignedIn()) {
			if(incremental){
				// Incremental achievements advance by one step per call; all others are unlocked
				// at once.
				Games.Achievements.increment(gameHelper.getApiClient(), id,1);
			}else
				Games.Achievements.unlock(gameHelper.getApiClient(), id);

		}
	}

	@Override
	public boolean postScore(String id, int score) {
		if (gameHelper.isSignedIn()) {
			Games.Leaderboards.submitScore(gameHelper.getApiClient(), id, score);
			return true;
		} else {
			// False tells the caller the score was not submitted because no user is signed in.
			return false;
		}
	}

	@Override
	public void showAchievements() {
		if (gameHelper.isSignedIn()) {
			activity.startActivityForResult(
					Games.Achievements.getAchievementsIntent(gameHelper.getApiClient()), REQUEST_ACHIEVEMENTS);
		}
	}

	@Override
	public void showDashboard() {
	}

	@Override
	public void showLeaderboards() {
		if (gameHelper.isSignedIn()) {
			activity.startActivityForResult(
					Games.Leaderboards.getAllLeaderboardsIntent(gameHelper.getApiClient()), REQUEST_ACHIEVEMENTS);
		}
	}
}
