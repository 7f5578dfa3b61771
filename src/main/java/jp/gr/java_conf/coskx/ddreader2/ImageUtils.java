/*
 * Provides static OpenCV helpers that turn a rectangular region of an image into a clean binary
 * image, plus a few string helpers for decimals, numeric checks and clock-style times. Most image
 * methods take a view of the region with submat, so blurring, thresholding and filling write
 * straight into the caller's Mat, and each method then releases the view header. Two groups of
 * static fields keep state between calls: rotationAngle carries the deskew angle from one deskew
 * call to the next, and the flood-fill fields are set by removeBorderNoise and read by the four
 * recursive fill helpers, which only work while that method has set them.
 */
package jp.gr.java_conf.coskx.ddreader2;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/*
    画像処理ユーティリティクラス。
 */

public class ImageUtils {
    /**
     * Filled by measureBrightness from the central window of a region: max and mean are over that
     * window, and threshold lies halfway between the window's minimum and its mean.
     */
    public static class BrightnessStats {
        double mean, max, threshold;
    }

    /*
        小数点付き数値の正規化。
    */

    public static String normalizeDecimal(String s) {
        // Every rejected input also returns an empty string, so callers cannot tell an empty input
        // from an invalid one.
        if (s.equals("")) {
            return "";
        }

        // String.split drops trailing empty strings, so "5." gives one part and is handled as the
        // integer 5, "." gives no parts, and ".5" gives an empty integer part that later becomes
        // "0".
        String[] parts = s.split("\\.");

        if (2 < parts.length) {
            return "";
        }

        if (parts.length == 0) {
            return "";
        }

        // Spaces are removed only from the integer part. One leading minus is dropped here, any
        // other minus is rejected, and the sign is later taken from the whole input with
        // s.contains("-").
        String s0 = parts[0].replace(" ", "");

        if (0 < s0.length() && s0.substring(0, 1).equals("-")) {
            s0 = s0.substring(1);
        }

        if (s0.contains("-")) {
            return "";
        }

        // Drops leading zeros while at least one character follows, so "007" becomes "7" and "0"
        // is kept.
        while (s0.matches("^0.+")) {
            s0 = s0.substring(1);
        }

        // An integer part left empty, as in "-.5", becomes "0".
        if (s0.equals("")) {
            s0 = "0";
        }

        // Integer-only input. parseInt checks the digits and rejects values outside int range. A
        // zero value drops the sign, so "-0" gives "0" and "-012" gives "-12".
        if (parts.length == 1) {
            int n;
            try {
                n = Integer.parseInt(s0);
            } catch (NumberFormatException e) {
                return "";
            }

            if (n == 0) {
                return "0";
            } else {
                if (s.contains("-")) {
                    return "-" + s0;
                } else {
                    return s0;
                }
            }
        }

        // The fraction is returned exactly as typed, trailing zeros included, so "1.50" stays
        // "1.50". It is parsed as an int only to check it, so a fraction too long for int is
        // rejected.
        String s1 = parts[1];
        if (s1.contains("-")) {
            return "";
        }

        boolean zero = false;
        int n0, n1;
        try {
            n0 = Integer.parseInt(s0);

            n1 = Integer.parseInt(s1);

            // zero suppresses the sign for inputs such as "-0.0". Trace "-00.25": s0 becomes "00"
            // then "0", n0 is 0 and n1 is 25, so the result is "-0.25".
            if (n0 == 0 && n1 == 0) {
                zero = true;
            }
        } catch (NumberFormatException e) {
            return "";
        }

        if (s.contains("-") && !zero) {
            return "-" + s0 + "." + s1;
        } else {
            return s0 + "." + s1;
        }
    }

