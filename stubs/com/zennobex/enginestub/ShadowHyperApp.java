/*
 * Stand-in for the native engine (game logic and renderer), which is not rebuilt here.
 * A Robolectric shadow of HyperApp: it records each call that reaches the engine, in order, and
 * prints each as a line, so that a run shows what the engine received.
 */
package com.zennobex.enginestub;

import com.zennobex.HyperJGX.HyperApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HyperApp.class)
public class ShadowHyperApp
{
    private static final List<String> calls = new ArrayList<String>();

    private static void record(String call)
    {
        synchronized(calls)
        {
            calls.add(call);
        }
        System.out.println("engine: " + call);
    }

    /** The calls received since the last reset(), in order. */
    public static List<String> calls()
    {
        synchronized(calls)
        {
            return new ArrayList<String>(calls);
        }
    }

    public static void reset()
    {
        synchronized(calls)
        {
            calls.clear();
        }
    }

    @Implementation
    protected static void initApp(int width, int height)
    {
        record("initApp(" + width + ", " + height + ")");
    }

    @Implementation
    protected static void update()
    {
        record("update()");
    }

    @Implementation
    protected static void freeApp()
    {
        record("freeApp()");
    }

    @Implementation
    protected static void nativeAppBack()
    {
        record("nativeAppBack()");
    }

    @Implementation
    protected static void onKeyEvent(int iEvent, int iKey)
    {
        record("onKeyEvent(" + iEvent + ", " + iKey + ")");
    }

    @Implementation
    protected static void onPenEvent(int iEvent, int x, int y, int iPressure)
    {
        record("onPenEvent(" + iEvent + ", " + x + ", " + y + ", " + iPressure + ")");
    }

    @Implementation
    protected static void onAccEvent(double x, double y, double z)
    {
        record(String.format(Locale.ROOT, "onAccEvent(%.2f, %.2f, %.2f)", x, y, z));
    }
}
