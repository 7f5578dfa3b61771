/*
 * Stand-in for OpenCV's Android Utils, on the test class path only: the native half of
 * matToBitmap exists in no desktop library, so the pixels of a 1-, 3- or 4-channel 8-bit Mat
 * (gray, RGB, RGBA) are copied into the Bitmap here.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;

public class Utils {
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int channels = mat.channels();
        byte[] data = new byte[(int) mat.total() * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[(int) mat.total()];
        for (int i = 0; i < pixels.length; i++) {
            int p = i * channels;
            int r = data[p] & 0xff;
            int g = data[p + (channels > 1 ? 1 : 0)] & 0xff;
            int b = data[p + (channels > 2 ? 2 : 0)] & 0xff;
            int a = channels == 4 ? data[p + 3] & 0xff : 255;
            pixels[i] = Color.argb(a, r, g, b);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, mat.rows());
    }
}