    /**
     * Looks only at the middle row of a single-channel region and needs a nonzero width. It
     * returns true when the row is mostly light (mean above 150), its dark pixels (below 128)
     * average under 30, and they cover more than 10 and less than 50 percent of it. Example: a row
     * of 100 pixels with 20 at 10 and 80 at 230 has mean 186, dark mean 10 and dark rate 20, so it
     * is marked.
     */
    public static boolean isDarkMarkRegion(Mat gray, Rect region) {
        Mat t = gray.submat(region);

        byte[] pixels = new byte[(int) (t.total() * t.channels())];
        t.get(0, 0, pixels);

        boolean marked = false;
        int width = t.cols();
        int center = t.rows() / 2;
        int totalLuma = 0, darkCount = 0, darkLuma = 0;
        int luma;
        for (int x = 0; x < width; ++x) {
            luma = pixels[center * width + x] & 0xff;
            totalLuma += luma;
            if (luma < 128) {
                ++darkCount;
                darkLuma += luma;
            }
        }

        // -1 marks a row with no dark pixels, which then fails the 0 <= darkLuma test.
        darkLuma = darkCount != 0 ? darkLuma / darkCount : -1;
        int darkRate = darkCount != 0 ? (100 * darkCount) / width : 0;

        if (150 < (totalLuma / width)
                && 0 <= darkLuma && darkLuma < 30
                && 10 < darkRate && darkRate < 50) {
            marked = true;
        }
        t.release();

        return marked;
    }

    /*
        ROIを上下2段・横に複数の区画に分割して個別に2値化する。
    */

