/*
 * Stand-in for OpenCV's Android loader, on the test class path only: the AAR's natives exist only
 * for Android, so initLocal hands on to openpnp's loader of the desktop natives (x86_64 and ARMv8).
 */
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initLocal() {
        nu.pattern.OpenCV.loadLocally();
        return true;
    }
}
