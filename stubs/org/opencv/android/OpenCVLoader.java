package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader, whose Android natives do not load on this JVM: it loads
 * the openpnp build's native library for this machine instead.
 */
public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
            return false;
        }
    }
}
