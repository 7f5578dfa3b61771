package jp.gr.java_conf.coskx.ddreader2;

import android.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Holds the zoom factor and view size, and applies the zoom to frames.
 */
public class ZoomManager {
    // This factor is limited within range [-60, 80].
    private int z_factor = 0;

    private int view_width = 600;
    private int view_height = 800;

    private Rect lastrect = new Rect(0, 0, 0, 0);

    public ZoomManager() {
        resetZoom();
    }

    /**
     * Maps a factor to a magnification. A positive factor gives 100/(100-f), so 50 gives 2.0 and
     * 80 gives 5.0. A negative factor gives (100+f)/100, so -50 gives 0.5. Zero gives 1.0.
     */
    private double getScaleFactor(int factor) {
        double ret = 1.0;
        if (factor > 0) {
            ret = 100.0 / (100 - factor);
        } else if (factor < 0) {
            ret = (100.0 + factor) / 100.0;
        }
        return ret;
    }

    public void zoomOut(int val) {
            z_factor -= val;
            if (z_factor < -60) z_factor = -60;
    }

    /**
     * Return the factor of zoom.
     *
     * @return factor
     */
    public int getZoomFactor() { return z_factor; }

    /**
     * Zoom specified rect. Second argument is output.
     *
     * @param rect_in rect in view coordinates
     * @param rect_out receives the zoomed rect
     *
     * @return true if the zoomed rect is valid and differs from the last one.
     */
    public boolean zoomRect(Rect rect_in, Rect rect_out) {
        // get scale
        double scale = getScaleFactor(z_factor);
        // calc start and end rect
        rect_out.x = (int)(view_width/2.0 - (view_width / 2 -  rect_in.x) / scale);
        rect_out.width = (int)(rect_in.width / scale);
        rect_out.y = (int)(view_height/2.0 - (view_height / 2 -  rect_in.y) / scale);
        rect_out.height = (int)(rect_in.height / scale);

        boolean valid = (rect_out.x >= 0)
                && (rect_out.y >=0)
                && (view_width >= (rect_out.x + rect_out.width))
                && (view_height >= (rect_out.y + rect_out.height));
        // Returns true only when the rect changed, so repeated identical results are not reported
        // again. A copy is stored so that later writes to rect_out do not alter lastrect.
        if (valid && !rect_out.equals(lastrect)) {
            lastrect = new Rect(rect_out.x, rect_out.y, rect_out.width, rect_out.height);
            return true;
        }
        return false;
    }

    /**
     * Zoom into current view.
     */
    public void zoomIn(int val) {
        z_factor += val;
        if (z_factor > 80) z_factor = 80;
    }

    /**
     * Initialize zoom.
     */
    public void resetZoom() { z_factor = 0; }

    /**
     * After this, the next valid rect always reports as changed.
     */
    public void clearLastRect() { lastrect = new Rect(0,0,0,0); }

    /**
     * Set zoom factor to specified, limited to [-60, 80].
     *
     * @param factor
     */
    public void setZoomFactor(int factor) {
        z_factor = factor;
        if (z_factor > 80) z_factor = 80;
        else if (z_factor < -60) z_factor = -60;
    }

    /**
     * Set view size.
     *
     * @param width
     * @param height
     */
    public void setViewSize(int width, int height) {
        view_width = width;
        view_height = height;
    }

    /**
     * Actually run zooming.
     * @param source_mat frame that is zoomed in place.
     */
    public void applyZoom(Mat source_mat) {
        int w = source_mat.width();
        int h = source_mat.height();

        Log.i("ZoomManager", "zoomMat() zoomfactor w x h = "+ z_factor + " " + view_width + " x " + view_height + " ( "+ w + " x " + h + " )");

        // The copy is needed because source_mat is written while its old pixels are still read.
        Mat dst = source_mat.clone();
        if (z_factor > 0) {
            // zoom in case of positive factor
            int n = 100 - z_factor;
            // Crops a centred window of n percent and stretches it to full size. With factor 50
            // and h=800, rows 200 to 600 are used.
            Mat roi = dst.submat(h / 2 - h * n / 200, h / 2 + h * n / 200, w / 2 - w * n / 200, w / 2 + w * n / 200);
            Imgproc.resize(roi, source_mat, source_mat.size(), 1.0, 1.0, Imgproc.INTER_LINEAR);
            roi.release();
        } else if (z_factor < 0) {
            // zoom out in case of negative factor
            int n = 100 + z_factor;
            Imgproc.rectangle(source_mat, new Point(0, 0), new Point(w - 1,h - 1), new Scalar(0, 0, 0, 255), -1);
            // Shrinks the whole frame into a centred region of n percent, so -50 fills rows 200 to
            // 600 of 800.
            Mat roi = source_mat.submat(h / 2 - h * n / 200, h / 2 + h * n / 200, w / 2 - w * n / 200, w / 2 + w * n / 200);
            Imgproc.resize(dst, roi, roi.size(), 1.0, 1.0, Imgproc.INTER_NEAREST);
            roi.release();
        }
        dst.release();
    }
}
