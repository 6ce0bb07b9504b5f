/*
 * Sign-in, posting and display operations shared by social backends; SocialManager forwards each
 * one to its backend.
 */
package com.evsavex.ys1x.social;

public interface SocialInterface {
	void connect();
	void disconnect();
	boolean isConnected();
	boolean isSignedOut();
	void postAchievement(String id, boolean incremental);
	boolean postScore(String id, int score);
	void showAchievements();
	void showDashboard();
	void showLeaderboards();
}
