/*
 * Drives MainActivity's controls through its views and checks their effect on the drawn preview
 * and on the capture requests StandInCamera records. Each test starts after launch(false, 2), so
 * two frames have run and the rectangle has a preview. frame() finds the drawn rectangle by
 * scanning the view's cached bitmap. aeafArea() reads the autofocus region of the newest repeating
 * request, so a frame must run before a change shows up there.
 */
package jp.gr.java_conf.coskx.ddreader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.SystemClock;
import android.util.Range;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import jp.gr.java_conf.coskx.ddreader2.standin.StandInCamera;
import jp.gr.java_conf.coskx.ddreader2.standin.Start;
import jp.gr.java_conf.coskx.ddreader2.trial.R;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() {
        controller = MainActivityTest.launch(false, 2);
        activity = controller.get();
    }

    /**
     * Runs one more frame, then reads the view's private cached bitmap by reflection; every call
     * therefore advances the camera by a frame.
     */
    private Bitmap screen() {
        StandInCamera.frame();
        return ReflectionHelpers.getField(activity.findViewById(R.id.camera_view), "mCacheBitmap");
    }

    /** Where the frame round the recognition rectangle is drawn on the preview. */
    private Rect frame() {
        // Grows a box over every pixel of either colour tested and returns null when there is
        // none. Because Rect.union with a point moves right and bottom onto that pixel, the edges
        // are inclusive, which is why the tests expect 719 as the rightmost column and add 1 to
        // the bottom.
        Bitmap bitmap = screen();
        int w = bitmap.getWidth();
        int[] pixels = new int[w * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, bitmap.getHeight());
        Rect box = null;
        for (int i = 0; i < pixels.length; i++) {
            int rgb = pixels[i] & 0xffffff;
            if (rgb == 0x029df0 || rgb == 0xf00000) {
                if (box == null) {
                    box = new Rect(i % w, i / w, i % w, i / w);
                }
                box.union(i % w, i / w);
            }
        }
        return box;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * DOWN sets the activity's anchor at (300, 500), and a single MOVE then carries the whole
     * offset.
     */
    private void drag(float dx, float dy) {
        View view = activity.findViewById(R.id.camera_view);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300 + dx, 500 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300 + dx, 500 + dy, 0));
    }

    private String value() {
        return Start.shown(activity, R.id.value);
    }

    /**
     * The newest repeating request is the one the camera is currently using.
     */
    private static CaptureRequest lastRequest() {
        return StandInCamera.repeating.get(StandInCamera.repeating.size() - 1);
    }

    private static MeteringRectangle aeafArea() {
        return lastRequest().get(CaptureRequest.CONTROL_AF_REGIONS)[0];
    }

    @Test
    public void dragMovesTheRectangleWithinThePreviewLimits() {
        Rect start = frame();
        drag(0, -30);
        assertEquals(start.top - 30, frame().top);
        // Moved off the digits, the rectangle reads nothing.
        assertEquals("", value());
        drag(-3000, -3000);
        Rect corner = frame();
        assertEquals(0, corner.left);
        // The top edge stays below 38% of the 960 rows (the frame's line lies 6 pixels outside).
        assertEquals(365 - 6, corner.top);
        drag(3000, 3000);
        corner = frame();
        // 719 is the last column of the 720-pixel-wide preview.
        assertEquals(719, corner.right);
        // The bottom edge stays at or above 62% of the rows.
        assertEquals(595 + 1 + 6, corner.bottom);
        // Reset returns the rectangle exactly to where it started, and the reading comes back.
        click(R.id.resetRect);
        assertEquals(start, frame());
        assertEquals("-12.34", value());
    }

    @Test
    public void widenNarrowAndDoubleResizeTheRectangle() {
        Rect start = frame();
        // One wider click adds WIDTH_STEP, 10 pixels.
        click(R.id.wider);
        assertEquals(start.width() + 10, frame().width());
        for (int i = 0; i < 30; i++) {
            click(R.id.narrower);
        }
        // Never narrower than 5% of the 720-pixel-wide screen.
        assertEquals(36 + 12, frame().width());
        assertEquals("", value());
        click(R.id.doubleHeight);
        // The border's 12 pixels are taken off, the inner height is doubled, and the border is
        // added back.
        assertEquals(2 * (start.height() - 12) + 12, frame().height());
    }

    @Test
    public void zoomChangesThePreviewAndTheAeAfArea() {
        MeteringRectangle area = aeafArea();
        assertNotEquals(0, screen().getPixel(5, 5) & 0xffffff);
        click(R.id.zoomIn);
        // A frame must run before the new AE/AF area reaches a repeating request.
        screen();
        assertTrue(aeafArea().getWidth() < area.getWidth());
        // Reset first so that zoom out starts from factor 0 rather than from the zoomed-in state.
        click(R.id.zoomReset);
        click(R.id.zoomOut);
        // Zoomed out, the corner pixel is black, and the metering area is wider than at the start.
        assertEquals(0, screen().getPixel(5, 5) & 0xffffff);
        assertTrue(aeafArea().getWidth() > area.getWidth());
    }

    @Test
    public void focusSendsTheFocusCaptureAndTheButtonReturnsWhenDone() {
        View focus = activity.findViewById(R.id.focus);
        focus.performClick();
        assertFalse(focus.isEnabled());
        assertEquals("FOCUS_TAG", StandInCamera.captures.get(StandInCamera.captures.size() - 1).getTag());
        // Runs the camera thread's pending work, then the main looper, where onCancel re-enables
        // the button.
        StandInCamera.idleCameraThread();
        ShadowLooper.idleMainLooper();
        assertTrue(focus.isEnabled());
        assertEquals("try", lastRequest().getTag());
    }

    @Test
    public void fastFindSwitchesTheFrameRateRange() {
        click(R.id.fastFind);
        // The toggle switches the requested AE target range between 7–24 and 15–30.
        assertEquals(new Range<>(7, 24), lastRequest().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        click(R.id.fastFind);
        assertEquals(new Range<>(15, 30), lastRequest().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
    }

    @Test
    public void placeSizeAndZoomSurviveARestart() {
        // Changes every saved setting so restart must restore all of them from preferences.
        drag(40, 20);
        click(R.id.wider);
        click(R.id.doubleHeight);
        click(R.id.zoomIn);
        click(R.id.colorMode);
        Rect placed = frame();
        MeteringRectangle area = aeafArea();
        activity = MainActivityTest.restart(controller);
        // One frame so the new activity draws the rectangle and sends its AE/AF area.
        StandInCamera.frame();
        assertEquals(placed, frame());
        assertEquals(area, aeafArea());
        assertTrue(((ToggleButton) activity.findViewById(R.id.doubleHeight)).isChecked());
        // One click moves the colour mode from index 0 to 1, and the label survives the restart.
        assertEquals("Light digits", Start.shown(activity, R.id.colorMode));
    }
}
