package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Play Games sign-in client: connecting signs the device's player in at once,
 * with no account screen and no server.
 */
public class GoogleApiClient {
    private final Context mContext;
    private boolean mConnected;

    public GoogleApiClient(Context context) {
        mContext = context;
    }

    /**
     * Connects at once, where the real client connects asynchronously and reports back.
     */
    public void connect() {
        mConnected = true;
        Log.i("GoogleApiClient", "Player of " + mContext.getPackageName() + " signed in");
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
