/*
 * Hosts a HyperView as the whole screen and turns device input into engine events: key presses and
 * releases go to AddKeyEvent, touches to AddPenEvent, accelerometer readings to OnAccEvent, and
 * the back key to appBack. onCreate must set the cookie folder and build the view before onResume
 * uses it. onResume resumes the view and then registers for the accelerometer, and onPause undoes
 * both in reverse order.
 */
package com.zennobex.HyperJGX;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The start: shows a HyperView and feeds it the device's keys, touches and accelerometer.
 */
public class HyperActivity extends Activity implements SensorEventListener
{
    private HyperView oView = null;
    private SensorManager oSensors = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before anything stores cookies, since their files are written under this folder.
        JNIFileLoader.cacheDir = getCacheDir();
        oView = new HyperView(this, null);
        setContentView(oView);
        oSensors = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        oView.onResume();
        // SENSOR_DELAY_GAME asks for readings at the rate meant for games; each one reaches
        // onSensorChanged.
        oSensors.registerListener(this, oSensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause()
    {
        // Removing the listener first stops readings before the view is paused.
        oSensors.unregisterListener(this);
        oView.onPause();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // What back means is the engine's to decide.
        if(keyCode == KeyEvent.KEYCODE_BACK)
            oView.appBack();
        else
            oView.AddKeyEvent(event.getRepeatCount() > 0 ? HyperView.KeyStub.KEYREPEAT : HyperView.KeyStub.KEYDOWN, keyCode);
        // Every key is reported as handled, so the framework's default handling, including back
        // finishing the activity, never runs.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // A back release is dropped because its press already called appBack; other releases
        // become KEYUP.
        if(keyCode != KeyEvent.KEYCODE_BACK)
            oView.AddKeyEvent(HyperView.KeyStub.KEYUP, keyCode);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int iEvent;
        // Only the first pointer's position is read; a second finger's down and up and a cancel
        // fall to default and are not handled.
        switch(event.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            iEvent = HyperView.KeyStub.PENDOWN;
            break;
        case MotionEvent.ACTION_MOVE:
            iEvent = HyperView.KeyStub.PENMOVE;
            break;
        case MotionEvent.ACTION_UP:
            iEvent = HyperView.KeyStub.PENUP;
            break;
        default:
            return false;
        }
        // The float values are truncated, so a pressure of 0.6 arrives as 0 and 1.0 as 1.
        oView.AddPenEvent(iEvent, (int) event.getX(), (int) event.getY(), (int) event.getPressure());
        return true;
    }

    public void onSensorChanged(SensorEvent event)
    {
        oView.OnAccEvent(event.values[0], event.values[1], event.values[2]);
    }

    /**
     * Accuracy changes are ignored; only the readings matter.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
}
