package com.zennobex.HyperJGX;

import java.io.File;

public class JNIFileLoader
{
    // The folder of JNIDomain's cookie files; HyperActivity sets it to the app's cache folder.
    public static File cacheDir = null;
}
