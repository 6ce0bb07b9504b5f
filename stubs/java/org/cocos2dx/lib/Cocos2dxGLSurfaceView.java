package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for the cocos2d-x engine's view. It takes key focus so that gamepad keys reach it. It
 * has no renderer and so no render thread: a queued event runs at once, and there is nothing to
 * pause or resume.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void queueEvent(Runnable r) {
        // Runs on the caller's thread, not on a GL thread as GLSurfaceView does.
        r.run();
    }
}
