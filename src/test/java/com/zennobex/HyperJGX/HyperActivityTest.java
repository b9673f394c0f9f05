/*
 * Runs the activity under Robolectric and drives it like a user: keys, touches, a tilt and the
 * back key, then a pause and a resume. The test plays the GL thread by calling onSurfaceChanged
 * and onDrawFrame itself. It then checks the whole ordered list of engine calls, and finally that
 * cookies land in the activity's cache folder.
 */
package com.zennobex.HyperJGX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zennobex.enginestub.ShadowHyperApp;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The app as a user runs it, with the engine's stand-in: this run plays the GL thread's part
 * (a surface size, frames), since under Robolectric that thread never gets a surface.
 */
@RunWith(RobolectricTestRunner.class)
public class HyperActivityTest
{
    @Test
    public void startFeedsDeviceInputToTheEngine() throws InterruptedException
    {
        // Clears the engine calls recorded by earlier tests.
        ShadowHyperApp.reset();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registering an accelerometer lets the activity's getDefaultSensor find one, so the
        // listener can be seen coming and going.
        shadowOf(sensors).addSensor(acc);

        // setup() runs create, start and resume, so the sensor listener is already registered.
        ActivityController<HyperActivity> controller = Robolectric.buildActivity(HyperActivity.class).setup();
        HyperActivity activity = controller.get();
        // The HyperView set by setContentView is the only child of the content frame.
        HyperView view = (HyperView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getCacheDir(), JNIFileLoader.cacheDir);

        view.onSurfaceChanged(null, 480, 800);
        long t = SystemClock.uptimeMillis();
        // KEYCODE_A is 29; the down, the repeat (count 1) and the up are expected as event codes
        // 0, 2 and 1.
        KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, t + 50, 1));
        activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        // Below the action bar, which takes the touches that land on it.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // The two moves are expected as one onPenEvent with code 18 at the last point, 120, 220.
        // The pressure is 1 because obtain with a meta state leaves it at 1.0.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 110, 210, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 220, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 120, 220, 0));
        // The tilt is sent last, but the expected list has it first in the frame, with z 9.8
        // arriving as -0.98.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {0, 0, 9.8f}).build());
        view.onDrawFrame(null);

        // The back press makes the next frame call nativeAppBack instead of update; the release
        // sends nothing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        view.onDrawFrame(null);
        view.onDrawFrame(null);

        controller.pause();
        // freeApp runs on the GL thread, so the test polls for it for up to 100 times 50 ms.
        for(int i = 0; i < 100 && !ShadowHyperApp.calls().contains("freeApp()"); i++)
            Thread.sleep(50);
        assertFalse(shadowOf(sensors).hasListener(activity));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(activity));
        // After resume, a new surface size runs initApp again.
        view.onSurfaceChanged(null, 480, 800);

        assertEquals(Arrays.asList("initApp(480, 800)", "onAccEvent(0.00, 0.00, -0.98)",
                "onKeyEvent(0, 29)", "onKeyEvent(2, 29)", "onKeyEvent(1, 29)",
                "onPenEvent(16, 100, 200, 1)", "onPenEvent(18, 120, 220, 1)", "onPenEvent(17, 120, 220, 1)", "update()",
                "nativeAppBack()", "update()", "freeApp()", "initApp(480, 800)"), ShadowHyperApp.calls());

        // The cookie file is named from SHACode of the domain's URL.
        JNIDomain.getDomain("http://game.example/", true).setCookie("k", "v", 60000, false);
        assertTrue(new File(activity.getCacheDir(), "cookie_" + SHACode.getCode("http://game.example/") + ".ck").isFile());
    }
}
