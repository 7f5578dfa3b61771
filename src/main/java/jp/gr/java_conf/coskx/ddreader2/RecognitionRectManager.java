/*
 * Keeps a rectangle in preview pixel coordinates, centred on the preview centre plus an offset,
 * returned as an OpenCV Rect. setSizes2 must run before getRect, shiftX, shiftY or resizeWidth,
 * since they read previewSize. Shifts and width changes adjust the offset or width one pixel at a
 * time until the rectangle fits inside the preview width, with its top below upperLimit and its
 * bottom at or above lowerLimit in y. When doubled, the height used is twice the stored height.
 */
package jp.gr.java_conf.coskx.ddreader2;

import android.util.Log;
import android.util.Size;

import org.opencv.core.Rect;

public class RecognitionRectManager {
    private Rect rect = new Rect();
    private Size deviceScreenSize;
    private Size previewSize;
    /**
     * Doubling keeps the same centre and grows the rectangle up and down by half the stored height
     * each.
     */
    private boolean doubled = false;
    /**
     * -1 marks a field without a value yet. setSizes2 fills only these, so values set earlier
     * survive a new size.
     */
    private int offsetX = -1;
    private int offsetY = -1;
    private int width = -1;
    private int height = -1;
    private int lowerLimit = -1;
    private int upperLimit = -1;
    private int minWidth = -1;

    public void setDoubled(boolean d) {
        this.doubled = d;
        // doubledの変動に対しても、(長方形と上下限との接触を回避する)offset再調整を要する
        if (previewSize != null) {
            // 画面上方でのリミット位置は定めておりその位置以上に矩形上辺が来ないようにする。
            while (true) {
                // Moves the rectangle down until its top lies below upperLimit, then up until its
                // bottom reaches lowerLimit or above. If the band between them is too narrow, the
                // second loop wins and the top can end above upperLimit.
                if (previewSize.getHeight() / 2 + offsetY - ((height * (doubled ? 2 : 1)) / 2) > upperLimit)
                    break;
                offsetY++;
            }
            // 画面下方でのリミット位置は定めておりその位置以下に矩形下辺が来ないようにする。
            while (true) {
                if (lowerLimit >= previewSize.getHeight() / 2 + offsetY + ((height * (doubled ? 2 : 1)) / 2))
                    break;
                offsetY--;
            }
        }
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public Rect getRect() {
        // Example: a 1280x720 preview with zero offsets, width 384 and height 50, not doubled,
        // gives x 448, y 335 and size 384x50.
        rect.x = previewSize.getWidth() / 2 + offsetX - width / 2;
        rect.y = previewSize.getHeight() / 2 + offsetY - height * (doubled ? 2 : 1) / 2;
        rect.width = width;
        rect.height = height * (doubled ? 2 : 1);
        return rect;
    }

    public boolean isDoubled() {
        return doubled;
    }

    public int getWidth() {
        return width;
    }

    public void shiftX(int deltaX) {
        offsetX = offsetX + deltaX;
        // 画面左方でのリミット位置は定めておりその位置以左に矩形左辺が来ないようにする。
        // このループはdeltaX>0の場合には設けずとも意味のないものであり、deltaX==0または<0の場合のみを対象にしている。
        while (true) {
            // Moves right until the left edge is at x 0 or more, then left until the right edge is
            // strictly inside the preview width.
            if (previewSize.getWidth() / 2 + offsetX - width / 2 >= 0) break;
            offsetX++;
        }
        while (true) {
            if (previewSize.getWidth() <= previewSize.getWidth() / 2 + offsetX + width / 2) {
                offsetX--;
            } else break;
        }
    }

    public void shiftY(int deltaY) {
        offsetY = offsetY + deltaY;
        // Same vertical clamping as setDoubled, applied after the move.
        while (true) {
            if (previewSize.getHeight() / 2 + offsetY - ((height * (doubled ? 2 : 1)) / 2) > upperLimit)
                break;
            offsetY++;
        }
        while (true) {
            if (lowerLimit >= previewSize.getHeight() / 2 + offsetY + ((height * (doubled ? 2 : 1)) / 2))
                break;
            offsetY--;
        }
    }

    /**
     * Width first shrinks to fit the preview, then grows back to minWidth. If both rules cannot
     * hold, the minimum wins.
     */
    public void resizeWidth(int deltaWidth) {
        width = width + deltaWidth;
        while (true) {
            // Width shrinks while the offset stays put, so the centre does not move; each loop
            // trims one pixel per pass until that edge fits.
            if (previewSize.getWidth() / 2 + offsetX - width / 2 >= 0) break;
            width--;
        }
        while (true) {
            if (previewSize.getWidth() <= previewSize.getWidth() / 2 + offsetX + width / 2) {
                width--;
            } else break;
        }
        // 幅がminWidth未満にならないようにする
        while (true) {
            if (width < minWidth) {
                width++;
            } else break;
        }
    }

    /**
     * Re-centres the rectangle but leaves the width and height as they are, and does not re-apply
     * the limits.
     */
    public void reset() {
        offsetY = 0;
        offsetX = 0;
    }

    public void setOffsetX(int x) {
        this.offsetX = x;
    }

    public void setOffsetY(int y) {
        this.offsetY = y;
    }

    public void setSizes2(Size deviceScreenSize, Size previewSize) {
        this.deviceScreenSize = deviceScreenSize;
        this.previewSize = previewSize;
        if (offsetX == -1) offsetX = 0;
        if (offsetY == -1) offsetY = 0;
        // Defaults are width 30% and height 7% of the screen, limits at 38% and 62% of the preview
        // height, and a minimum width of 5% of the screen width. Screen-based values are used as
        // preview pixels without scaling.
        if (width == -1) width = deviceScreenSize.getWidth() * 30 / 100;
        if (height == -1) height = deviceScreenSize.getHeight() * 7 / 100;
        if (lowerLimit == -1) lowerLimit = this.previewSize.getHeight() * 62 / 100;
        if (upperLimit == -1) upperLimit = this.previewSize.getHeight() * 38 / 100;
        if (minWidth == -1) minWidth = deviceScreenSize.getWidth() * 5 / 100;
        Log.i("RecognitionRectManager", "setSizes() devicescreensizeMat previewsize = "
                + deviceScreenSize.getWidth() + " x " + deviceScreenSize.getHeight()
                + ", " + this.previewSize.getWidth() + " x " + this.previewSize.getHeight());
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