    public static void thresholdStrips(
            Mat gray, int left, int right, int top, int bottom
    ) {
        // Splits the range into two rows, each half the height, and into columns about twice that
        // height wide, then applies Otsu to each cell on its own. Example: left 0, right 200, top
        // 0, bottom 40 gives height 20, 5 columns of width 40, and 10 cells of 40x20. A zero
        // height or a zero column count is raised to 1 to avoid dividing by zero.
        int height = (bottom - top) / 2;
        if (height == 0) {
            ++height;
        }

        int width = right - left;
        int parts = width / height / 2;
        if (parts == 0) {
            ++parts;
        }

        int dx = width / parts;

        int[] ys = {top, top + height, bottom};
        int[] xs = new int[parts + 1];
        for (int i = 0; i < parts; ++i) {
            xs[i] = left + i * dx;
        }
        // The last column ends at right and takes the remainder of width / parts. When the height
        // is odd, the second row also gets the extra pixel row.
        xs[parts] = right;

        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < parts; ++j) {
                Mat r = gray.submat(ys[i], ys[i + 1], xs[j], xs[j + 1]);
                // With THRESH_OTSU the threshold argument 0 is ignored. Each cell is a view of
                // gray, so the result is written in place.
                Imgproc.threshold(r, r, 0, 255, Imgproc.THRESH_OTSU);
                r.release();
            }
        }
    }


    /*
        選択範囲の左上隅と左下隅に指定色の帯を塗りつぶしで描く。
    */

    public static void drawEdgeBars(Mat rgba, Rect region, int position, Scalar color) {
        // Bars are 35 percent of the region height. Their width is 120 percent of that for
        // position 1 and 170 percent otherwise. Example: height 100 gives 35-pixel-high bars that
        // are 42 or 59 wide. Thickness -1 fills them, one at the top-left corner and one ending at
        // the bottom-left corner.
        int regionHeight = region.height;

        int barHeight = (35 * regionHeight) / 100;
        int barWidth = (position == 1) ? (120 * barHeight) / 100 : (170 * barHeight) / 100;

        Point p1 = new Point(region.x, region.y);
        Point p2 = new Point(region.x + barWidth, region.y + barHeight);
        Point p3 = new Point(region.x, region.y + regionHeight - barHeight);
        Point p4 = new Point(region.x + barWidth, region.y + regionHeight);
        Imgproc.rectangle(rgba, p1, p2, color, -1);
        Imgproc.rectangle(rgba, p3, p4, color, -1);
    }

    /*
        領域を平滑化してから2値化する。
     */

    public static void smoothRegion(Mat rgba, Rect region, int radius) {
        // Radius 4 is replaced by 6. The kernel side 2*radius+3 is always odd, as GaussianBlur
        // requires: radius 2 gives 7x7 and radius 4 gives 15x15.
        Mat t = rgba.submat(region);
        if (radius == 4) {
            radius = 6;
        }
        Size r = new Size(radius * 2 + 3, radius * 2 + 3);
        Imgproc.GaussianBlur(t, t, r, 0, 0);

        Imgproc.threshold(t, t, 0, 255, Imgproc.THRESH_OTSU);

        t.release();
    }

    /*
        領域の周囲に枠を描く。
     */

    public static void drawFrame(Mat rgba, Rect region, int colorStyle, int position, int width) {
        // The frame lies outside the region, pushed out by the line width on every side.
        // colorStyle 0, 1 and any other value each pick a different colour.
        Point p1 = new Point(region.x - width, region.y - width);
        Point p2 = new Point(region.x + region.width + width, region.y + region.height + width);

        if (colorStyle == 0) {
            Imgproc.rectangle(rgba, p1, p2, new Scalar(240, 0, 0), width);
        } else {
            if (colorStyle == 1) {
                Imgproc.rectangle(rgba, p1, p2, new Scalar(2, 157, 240), width);
            } else {
                Imgproc.rectangle(rgba, p1, p2, new Scalar(240, 157, 2), width);
            }
        }

        // Outlines the same corner boxes that drawEdgeBars fills. Unless colorStyle is 1 they use
        // the third colour, so style 0 gets corner boxes in a different colour from its frame.
        if (position != 0) {
            int rh = region.height;
            int wh = (35 * rh) / 100;
            int iw = (position == 1) ? ((120 * wh) / 100) : ((170 * wh) / 100);
            Point p3 = new Point(region.x - width, region.y - width);
            Point p4 = new Point(region.x + iw, region.y + wh);
            Point p5 = new Point(region.x - width, region.y + rh - wh);
            Point p6 = new Point(region.x + iw + width, region.y + rh + width);
            Scalar c = (colorStyle == 1) ? new Scalar(2, 157, 240) : new Scalar(240.0, 157.0, 2.0);
            Imgproc.rectangle(rgba, p3, p4, c, width);
            Imgproc.rectangle(rgba, p5, p6, c, width);
        }
    }

    /*
        平滑化と背景推定による補正を行ってから2値化する。
    */

    public static void enhanceRegion(Mat rgba, Rect region, int level, double whiteLevel) {
        final int[] denoiseLevel = {0, 20, 20, 15, 10, 8, 7, 5};
        // level is clamped to 0 to 7. Index 0 of denoiseLevel is never read, because level 0
        // skips smoothing.
        if (7 < level) {
            level = 7;
        }

        if (level < 0) {
            level = 0;
        }

        Mat t = rgba.submat(region);

        if (level != 0) {
            // OR with 1 makes the kernel size odd. Example: height 60 at level 3 gives 60/15 = 4,
            // then 5.
            int k = (region.height / denoiseLevel[level]) | 1;
            Imgproc.GaussianBlur(t, t, new Size(k, k), 0, 0);

            // The clone becomes a background estimate while t keeps the blurred pixels.
            Mat background = t.clone();

            Core.bitwise_not(t, t);
            Core.bitwise_not(background, background);

            // On the inverted copy, truncating at 255 - whiteLevel and inverting back raises every
            // pixel darker than whiteLevel to whiteLevel, so ink counts as background of at most
            // that darkness.
            Imgproc.threshold(background, background, 255 - whiteLevel, 255, Imgproc.THRESH_TRUNC);
            Core.bitwise_not(background, background);

            // A median about a third of the region height wide removes strokes thinner than that
            // and keeps slow shading. OR with 1 keeps the size odd.
            Imgproc.medianBlur(background, background, (region.height / 3) | 1);

            Core.bitwise_not(background, background);

            Scalar alpha;
            if (level == 1) {
                alpha = new Scalar(0.1);
            } else if (level == 2) {
                alpha = new Scalar(0.2);
            } else if (level == 3) {
                alpha = new Scalar(0.4);
            } else if (level == 4) {
                alpha = new Scalar(0.8);
            } else {
                alpha = new Scalar(0.98);
            }

            // Both images are inverted here, so this subtracts alpha times the background's
            // darkness from each pixel's darkness, and the last inversion restores polarity.
            // Example: pixel 100, background 200, alpha 0.8 gives darkness 155 - 44 = 111, so the
            // pixel becomes 144.
            Core.multiply(background, alpha, background);
            Core.subtract(t, background, t);
            Core.bitwise_not(t, t);

            background.release();
        }

        // Levels 5 to 7 threshold the region cell by cell, using the same rectangle in rgba
        // coordinates. Lower levels, including 0 with no smoothing, use one Otsu threshold for the
        // whole region.
        if (4 < level) {
            int l = region.x;
            int r = l + region.width;
            int t0 = region.y;
            int b = t0 + region.height;

            thresholdStrips(rgba, l, r, t0, b);
        } else {
            Imgproc.threshold(t, t, 0, 255, Imgproc.THRESH_OTSU);
        }

        t.release();
    }

    /*
        指定角度でせん断変形した画像について、隣接する列の輝度和の差の
        二乗平均を求める。
    */

    private static double scoreRotation(Mat image, double degrees, Scalar fillColor) {
        // Shears the image so that x becomes x + tan(angle) * y, then sums each column over the
        // middle rows and adds up the squared changes between neighbouring columns. Strokes lined
        // up with the columns give sharp changes, and deskew keeps the angle with the larger
        // score. Pixels are indexed as one channel per pixel.
        double a = Math.tan(3.1415926535 * degrees / 180.0);
        double margin = Math.tan(0.17453292519444444);
        double[] affine = {1, a, 0, 0, 1, 0};
        Mat mat = new Mat(2, 3, CvType.CV_64F);
        mat.put(0, 0, affine);

        Mat dest = new Mat();

        int height = image.rows(), width = image.cols();
        // Columns within height * margin + 1 of either side are skipped, where the shear can pull
        // in the fill colour. The image must be wide enough that right exceeds left.
        int margin2 = (int)(height * margin);
        int left = margin2 + 1;
        int right = width - margin2 - 1;

        Imgproc.warpAffine(image, dest, mat, image.size(), Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, fillColor);

        byte[] pixels = new byte[(int) (dest.total() * dest.channels())];
        dest.get(0, 0, pixels);

        // Only the middle 80% of rows is summed.
        int top = (1 * height) / 10;
        int bottom = (9 * height) / 10;
        int prevLuma = 0, luma = 0;
        for (int y = top; y < bottom; ++y) {
            luma += pixels[y * width + left] & 0xff;
        }
        prevLuma = luma;

        double score = 0;
        for (int x = left + 1; x < right; ++x) {
            luma = 0;
            for (int y = top; y < bottom; ++y) {
                luma += pixels[y * width + x] & 0xff;
            }

            double diff = luma - prevLuma;
            score += diff * diff;

            prevLuma = luma;
        }

        // The sum is divided by a count that depends only on the image size, so scores at
        // different angles for the same image stay comparable.
        score /= (bottom - top + 1) * (right - left);

        dest.release();
        mat.release();

        return score;
    }

    /*
        領域中央(高さ40%〜60%、幅20%〜80%)の最大輝度と平均輝度、
        および最小輝度と平均輝度の中間のしきい値を求める。
    */

    public static BrightnessStats measureBrightness(Mat gray, Rect region) {
        BrightnessStats result = new BrightnessStats();

        int rx = region.x, rw = region.width, ry = region.y, rh = region.height;

        // The +0.5 rounds the window bounds. Example: region 0,0,100x50 gives rows 20 to 30 and
        // columns 20 to 80, a window of 10x60 pixels.
        Mat t = gray.submat(
                (int) (ry + rh * 0.4 + 0.5), (int) (ry + rh * 0.6 + 0.5),
                (int) (rx + rw * 0.2 + 0.5), (int) (rx + rw * 0.8 + 0.5)
        );

        byte[] pixels = new byte[(int) (t.total() * t.channels())];
        t.get(0, 0, pixels);

        int low = 255, high = 0, luma = 0;
        for (int i = 0, n = t.cols() * t.rows(); i < n; ++i) {
            int value = pixels[i] & 0xff;
            if (value < low) {
                low = value;
            }
            if (high < value) {
                high = value;
            }
            luma += value;
        }

        // For an empty window the defaults stay: max 0, mean 128, threshold 0.
        result.max = high;
        result.mean = 128;
        result.threshold = 0;

        int n = t.cols() * t.rows();
        if (0 < n) {
            result.mean = (double) luma / n;
            result.threshold = (low + result.mean) / 2;
        }

        t.release();

        return result;
    }

    /*
        秒数を時分秒形式に変換する。
     */

    public static String formatTime(int d) {
        // Example: 3725 gives hours 1, minutes 2, seconds 5, so "1:02:05". Under an hour, 125
        // gives "02:05".
        int sec = d % 60;
        d /= 60;

        int min = d % 60;
        d /= 60;

        if (d == 0) {
            return String.format("%02d:%02d", min, sec);
        } else {
            return String.format("%d:%02d:%02d", d, min, sec);
        }
    }

    /*
        小数のような文字列かを調べる。
     */

    public static boolean isNumeric(String value) {
        try {
            // Float.parseFloat also accepts forms such as "1e5", "NaN", "Infinity", a trailing f
            // or d, and surrounding whitespace. Null throws and is caught, so it returns false.
            Float.parseFloat(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /*
        モードに応じてカラー画像の各画素から1チャンネルの値を計算して書き込む。
    */

    public static void convertToGray(Mat src, Mat dst, Rect region, int mode) {
        // Reads src and dst at the same rect, so both must share coordinates. dst is indexed as
        // one channel per pixel. For any mode other than 1 to 3, dst is written back unchanged.
        Mat srcRegion = src.submat(region);
        Mat dstRegion = dst.submat(region);

        byte[] srcPixels = new byte[(int) (srcRegion.total() * srcRegion.channels())];
        byte[] dstPixels = new byte[(int) (dstRegion.total() * dstRegion.channels())];

        srcRegion.get(0, 0, srcPixels);
        dstRegion.get(0, 0, dstPixels);

        int width = srcRegion.cols();
        int height = srcRegion.rows();
        int channels = srcRegion.channels();

        if (mode == 1) {
            for (int x = 0; x < width; ++x) {
                for (int y = 0; y < height; ++y) {
                    int i = y * width + x;
                    int p = i * channels;
                    // Mode 1 is the inverted mean of the first three channels. Example: (10, 20,
                    // 30) gives (765 - 60) / 3 = 235.
                    dstPixels[i] = (byte) ((765
                            - (srcPixels[p + 0] & 0xff)
                            - (srcPixels[p + 1] & 0xff)
                            - (srcPixels[p + 2] & 0xff)) / 3);
                }
            }
        } else if (mode == 2) {
            for (int x = 0; x < width; ++x) {
                for (int y = 0; y < height; ++y) {
                    int i = y * width + x;
                    int p = i * channels;
                    // Shifts bind more loosely than + and -, so this is (255 - c0 + (c1 + c2) / 2)
                    // / 2, which stays within 0 to 255. Example: c0 = 0 and c1 = c2 = 200 gives
                    // 227.
                    dstPixels[i] = (byte) (255
                            - (srcPixels[p + 0] & 0xff)
                            + ((srcPixels[p + 1] & 0xff)
                            + (srcPixels[p + 2] & 0xff) >> 1) >> 1);
                }
            }
        } else if (mode == 3) {
            for (int x = 0; x < width; ++x) {
                for (int y = 0; y < height; ++y) {
                    int i = y * width + x;
                    int p = i * channels;
                    // Same as mode 2 with channel 1 inverted and channels 0 and 2 averaged.
                    dstPixels[i] = (byte) (255
                            - (srcPixels[p + 1] & 0xff)
                            + ((srcPixels[p + 0] & 0xff)
                            + (srcPixels[p + 2] & 0xff) >> 1) >> 1);
                }
            }
        }

        dstRegion.put(0, 0, dstPixels);

        srcRegion.release();
        dstRegion.release();
    }


    /*
        傾き補正を実施する。現在の角度の前後1度(0度からは2度)を評価して
        ±9度の範囲で補正角を更新し、補正後に平滑化して2値化する。
    */

    private static int rotationAngle = 0;

    /**
     * Scores come from a clone, so writing the result into gray's region cannot disturb the reads.
     * Each call moves rotationAngle by at most one degree, first trying the next degree up, or two
     * degrees up from 0. Example: angle 0 scoring 5 against 7 at +2 becomes 1. The angle only
     * rises below 9 and only falls above -9.
     */
    public static void deskew(Mat gray, Rect region, Scalar fillColor) {
        Mat image = gray.clone();

        boolean raised = false;

        Mat source = image.submat(region);

        double score = scoreRotation(source, rotationAngle, fillColor);

        // 9度
        if (rotationAngle < 9 && score < scoreRotation(source, (rotationAngle == 0) ? (rotationAngle + 2) : (rotationAngle + 1), fillColor)) {
            ++rotationAngle;
            raised = true;
        }

        // -9度
        if (!raised && -9 < rotationAngle && score < scoreRotation(source, (rotationAngle == 0) ? (rotationAngle - 2) : (rotationAngle - 1), fillColor)) {
            --rotationAngle;
        }

        double a = Math.tan(rotationAngle * 3.1415926535 / 180.0);
        double[] affine = {1, a, 0, 0, 1, 0};
        Mat mat = new Mat(2, 3, CvType.CV_64F);
        mat.put(0, 0, affine);

        // This Mat is a view of gray's region. resize at the same size and type copies into that
        // buffer, so the sheared result lands in gray.
        Mat dst = new Mat(gray, region);
        Mat rotated = new Mat();

        Imgproc.warpAffine(source, rotated, mat, dst.size(), Imgproc.INTER_NEAREST, Core.BORDER_CONSTANT, fillColor);
        Imgproc.resize(rotated, dst, dst.size(), 1, 1, Imgproc.INTER_NEAREST);

        rotated.release();
        source.release();
        image.release();

        // A fixed 5x5 blur smooths the staircase edges left by nearest-neighbour shearing before
        // Otsu.
        Size r = new Size(5, 5);
        Imgproc.GaussianBlur(dst, dst, r, 0, 0);

        Imgproc.threshold(dst, dst, 0, 255, Imgproc.THRESH_OTSU);

        dst.release();

        mat.release();
    }

    // 縁に繋がるしきい値未満の画素をしきい値で塗りつぶすための作業領域と補助メソッド群。
    // 1回の塗りつぶしの再帰は100回までに制限される。

    private static byte[] pixels;
    private static int width;
    private static int height;
    private static int threshold;
    /**
     * fillCount counts helper calls since the current seed and is reset before each seed. Once it
     * exceeds 100, every further call returns at once, which bounds both work and recursion depth.
     */
    private static int fillCount;

    /**
     * Each helper sets a neighbour to threshold before recursing, so that pixel no longer counts
     * as below threshold and is not visited again. The four helpers differ only in the order they
     * try neighbours. Each seed's helper first moves away from the edge it started at: right from
     * the left column, up from the bottom row, left from the right column, down from the top row.
     */
    private static void floodFillRightFirst(int x, int y) {
        if (100 < ++fillCount) {
            return;
        }

        if (x + 1 < width && (pixels[y * width + x + 1] & 0xff) < threshold) {
            pixels[y * width + x + 1] = (byte)threshold;
            floodFillRightFirst(x + 1, y);
        }
        if (0 <= y - 1 && (pixels[(y - 1) * width + x] & 0xff) < threshold) {
            pixels[(y - 1) * width + x] = (byte)threshold;
            floodFillRightFirst(x, y - 1);
        }
        if (y + 1 < height && (pixels[(y + 1) * width + x] & 0xff) < threshold) {
            pixels[(y + 1) * width + x] = (byte)threshold;
            floodFillRightFirst(x, y + 1);
        }
        if (0 <= x - 1 && (pixels[y * width + x - 1] & 0xff) < threshold) {
            pixels[y * width + x - 1] = (byte)threshold;
            floodFillRightFirst(x - 1, y);
        }
    }

    private static void floodFillUpFirst(int x, int y) {
        if (100 < ++fillCount) {
            return;
        }

        if (0 <= y - 1 && (pixels[(y - 1) * width + x] & 0xff) < threshold) {
            pixels[(y - 1) * width + x] = (byte)threshold;
            floodFillUpFirst(x, y - 1);
        }
        if (0 <= x - 1 && (pixels[y * width + x - 1] & 0xff) < threshold) {
            pixels[y * width + x - 1] = (byte)threshold;
            floodFillUpFirst(x - 1, y);
        }
        if (x + 1 < width && (pixels[y * width + x + 1] & 0xff) < threshold) {
            pixels[y * width + x + 1] = (byte)threshold;
            floodFillUpFirst(x + 1, y);
        }
        if (y + 1 < height && (pixels[(y + 1) * width + x] & 0xff) < threshold) {
            pixels[(y + 1) * width + x] = (byte)threshold;
            floodFillUpFirst(x, y + 1);
        }
    }

    private static void floodFillLeftFirst(int x, int y) {
        if (100 < ++fillCount) {
            return;
        }

        if (0 <= x - 1 && (pixels[y * width + x - 1] & 0xff) < threshold) {
            pixels[y * width + x - 1] = (byte)threshold;
            floodFillLeftFirst(x - 1, y);
        }
        if (0 <= y - 1 && (pixels[(y - 1) * width + x] & 0xff) < threshold) {
            pixels[(y - 1) * width + x] = (byte)threshold;
            floodFillLeftFirst(x, y - 1);
        }
        if (y + 1 < height && (pixels[(y + 1) * width + x] & 0xff) < threshold) {
            pixels[(y + 1) * width + x] = (byte)threshold;
            floodFillLeftFirst(x, y + 1);
        }
        if (x + 1 < width && (pixels[y * width + x + 1] & 0xff) < threshold) {
            pixels[y * width + x + 1] = (byte)threshold;
            floodFillLeftFirst(x + 1, y);
        }
    }

    private static void floodFillDownFirst(int x, int y) {
        if (100 < ++fillCount) {
            return;
        }

        if (y + 1 < height && (pixels[(y + 1) * width + x] & 0xff) < threshold) {
            pixels[(y + 1) * width + x] = (byte)threshold;
            floodFillDownFirst(x, y + 1);
        }
        if (0 <= x - 1 && (pixels[y * width + x - 1] & 0xff) < threshold) {
            pixels[y * width + x - 1] = (byte)threshold;
            floodFillDownFirst(x - 1, y);
        }
        if (x + 1 < width && (pixels[y * width + x + 1] & 0xff) < threshold) {
            pixels[y * width + x + 1] = (byte)threshold;
            floodFillDownFirst(x + 1, y);
        }
        if (0 <= y - 1 && (pixels[(y - 1) * width + x] & 0xff) < threshold) {
            pixels[(y - 1) * width + x] = (byte)threshold;
            floodFillDownFirst(x, y - 1);
        }
    }

    /**
     * Seeds start from the second and second-to-last rows and columns, and the fill can then
     * spread into the outermost ones. The region must be at least two pixels in each direction.
     */
    public static void removeBorderNoise(Mat gray, Rect region, int val) {
        threshold = val;

        Mat t = gray.submat(region);
        pixels = new byte[(int) (t.total() * t.channels())];
        t.get(0, 0, pixels);

        width = t.cols();
        height = t.rows();

        for (int x = 0; x < width; ++x) {
            // Each seed is raised to threshold before its fill starts, so the recursion treats it
            // as already visited.
            if ((pixels[width + x] & 0xff) < threshold) {
                pixels[width + x] = (byte)threshold;
                fillCount = 0;
                floodFillDownFirst(x, 1);
            }
            if ((pixels[(height - 2) * width + x] & 0xff) < threshold) {
                pixels[(height - 2) * width + x] = (byte)threshold;
                fillCount = 0;
                floodFillUpFirst(x, height - 2);
            }
        }
        for (int y = 0; y < height; ++y) {
            if ((pixels[y * width + 1] & 0xff) < threshold) {
                pixels[y * width + 1] = (byte)threshold;
                fillCount = 0;
                floodFillRightFirst(1, y);
            }
            if ((pixels[y * width + width - 2] & 0xff) < threshold) {
                pixels[y * width + width - 2] = (byte)threshold;
                fillCount = 0;
                floodFillLeftFirst(width - 2, y);
            }
        }

        // put writes the filled pixels back into gray through the view, and pixels is cleared so
        // the static field does not keep the buffer alive.
        t.put(0, 0, pixels);
        t.release();
        pixels = null;
    }
}
