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

    private static String read(String text) {
        Mat image = new Mat(80, 300, CvType.CV_8UC1, new Scalar(230));
        SevenSegment.draw(image, text, 10, 10, 60);
        return ImageDigitReader.recognize(image);
    }

    @Test
    public void readsDigitsMinusAndDecimalPoint() {
        assertEquals("-12.34", read("-12.34"));
        assertEquals("5067.89", read("5067.89"));
    }
}
