/*
 * Builds MainActivity under Robolectric after clearing the SocialManager singleton, then checks
 * the screen's engine view and social layer, the game properties, achievements and scores before
 * and after sign-in, and how sign-in follows the activity lifecycle. The input tests wrap
 * EvsaVexGLSurfaceView in RecordingView, which records a call only when the superclass reports it
 * as handled, so each list shows exactly what reached native code for the keys, hat axes and stick
 * fed in.
 */
package com.evsavex.ys1x.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evsavex.ys1x.R;
import com.evsavex.ys1x.social.SocialManager;
import com.evsavex.ys1x.util.GameProperties;
import com.evsavex.ys1x.view.EvsaVexGLSurfaceView;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SocialManager social;

    /**
     * Class.forName with one argument initialises the class, which runs that static loading before
     * MainActivity is built.
     */
    @Before
    public void setUp() throws ClassNotFoundException {
        // DownloadActivity, the launcher, loads the native libraries; the social layer is made
        // once per process.
        Class.forName(DownloadActivity.class.getName());
        // Clearing the singleton makes getInstance build a new social layer for this test's
        // activity instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(SocialManager.class, "instance", null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Called after setup, so this is expected to be the object the activity made in onCreate.
        social = SocialManager.getInstance(activity);
    }

    @Test
    public void gameScreenShowsEngineViewAndSocialLayer() {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof EvsaVexGLSurfaceView);
        assertTrue(social.bGPGS);
        assertEquals(activity, MainActivity.instance);
    }

    @Test
    public void gamePropertiesReadValuesAndDefaults() {
        GameProperties properties = GameProperties.getInstance(activity);
        assertTrue(properties.getBooleanProperty(GameProperties.SOCIAL_ENABLED));
        assertEquals("GPGS", properties.getProperty(GameProperties.SOCIAL_TYPE));
        assertFalse(properties.getBooleanProperty(GameProperties.AMAZON_ENABLED));
        assertEquals(-1, properties.getIntegerProperty(GameProperties.GOOGLE_LICENSING_ENABLED));
        assertNull(properties.getProperty("missing"));
    }

    @Test
    public void socialBeforeAndAfterSignIn() {
        // Before sign-in, each call fails visibly: achievements raise a toast, and postScore
        // returns false.
        social.postAchievement("YS_ACH_002", false);
        assertEquals(activity.getString(R.string.ggs_error_show_achiev), ShadowToast.getTextOfLatestToast());
        social.showAchievements();
        assertEquals(activity.getString(R.string.ggs_error), ShadowToast.getTextOfLatestToast());
        assertFalse(social.postScore("board", 10));

        // Sign-in completes within the call, so the next line already sees a connection.
        social.connect();
        assertTrue(social.isConnected());
        social.postAchievement("YS_ACH_002", false);
        social.postAchievement("YS_ACH_003", true);
        // The game's keys map to placeholder ids; false unlocks the achievement and true advances
        // it by 1, each logged under the Games tag.
        assertEquals("Achievement unlocked: PLACEHOLDER_ACHIEVEMENT_ID_002", ShadowLog.getLogsForTag("Games").get(0).msg);
        assertEquals("Achievement PLACEHOLDER_ACHIEVEMENT_ID_003 advanced by 1", ShadowLog.getLogsForTag("Games").get(1).msg);
        assertTrue(social.postScore("board", 10));
        social.showAchievements();
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Games.Achievements.SHOW_ACHIEVEMENTS, shown.intent.getAction());
        // Both screens are started for a result with the same request code.
        assertEquals(4096, shown.requestCode);
        social.showLeaderboards();
        shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Games.Leaderboards.SHOW_LEADERBOARDS, shown.intent.getAction());
        assertEquals(4096, shown.requestCode);

        // The activity's lifecycle reaches the sign-in: stopped, the player is disconnected, and
        // is connected again when the game comes back.
        controller.pause().stop();
        // Pause and stop have disconnected the player; because they had signed in, starting the
        // activity again reconnects them.
        assertFalse(social.isConnected());
        controller.start().resume();
        assertTrue(social.isConnected());

        // Signing out marks the player as signed out, so the later start leaves them disconnected.
        social.disconnect();
        assertTrue(social.isSignedOut());
        controller.pause().stop().start();
        assertFalse(social.isConnected());
    }

    /** The engine view, recording what it hands to native code. */
    private static class RecordingView extends EvsaVexGLSurfaceView {
        /**
         * Only events the superclass reported as handled are added to this list.
         */
        final List<String> sent = new ArrayList<>();

        RecordingView(MainActivity activity) {
            super(activity);
        }

        @Override
        public boolean processKeyDown(int deviceID, int keyCode) {
            return record(super.processKeyDown(deviceID, keyCode), "down " + deviceID + " " + keyCode);
        }

        @Override
        public boolean processKeyUp(int deviceID, int keyCode) {
            return record(super.processKeyUp(deviceID, keyCode), "up " + deviceID + " " + keyCode);
        }

        @Override
        public boolean processMotion(int deviceID, int motionID, float x, float y) {
            return record(super.processMotion(deviceID, motionID, x, y), "motion " + deviceID + " " + motionID + " " + x + " " + y);
        }

        /**
         * The superclass result is returned unchanged, so recording does not alter how the view
         * responds.
         */
        private boolean record(boolean handled, String event) {
            if (handled) {
                sent.add(event);
            }
            return handled;
        }
    }

    private static KeyEvent key(int action, int code, int repeat, int source) {
        // The arguments are times 0, the action, key code and repeat count, no meta state, device
        // id 7, scan code 0, no flags, and the source; the recorded events still carry device -1.
        return new KeyEvent(0, 0, action, code, repeat, 0, 7, 0, 0, source);
    }

    @Test
    public void gamepadKeysReachNativeOncePerPress() {
        RecordingView view = new RecordingView(activity);
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, InputDevice.SOURCE_GAMEPAD)));
        // A repeat with count 1 still returns true but sends nothing further, which keeps one down
        // per press.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1, InputDevice.SOURCE_GAMEPAD)));
        assertTrue(view.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, InputDevice.SOURCE_GAMEPAD)));
        // An unmapped gamepad key and a keyboard key go to the superclass.
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_BUTTON_THUMBL, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBL, 0, InputDevice.SOURCE_GAMEPAD)));
        // The same key coming from a keyboard source is not handled here and returns false.
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, InputDevice.SOURCE_KEYBOARD)));
        // 96 is KEYCODE_BUTTON_A.
        assertEquals(List.of("down -1 96", "up -1 96"), view.sent);
    }

    private static MotionEvent motion(int device, int source, float hatX, float hatY, float x, float y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, hatY);
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        // One pointer, no meta or button state, precision 1, the given device id, no edge flags,
        // the given source and no flags.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, device, 0, source, 0);
    }

    @Test
    public void hatBecomesDpadDownsAndUps() {
        RecordingView view = new RecordingView(activity);
        // Trace: the repeated left sends a single down 21; right releases 21 and presses 22;
        // centre releases 22; up presses 19; down releases 19 and presses 20; centre releases 20.
        // Codes 19 to 22 are the DPAD up, down, left and right keys.
        float[][] hats = {{-1, 0}, {-1, 0}, {1, 0}, {0, 0}, {0, -1}, {0, 1}, {0, 0}};
        for (float[] hat : hats) {
            view.onGenericMotionEvent(motion(7, InputDevice.SOURCE_DPAD, hat[0], hat[1], 0, 0));
        }
        assertEquals(List.of("down -1 21", "up -1 21", "down -1 22", "up -1 22",
                "down -1 19", "up -1 19", "down -1 20", "up -1 20"), view.sent);
    }

    @Test
    public void samsungPadStickIsHandedOn() {
        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("pad");
        // This vendor id by itself makes guessDevice report the Samsung device.
        shadowOf(pad).setVendorId(1256);
        for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y}) {
            // addMotionRange is not public, so it is called by reflection with a range of -1 to 1,
            // a flat zone of 0.1, and no fuzz or resolution for the joystick source.
            ReflectionHelpers.callInstanceMethod(pad, "addMotionRange",
                    ClassParameter.from(int.class, axis), ClassParameter.from(int.class, InputDevice.SOURCE_JOYSTICK),
                    ClassParameter.from(float.class, -1f), ClassParameter.from(float.class, 1f),
                    ClassParameter.from(float.class, 0.1f), ClassParameter.from(float.class, 0f),
                    ClassParameter.from(float.class, 0f));
        }
        // Registered with the InputManager so guessDevice can find the pad by its id.
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(pad);

        RecordingView view = new RecordingView(activity);
        assertEquals(EvsaVexGLSurfaceView.DEVICE_ID_SAMSUNG, view.guessDevice(pad.getId()));
        // Within the flat zone the stick counts as centred; an unchanged position sends nothing.
        for (int i = 0; i < 2; i++) {
            // x at 0.5 lies outside the 0.1 flat zone and y at 0.05 inside it, so y is sent as
            // 0.0; the second, identical event is still handled but sends nothing.
            MotionEvent stick = motion(pad.getId(), InputDevice.SOURCE_JOYSTICK, 0, 0, 0.5f, 0.05f);
            ((ShadowInputEvent) Shadow.extract(stick)).setDevice(pad);
            assertTrue(view.onGenericMotionEvent(stick));
        }
        assertEquals(List.of("motion 4 1 0.5 0.0"), view.sent);

        shadowOf(pad).setVendorId(0);
        // With vendor id 0, product id 40960 also identifies the pad as Samsung, while product id
        // 1 does not.
        shadowOf(pad).setProductId(40960);
        assertEquals(EvsaVexGLSurfaceView.DEVICE_ID_SAMSUNG, view.guessDevice(pad.getId()));
        shadowOf(pad).setProductId(1);
        assertEquals(EvsaVexGLSurfaceView.DEVICE_ID_UNKNOWN, view.guessDevice(pad.getId()));
    }
}
