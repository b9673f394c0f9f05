package com.zennobex.HyperJGX;

/**
 * The bridge to the engine's native code. HyperView calls these on the GL thread.
 */
public class HyperApp
{
    static
    {
        System.loadLibrary("HyperJGX");
    }

    public static native void initApp(int width, int height);
    public static native void update();
    public static native void freeApp();
    public static native void nativeAppBack();
    public static native void onKeyEvent(int iEvent, int iKey);
    public static native void onPenEvent(int iEvent, int x, int y, int iPressure);
    public static native void onAccEvent(double x, double y, double z);
}
