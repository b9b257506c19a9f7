package com.zentenia.util.opencv;

import android.util.Log;

/**
 * Slicing is done with android.graphics, so nothing needs OpenCV; this only reports whether its
 * native library could be loaded.
 */
public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java4");
            return true;
        } catch (Throwable e) {
            Log.i(OpenCVLoader.class.getSimpleName(), "OpenCV not loaded: " + e.getMessage());
            return false;
        }
    }
}
