package jp.gr.java_conf.coskx.ddreader2;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/** Test helper: draws a 7-segment text ("-12.34") dark on whatever the image holds. */
final class SevenSegment {
    // Segments a (top), b, c (right), d (bottom), e, f (left), g (middle), as bits 0..6.
    private static final int[] DIGITS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    private SevenSegment() {
    }

    /** Draws text with its top-left corner at x, y and digits h high; returns the width used. */
    static int draw(Mat image, String text, int x, int y, int h) {
        int w = h / 2;
        int t = h / 8;
        int gap = h / 4;
        int left = x;
        for (char ch : text.toCharArray()) {
            if (ch == '.') {
                box(image, left, y + h - t, left + t, y + h);
                left += t + gap;
                continue;
            }
            int segments = ch == '-' ? 0x40 : DIGITS[ch - '0'];
            int x0 = left;
            if (ch == '1') {
                // A one lights only the right-hand segments, so it is as narrow as a stroke.
                x0 = left - w + t;
            }
            int mid = y + h / 2;
            int[][] boxes = {
                    {x0, y, x0 + w, y + t}, {x0 + w - t, y, x0 + w, mid}, {x0 + w - t, mid, x0 + w, y + h},
                    {x0, y + h - t, x0 + w, y + h}, {x0, mid, x0 + t, y + h}, {x0, y, x0 + t, mid},
                    {x0, mid - t / 2, x0 + w, mid + t / 2}};
            for (int s = 0; s < 7; s++) {
                if ((segments & (1 << s)) != 0) {
                    box(image, boxes[s][0], boxes[s][1], boxes[s][2], boxes[s][3]);
                }
            }
            left += (ch == '1' ? t : w) + gap;
        }
        return left - gap - x;
    }

    private static void box(Mat image, int x0, int y0, int x1, int y1) {
        Imgproc.rectangle(image, new Point(x0, y0), new Point(x1 - 1, y1 - 1), new Scalar(20, 20, 20), -1);
    }
}
