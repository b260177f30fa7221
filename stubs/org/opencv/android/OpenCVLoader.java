/*
 * Stand-in for org.opencv.android.OpenCVLoader (OpenCV's Android loader, not served). initDebug()
 * loads the native library of the served openpnp OpenCV jar (org.openpnp:opencv) through
 * nu.pattern.OpenCV.loadLocally(), once, and says whether it is loaded.
 */
package org.opencv.android;

public class OpenCVLoader {

    private static Boolean sLoaded;

    public static synchronized boolean initDebug() {
        if (sLoaded == null) {
            try {
                nu.pattern.OpenCV.loadLocally();
                sLoaded = true;
            } catch (Throwable e) {
                sLoaded = false;
            }
        }
        return sLoaded;
    }
}
