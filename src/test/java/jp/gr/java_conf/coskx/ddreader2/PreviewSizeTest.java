/*
 * Checks calculateCameraFrameSize2 on a fixed list of three camera sizes. pick builds a
 * JavaCamera2ViewExp under Robolectric and passes the width and height limits and the target
 * straight through, and each test compares the OpenCV size it returns.
 */
package jp.gr.java_conf.coskx.ddreader2;

import static org.junit.Assert.assertEquals;

import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCamera2View;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreviewSizeTest {
    /**
     * The order matters: when no size fits, the fallback test expects the first entry, 1280x720.
     */
    private static final List<Size> SIZES = List.of(new Size(1280, 720), new Size(960, 720), new Size(640, 480));

    private static org.opencv.core.Size pick(int maxWidth, int maxHeight, int targetWidth, int targetHeight) {
        JavaCamera2ViewExp view = new JavaCamera2ViewExp(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        return view.calculateCameraFrameSize2(SIZES, new JavaCamera2View.JavaCameraSizeAccessor(),
                maxWidth, maxHeight, targetWidth, targetHeight);
    }

    @Test
    public void picksTheFittingSizeNearestTheTargetAndFourToThree() {
        assertEquals(new org.opencv.core.Size(960, 720), pick(1280, 720, 960, 720));
        // 1280x720 is nearer 1200x720 in size, but 960x720 has the 4:3 shape.
        assertEquals(new org.opencv.core.Size(960, 720), pick(1280, 720, 1200, 720));
        // With a 900x700 limit only 640x480 fits, so the target no longer decides the result.
        assertEquals(new org.opencv.core.Size(640, 480), pick(900, 700, 960, 720));
    }

    @Test
    public void withoutATargetTakesTheLargestFittingSize() {
        // A 0x0 target; of the sizes within 1000x800, 960x720 is the largest, since 1280 is too
        // wide.
        assertEquals(new org.opencv.core.Size(960, 720), pick(1000, 800, 0, 0));
    }

    @Test
    public void fallsBackToTheFirstSizeWhenNoneFits() {
        assertEquals(new org.opencv.core.Size(1280, 720), pick(100, 100, 960, 720));
    }
}
