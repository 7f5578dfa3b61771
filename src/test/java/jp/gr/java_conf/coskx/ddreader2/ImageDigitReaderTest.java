/*
 * Draws text with SevenSegment on a flat light-gray image and checks what
 * ImageDigitReader.recognize returns, including digits at a low height and an image with nothing
 * drawn.
 */
package jp.gr.java_conf.coskx.ddreader2;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class ImageDigitReaderTest {
    @BeforeClass
    public static void loadOpenCv() {
        nu.pattern.OpenCV.loadLocally();
    }

    private static String read(String text, int height) {
        // Gray 230 background, height + 2 rows by five heights wide; the text is drawn from x = 2,
        // y = 1 with digits height rows tall.
        Mat image = new Mat(height + 2, height * 5, CvType.CV_8UC1, new Scalar(230));
        SevenSegment.draw(image, text, 2, 1, height);
        return ImageDigitReader.recognize(image);
    }

    @Test
    public void readsDigitsMinusAndDecimalPoint() {
        assertEquals("-12.34", read("-12.34", 60));
        assertEquals("5067.89", read("5067.89", 60));
    }

    @Test
    public void readsDigitsReachingTheBottomRowOfALowImage() {
        // Under 34 rows there is no margin, so the bottom scan starts at the last row.
        assertEquals("38", read("38", 31));
    }

    @Test
    public void readsNothingOnABlankImage() {
        // With nothing drawn, recognize returns the empty string.
        assertEquals("", ImageDigitReader.recognize(new Mat(50, 200, CvType.CV_8UC1, new Scalar(230))));
    }
}
