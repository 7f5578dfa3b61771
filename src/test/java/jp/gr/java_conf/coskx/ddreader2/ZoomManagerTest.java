/*
 * Unit checks of how ZoomManager maps a rectangle around the view centre, how it reports each new
 * result once, and how it clamps the zoom factor.
 */
package jp.gr.java_conf.coskx.ddreader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.opencv.core.Rect;

public class ZoomManagerTest {
    @Test
    public void zoomRectMapsAroundTheCentreAndReportsEachNewRectOnce() {
        ZoomManager zoom = new ZoomManager();
        zoom.setViewSize(720, 960);
        zoom.zoomIn(50);
        Rect out = new Rect();
        assertTrue(zoom.zoomRect(new Rect(260, 440, 200, 80), out));
        // Here zoomIn(50) halves the rectangle about the centre (360, 480) of the 720x960 view:
        // 200x80 at 260, 440 becomes 100x40 at 310, 460.
        assertEquals(new Rect(310, 460, 100, 40), out);
        // The same result is not reported again until clearLastRect forgets it.
        assertFalse(zoom.zoomRect(new Rect(260, 440, 200, 80), out));
        zoom.clearLastRect();
        assertTrue(zoom.zoomRect(new Rect(260, 440, 200, 80), out));
        zoom.resetZoom();
        zoom.zoomOut(50);
        // At half size the corner maps outside the view and is not reported.
        assertFalse(zoom.zoomRect(new Rect(0, 0, 100, 100), out));
    }

    @Test
    public void zoomFactorStaysWithinItsRange() {
        ZoomManager zoom = new ZoomManager();
        zoom.zoomIn(100);
        // zoomIn, zoomOut and setZoomFactor all clamp the factor to the range -60..80.
        assertEquals(80, zoom.getZoomFactor());
        zoom.zoomOut(300);
        assertEquals(-60, zoom.getZoomFactor());
        zoom.setZoomFactor(90);
        assertEquals(80, zoom.getZoomFactor());
        zoom.setZoomFactor(-90);
        assertEquals(-60, zoom.getZoomFactor());
    }
}
