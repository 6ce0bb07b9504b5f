package com.evsavex.ys1x.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Signs the player in to Play Games for GooglePlayGameServices. A player who signed in is
 * connected again each time the activity starts, until they sign out.
 */
public class GameHelper {

    /** The games client; the only one this helper makes. */
    public static final int CLIENT_GAMES = 0x01;

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private static final String TAG = "GameHelper";

    private final Activity mActivity;
    private GoogleApiClient mGoogleApiClient;
    private GameHelperListener mListener;
    private boolean mDebugLog;
    private int mMaxAutoSignInAttempts;
    private int mAutoSignInAttempts;
    private boolean mConnectOnStart;
    private boolean mSignedOut;

    /**
     * Only the games client is made, whatever clientsToUse asks for.
     */
    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public void setMaxAutoSignInAttempts(int max) {
        mMaxAutoSignInAttempts = max;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
        // setup must run before any other call that uses the client or the listener, or those
        // calls throw.
        mGoogleApiClient = new GoogleApiClient(mActivity);
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    public boolean isSignedIn() {
        return mGoogleApiClient.isConnected();
    }

    /** True after the player signed out, until they sign in again. */
    public boolean isSignedOut() {
        return mSignedOut;
    }

    /** Connects when the player signed in before, or while automatic sign-in attempts remain. */
    public void onStart(Activity activity) {
        // Once a connect succeeds, every later start reconnects until disconnect. Otherwise
        // automatic attempts are counted over all starts and never reset, so with the default
        // maximum of 0 nothing connects on its own.
        if (mConnectOnStart) {
            connect();
        } else if (mAutoSignInAttempts < mMaxAutoSignInAttempts) {
            mAutoSignInAttempts++;
            connect();
        }
    }

    public void onStop() {
        mGoogleApiClient.disconnect();
    }

    public void beginUserInitiatedSignIn() {
        // A sign-in the player starts is not counted against the automatic attempts.
        mSignedOut = false;
        connect();
    }

    /** Signs the player out. */
    public void disconnect() {
        mSignedOut = true;
        // The next onStart connects again only while automatic attempts remain.
        mConnectOnStart = false;
        mGoogleApiClient.disconnect();
    }

    /** The sign-in client starts no screen of its own, so no result belongs to it. */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        debugLog("onActivityResult: request " + requestCode + ", response " + responseCode);
    }

    private void connect() {
        mGoogleApiClient.connect();
        // The result is read right after connect, so the listener gets exactly one answer per
        // call.
        mConnectOnStart = mGoogleApiClient.isConnected();
        debugLog("Signed in: " + mConnectOnStart);
        if (mConnectOnStart) {
            mListener.onSignInSucceeded();
        } else {
            mListener.onSignInFailed();
        }
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
