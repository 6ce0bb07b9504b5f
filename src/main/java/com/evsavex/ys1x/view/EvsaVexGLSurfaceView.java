/*
 * Turns gamepad key presses, hat axes and the left thumbstick into calls on three native entry
 * points, each run through queueEvent so it executes on the GL render thread. onKeyDown and
 * onKeyUp keep only gamepad-source keys and swallow auto-repeats. onGenericMotionEvent sends hat
 * motion to processDPadMotion, which turns axis values into synthetic d-pad downs and ups tracked
 * by the four dPAD flags. It sends joystick motion to processJoystickInput, which forwards the
 * dead-zoned left stick only when it changes. guessDevice tags each forwarded event with a device
 * id.
 */
package com.evsavex.ys1x.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class EvsaVexGLSurfaceView extends Cocos2dxGLSurfaceView {
    
    final int ANDROID_API_VERSION = Build.VERSION.SDK_INT;
    
    public static final int DEVICE_ID_STANDARD = 0;
    public static final int DEVICE_ID_MOGA = 2;
    public static final int DEVICE_ID_GOOGLE = 3;
    public static final int DEVICE_ID_XPERIA = 1;
    public static final int DEVICE_ID_SAMSUNG = 4;
    public static final int DEVICE_ID_MOJO = 5;
    public static final int DEVICE_ID_IOS = 6;
    public static final int DEVICE_ID_GAMESTICK = 7;
    public static final int DEVICE_ID_OUYA = 8;
    public static final int DEVICE_ID_SHIELD = 9;
    public static final int DEVICE_ID_AMAZON_SBOX = 10;
    public static final int DEVICE_ID_UNKNOWN = -1;
    public static final int MOTION_LEFT_THUMBSTICK = 1;
    public static final int MOTION_RIGHT_THUMBSTICK = 2;
    public static final int MOTION_TRIGGERS = 3;

    // these maintain the previous states for the corresponding joysticks
    // so we can compare for changes
    private float lTS_prevX = 0;
    /**
     * Because both start at 0, a stick that stays centred never produces an event.
     */
    private float lTS_prevY = 0;
    // this is where we'll store the states for the dpad axes so we can
    // send up/down left/right events
    private boolean dPAD_LEFT = false;
    /**
     * Each flag stays true from the synthetic key down to the key up for that direction, so
     * holding the hat still sends a single down. processDPadMotion clears the opposite flag before
     * setting one, so LEFT/RIGHT and UP/DOWN are never both true.
     */
    private boolean dPAD_RIGHT = false;
    private boolean dPAD_UP = false;
    private boolean dPAD_DOWN = false;
    
    public EvsaVexGLSurfaceView(Context context) {
        super(context);
        
    }
    
    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();

    }
    
    /**
     * The EvsaVexHandle wrappers discard these boolean results and are called only from runnables
     * queued on the render thread.
     */
    private static native boolean nativeOnKeyDown(int deviceID, int keyCode);
    private static native boolean nativeOnKeyUp(int deviceID, int keyCode);
    private static native boolean nativeProcessMotion(int deviceID, int keyCode, float x, float y);
    
    private final void EvsaVexHandleKeyDown(int deviceID, int keyCode) {
        nativeOnKeyDown(deviceID, keyCode);
    }
    
    private final void EvsaVexHandleKeyUp(int deviceID, int keyCode) {
        nativeOnKeyUp(deviceID, keyCode);
    }
    
    private final void EvsaVexHandleMotion(int deviceID, int motionID, float x, float y) {
        nativeProcessMotion(deviceID, motionID, x, y);
    }
    
    /**
     * Accepts d-pad, face, shoulder, trigger, start and select codes, the same set validKeyCode
     * accepts. It queues nativeOnKeyDown for them and returns true; any other code returns false
     * and queues nothing. The parameters are final so the runnable can capture them.
     */
    public boolean processKeyDown(final int deviceID, final int keyCode) {
        boolean handled = false;
        
        switch (keyCode) {            
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:   
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_C:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_R2:
                handled = true;                
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_SELECT:                
                handled = true;                
                break;                
            default:
                break;
        }
        // queue the event on the render thread
        if (handled) {
            // queueEvent runs the native call on the GL render thread instead of the UI thread
            // that delivered the event.
            queueEvent(new Runnable() { 
                @Override
                public void run() {
                    EvsaVexHandleKeyDown(deviceID, keyCode);
                    }
                });
        }
        return handled;
    }

    /**
     * Mirrors processKeyDown for releases, with the same accepted codes.
     */
    public boolean processKeyUp(final int deviceID, final int keyCode) {
        boolean handled = false;
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handled = true;
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_C:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_R2:
                handled = true;                
                break;
            case KeyEvent.KEYCODE_BUTTON_START:                
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                handled = true;                
                break;
            default:
                break;
        }
        // queue the event on the render thread
        if (handled) {
            queueEvent(new Runnable() { 
                @Override
                public void run() {
                    EvsaVexHandleKeyUp(deviceID, keyCode);
                    }
                });
        }
        return handled;
    }
    
    public boolean processMotion(final int deviceID, final int motionID, final float x, final float y) {
        boolean handled = false;
        
        // Only the three MOTION_ ids are forwarded; processJoystickInput sends only
        // MOTION_LEFT_THUMBSTICK.
        switch (motionID) {
            case MOTION_LEFT_THUMBSTICK:
            case MOTION_RIGHT_THUMBSTICK:
            case MOTION_TRIGGERS:
                handled = true;
                break;
            default:
                break;
        }
        // queue the event on the render thread
        if (handled) {
            queueEvent(new Runnable() { 
                @Override
                public void run() {
                    // y is negated because Android joystick Y axes report negative values when
                    // pushed up, so up reaches native code as positive.
                    EvsaVexHandleMotion(deviceID, motionID, x, -y);
                    }
                });
        }
        
        return handled;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void processDPadMotion(MotionEvent evt) {
	    // Nothing to do for older Android OS versions
	    if (ANDROID_API_VERSION < Build.VERSION_CODES.HONEYCOMB_MR1)
	        return;

	    // Exactly -1 presses left and exactly 1 presses right, releasing the opposite direction
	    // first; any value strictly between releases both, and other values change nothing.
	    // Example: X going from -1 to 1 sends key up LEFT then key down RIGHT, and returning to 0
	    // sends key up RIGHT.
	    float DPadX = evt.getAxisValue(MotionEvent.AXIS_HAT_X);
	    float DPadY = evt.getAxisValue(MotionEvent.AXIS_HAT_Y);

	    if (Float.compare(DPadX, -1.0f) == 0) {
	        if (dPAD_RIGHT) {
	            dPAD_RIGHT = false;
	            processKeyUp(guessDevice(evt.getDeviceId()), KeyEvent.KEYCODE_DPAD_RIGHT);
	        }
	        if (!dPAD_LEFT) {
	            dPAD_LEFT = true;
	            processKeyDown(guessDevice(evt.getDeviceId()), KeyEvent.KEYCODE_DPAD_LEFT);
	        }
	        
	    } else if (Float.compare(DPadX, 1.0f) == 0) {
	        if (dPAD_LEFT) {
	            dPAD_LEFT = false;
	            processKeyUp(guessDevice(evt.getDeviceId()), KeyEvent.KEYCODE_DPAD_LEFT);
	        }
	        if (!dPAD_RIGHT) {
	            dPAD_RIGHT = true;
	            processKeyDown(guessDevice(evt.getDeviceId()), KeyEvent.KEYCODE_DPAD_RIGHT);
	        }
	        
	    } else if (Float.compare(DPadX, 1.0f) < 0 && Float.compare(DPadX, -1.0f) > 0) {
	        if (dPAD_RIGHT) {
	            dPAD_RIGHT = false;
	            processKeyUp(guessDevice(evt.getDeviceId()), KeyEvent.KEYCODE_DPAD_RIGHT);
	        }
	        if (dPAD_LEFT) {
	            dPAD_LEFT = false;
	            processKeyUp(guessDevice(evt.getDeviceId()), KeyEvent.KEYCODE_DPAD_LEFT);
	        }
	    }

	    // Y follows the same pattern, with -1 mapped to up and 1 to down.
	    if (Float.compare(DPadY, -1.0f) == 0) {
	        if (dPAD_DOWN) {
	            dPAD_DOWN = false;
	            processKeyUp(guessDevice(evt.getDeviceId()), KeyEvent.KEYCODE_DPAD_DOWN);
	        }
	        if (!dPAD_UP) {
	            dPAD_UP = true;
	            processKeyDown(guessDevice(evt.getDeviceId()), KeyEvent.KEYCODE_DPAD_UP);
	        }
	        
	    } else if (Float.compare(DPadY, 1.0f) == 0) {
	        if (dPAD_UP) {
	            dPAD_UP = false;
	            processKeyUp(guessDevice(evt.getDeviceId()), KeyEvent.KEYCODE_DPAD_UP);
	        }
	        if (!dPAD_DOWN) {
	            dPAD_DOWN = true;
	            processKeyDown(guessDevice(evt.getDeviceId()), KeyEvent.KEYCODE_DPAD_DOWN);
	        }
	        
	    } else if (Float.compare(DPadY, 1.0f) < 0 && Float.compare(DPadY, -1.0f) > 0) {
	        if (dPAD_DOWN) {
	            dPAD_DOWN = false;
	            processKeyUp(guessDevice(evt.getDeviceId()), KeyEvent.KEYCODE_DPAD_DOWN);
	        }
	        if (dPAD_UP) {
	            dPAD_UP = false;
	            processKeyUp(guessDevice(evt.getDeviceId()), KeyEvent.KEYCODE_DPAD_UP);
	        }
	    }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private static float getCenteredAxis(MotionEvent event,
            InputDevice device, int axis, int historyPos) {
        // The range is looked up for this event's source because getMotionRange is keyed by axis
        // and source; a null range, meaning the axis is absent, yields 0.
        final InputDevice.MotionRange range =
                device.getMotionRange(axis, event.getSource());

        if (range != null) {
            // flat is the dead-zone half-width around centre. Example with flat 0.1: a reading of
            // 0.05 returns 0, while -0.3 returns -0.3.
            final float flat = range.getFlat();
            // A negative historyPos reads the current sample; otherwise the batched historical
            // sample at that index is read.
            final float value =
                    historyPos < 0 ? event.getAxisValue(axis) :
                            event.getHistoricalAxisValue(axis, historyPos);

            // Ignore axis values that are within the 'flat' region of the
            // joystick axis center.
            // A joystick at rest does not always report an absolute position of
            // (0,0). Use the getFlat() method to determine the range of values
            // bounding the joystick axis center.
            if (Math.abs(value) > flat) {
                return value;
            }
        }
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void processJoystickInput(MotionEvent evt, int historyPos) {
        // Only AXIS_X and AXIS_Y are read, and only the current sample, since onGenericMotionEvent
        // passes -1.
        InputDevice dev = evt.getDevice();

        // Handle left joystick
        float lX = getCenteredAxis(evt, dev, MotionEvent.AXIS_X, historyPos);
        float lY = getCenteredAxis(evt, dev, MotionEvent.AXIS_Y, historyPos);
        
        // have we changed since the last event?
        if (lTS_prevX != lX || lTS_prevY != lY) {
            lTS_prevX = lX;
            lTS_prevY = lY;
            processMotion(guessDevice(evt.getDeviceId()), MOTION_LEFT_THUMBSTICK, lX, lY);
        }
    }
    
    /**
     * Covers the same key set as processKeyDown and processKeyUp; it is used only to swallow
     * auto-repeat events without queuing anything.
     */
    private boolean validKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:   
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_C:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_R2:
                return true;
            default:
                return false;
        }
    }
    
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        
        // A SOURCE_DPAD event updates the d-pad flags but still falls through to super. A joystick
        // ACTION_MOVE updates both the hat and the left stick and is consumed; every other event
        // goes to super.
        if ((event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD) {
            processDPadMotion(event);
        } else if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && event.getAction() == MotionEvent.ACTION_MOVE) {
            processDPadMotion(event);
            processJoystickInput(event, -1);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }    
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int guessDevice (int deviceID) {
        
        // Returns DEVICE_ID_SAMSUNG when the device's vendor id is 1256 or its product id is
        // 40960, on API 19 or later. A missing device, an older API or any other ids give
        // DEVICE_ID_UNKNOWN, so no other DEVICE_ID_ constant comes from here.
        InputDevice input = InputDevice.getDevice(deviceID);
                
        if ( input != null && ANDROID_API_VERSION >= Build.VERSION_CODES.KITKAT) { 
            int vendor = input.getVendorId();
            int product = input.getProductId();
                    
            // Samsung Gamepad
            if ( vendor == 1256 || product == 40960) {
                return DEVICE_ID_SAMSUNG;                        
            }
        }
        return DEVICE_ID_UNKNOWN;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // A null event skips the source check and counts as a first press from an unknown device.
        // Non-null events from non-gamepad sources stay unhandled and go to super.
        if (event != null) {            
            if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {                
                // Only the first down of a held key reaches native code. Repeats of an accepted
                // key are consumed so the framework does not act on them, and other repeats fall
                // to super.
                if (event.getRepeatCount() == 0) {
                    handled = processKeyDown(guessDevice(event.getDeviceId()), keyCode);
                }
                else if (validKeyCode(keyCode)){
                    handled = true;                    
                }
            }          
        }
        else {
            handled = processKeyDown(DEVICE_ID_UNKNOWN, keyCode);
        }
        
        
        // Unhandled keys go to the default View handling, so keys outside the gamepad set keep
        // their normal behaviour.
        if (!handled) {
            return super.onKeyDown(keyCode, event);
        }
        else {
            return handled;            
        }        
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        
        // Uses the same filtering as onKeyDown: a null event goes straight to processKeyUp as
        // DEVICE_ID_UNKNOWN, gamepad events are forwarded, and others fall to super.
        if (event != null) {
            if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                if (event.getRepeatCount() == 0) {
                    handled = processKeyUp(guessDevice(event.getDeviceId()), keyCode);
                }
                else if (validKeyCode(keyCode)){
                    handled = true;                     
                }                 
            }  
        }        
        else {            
            handled = processKeyUp(DEVICE_ID_UNKNOWN, keyCode);         
        }
        
        if (!handled) {
            return super.onKeyUp(keyCode, event);
        }
        else {
            return handled;            
        }       
    }
}
