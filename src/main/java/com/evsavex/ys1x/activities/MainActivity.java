/*
 * Serves as the game's activity: it gives the engine its own GL surface view and, after each
 * superclass lifecycle call, forwards start, stop, resume, pause and activity results to the
 * shared SocialManager, so sign-in follows the screen.
 */
package com.evsavex.ys1x.activities;

import android.content.Intent;
import android.os.Bundle;

import com.evsavex.ys1x.social.SocialManager;
import com.evsavex.ys1x.view.EvsaVexGLSurfaceView;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game screen: the engine's view, with gamepad input, and the social layer, which gets the
 * activity's lifecycle and results.
 */
public class MainActivity extends Cocos2dxActivity {

    /**
     * Public static handle to the running game activity, assigned in onCreate before the
     * superclass runs.
     */
    public static MainActivity instance;

    private SocialManager socialManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SocialManager reads instance when it is created.
        instance = this;
        super.onCreate(savedInstanceState);
        socialManager = SocialManager.getInstance(this);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The engine shows this view as the screen's content; it hands gamepad keys, hat axes and
        // stick motion to native code.
        return new EvsaVexGLSurfaceView(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        socialManager.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        socialManager.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        socialManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        socialManager.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        socialManager.onActivityResult(requestCode, resultCode, data);
    }
}
