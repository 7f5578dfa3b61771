/*
 * Checks ImageUtils' text helpers (normalizeDecimal, isNumeric, formatTime) and removeBorderNoise
 * on small synthetic images, with OpenCV loaded once for the class.
 */
package jp.gr.java_conf.coskx.ddreader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ImageUtilsTest {
    @BeforeClass
    public static void loadOpenCv() {
        nu.pattern.OpenCV.loadLocally();
    }

    @Test
    public void normalizeDecimalRejectsMalformedText() {
        // Each malformed input maps to ""; the input is the assertion message, so a failure names
        // it.
        for (String s : new String[]{"", ".", "1.2.3", "--3", "3-4", "1.-5", "1. 5", "12?", "3000000000"}) {
            assertEquals(s, "", ImageUtils.normalizeDecimal(s));
        }
    }

    @Test
    public void normalizeDecimalTrimsZerosAndKeepsTheSignOfNonZeroValues() {
        // Leading zeros go, and the sign stays only on non-zero values. Decimal digits are kept as
        // written, a bare leading point gains a 0, a trailing point is dropped, and a space after
        // the minus sign is removed.
        assertEquals("7", ImageUtils.normalizeDecimal("007"));
        assertEquals("0", ImageUtils.normalizeDecimal("00"));
        assertEquals("0", ImageUtils.normalizeDecimal("-0"));
        assertEquals("0.00", ImageUtils.normalizeDecimal("-0.00"));
        assertEquals("-1.50", ImageUtils.normalizeDecimal("-01.50"));
        assertEquals("-0.5", ImageUtils.normalizeDecimal("-.5"));
        assertEquals("5", ImageUtils.normalizeDecimal("5."));
        assertEquals("-12", ImageUtils.normalizeDecimal("- 12"));
        assertTrue(ImageUtils.isNumeric("-12.34"));
        assertFalse(ImageUtils.isNumeric(""));
    }

    @Test
    public void formatTimeShowsHoursOnlyWhenThereAreAny() {
        // Under an hour gives mm:ss with both fields padded; hours are unpadded and do not wrap at
        // 24, so 90000 s gives "25:00:00".
        assertEquals("01:15", ImageUtils.formatTime(75));
        assertEquals("1:02:05", ImageUtils.formatTime(3725));
        assertEquals("25:00:00", ImageUtils.formatTime(90000));
    }

    @Test
    public void removeBorderNoiseFillsDarkPartsTouchingAnyBorderOnly() {
        Mat gray = new Mat(40, 40, CvType.CV_8UC1, new Scalar(255));
        Scalar dark = new Scalar(0);
        // Seeds lie on the second and second-to-last rows and columns.
        Imgproc.rectangle(gray, new Point(5, 1), new Point(6, 6), dark, -1);    // top
        Imgproc.rectangle(gray, new Point(15, 33), new Point(16, 38), dark, -1); // bottom
        Imgproc.rectangle(gray, new Point(1, 15), new Point(6, 16), dark, -1);  // left
        Imgproc.rectangle(gray, new Point(33, 25), new Point(38, 26), dark, -1); // right
        Imgproc.rectangle(gray, new Point(18, 18), new Point(21, 21), dark, -1); // inside
        // With threshold 128, each dark patch reachable from a border seed is filled with 128,
        // while the inner square touches no border and stays 0.
        ImageUtils.removeBorderNoise(gray, new Rect(0, 0, 40, 40), 128);
        for (Point p : new Point[]{new Point(5, 5), new Point(15, 34), new Point(5, 15), new Point(34, 25)}) {
            // Exact comparison; the delta is 0.
            assertEquals(p.toString(), 128, gray.get((int) p.y, (int) p.x)[0], 0);
        }
        assertEquals(0, gray.get(20, 20)[0], 0);
    }
}
