package jp.gr.java_conf.coskx.ddreader2;

import org.opencv.core.Mat;

/**
 * Reads 7-segment LCD characters from an 8-bit image indexed as x + y * width, one byte per pixel.
 * All state is static and is rebuilt by each recognize call.
 */
public class ImageDigitReader {
    // Parameters for 7-segment LCD digital displays

    private static int threshold;   // Dark pixel threshold

    private static byte[] pixels;
    private static int imageWidth, imageHeight;
    private static int []  topEdges, bottomEdges;  // Top/bottom edges for each column
    /**
     * Per-column tags: 0 blank, 1 decimal point, 2 digit column, 3 dark but not yet classified, 4
     * ink only in the lowest 30% (temporary).
     */
    private static byte[] columnState;
    private static int minTop, maxBottom, margin;  // Image boundary
    private static int cutoff, minRun;             // Segment splitting parameters


//---------- Character recognition ----------


    private static boolean isSeparated( int left, int right ) {
        // Check if it's a lone middle bar ('-')
        int barBottom = minTop;
        int barTop    = maxBottom;

        // A '-' must keep every interior column's ink inside the 30%–70% band of the overall ink
        // height. Example: minTop 10, maxBottom 110 gives a band from 40 to 80.
        int upperMargin = minTop    + (maxBottom - minTop) * 30 / 100;
        int lowerMargin = minTop    + (maxBottom - minTop) * 70 / 100;

        boolean keepAway = true;
        for( int i = left+1; i <= right-1; i++ ) {
            if( topEdges[i]    < upperMargin  ) keepAway = false;
            if( bottomEdges[i] > lowerMargin  ) keepAway = false;
            // barTop collects the smallest top edge and barBottom the largest bottom edge, so
            // barBottom - barTop is the bar's thickness.
            if( topEdges[i]    < barTop       ) barTop    = topEdges[i];
            if( bottomEdges[i] > barBottom    ) barBottom = bottomEdges[i];
        }

        // The bar must be at least 1.5 times wider than it is thick, and at least 10% of the ink
        // height wide.
        boolean isLandscape = (right - left >= (barBottom - barTop) * 1.5);
        boolean isRectangle = (right - left >= (maxBottom - minTop ) * 0.1);
        return (keepAway && isLandscape && isRectangle);
    }


    private static boolean isNarrow( int left, int right, int top, int bottom ) {
        // Treated as no character if the blob ends above two-thirds of the ink height, or is
        // shorter or narrower than 30% of it. Example: minTop 10, maxBottom 100 rejects bottom <
        // 70.
        if( bottom < (maxBottom*2+minTop)/3      )return true;
        if( bottom - top   < (maxBottom - minTop) * 0.3 ) return true;
        if( right - left   < (maxBottom - minTop) * 0.3 ) return true;
        return false;
    }


    /**
     * The code is the OR of the segment bits set in readSegment. 1 and 2 come from the '-' and ':'
     * branches. Any combination not listed prints "?", and 0, 0x10 and 0x20 print nothing.
     */
    private static String codeToText(int code) {
        // Output format
        switch( code ) {
            case 0x00: return "";    // Space

            // Mark
            case 0x01: return "-";
            case 0x02: return ":";

            // Numeric
            case 0x20:
            case 0x10: return "";
            case 0x79: return "3";
            case 0x31: return "-1";
            case 0x6d: return "2";
            case 0x73: return "9";
            case 0x72: return "7";
            case 0x7b: return "9";
            case 0x5f: return "6";
            case 0x5b: return "5";
            case 0x7e: return "0";
            case 0x7f: return "8";
            case 0x30: return "1";
            case 0x1f: return "6";
            case 0x70: return "7";
            case 0x33: return "4";
            default  : return "?";
        }
    }


    private static void markColumns() {
        // First, scan the dark part in each column.
        for( int x = 0; x < imageWidth; x++ ) {
            // A. List the top edges
            topEdges[x]    = 0;
            bottomEdges[x] = 0;

            // Start from y of the top margin. Stop at first dark pixel.
            int y = margin;
            boolean hasDarkDot = false;
            while ( y < imageHeight - margin  ) {
                int col = pixels[ x + y * imageWidth ];
                // The mask keeps pixel values above 127 from being compared as negative bytes.
                if( (col & 0xff) < threshold ) {
                    topEdges[x] = y;
                    hasDarkDot = true;
                    break;
                }
                y++;
            }

            // If there was dark pixel ahead
            if( hasDarkDot ) {  // Not blank. Yet not determined what.
                // State 3 is a placeholder; every non-blank column becomes 2 or 4 below.
                columnState[x] = 3;

                // B. List the bottom edges
                y = imageHeight - margin - 1;
                while ( y >= margin  ) {
                    int col = pixels[ x + y * imageWidth ];
                    if( (col & 0xff) < threshold ) {
                        bottomEdges[x] = y;
                        break;
                    }
                    y--;
                }
            } else {
                columnState[x] = 0;  // There is no dark pixel. Not a part of digit.
            }
        }  // for x


        // Find minTop, maxBottom appeared in the display
        minTop    = imageHeight;
        maxBottom = 0;
        // Only non-blank columns count. If the whole image is blank, minTop stays imageHeight and
        // maxBottom stays 0.
        for( int x = 0; x < imageWidth; x++ ) {
            if( columnState[x] != 0 ) {    // if not ' ' yet
                if( topEdges[x] < minTop    ) minTop    = topEdges[x];
                if( maxBottom   < bottomEdges[x] ) maxBottom = bottomEdges[x];
            }
        }

        // Example: minTop 20, maxBottom 120 gives cutoff 90 and minRun 101 * 7 / 100 = 7.
        cutoff = minTop + (maxBottom - minTop) * 70 / 100;   // Determine lower seg or not
        minRun = (maxBottom - minTop + 1) * 7 / 100;         // Minimum width to recognize a horizontal seg


        // Mark lower segments
        for( int x = 0; x < imageWidth; x++ ) {
            // A column whose ink starts below the cutoff holds only a low stroke and is tagged 4;
            // all others become digit columns.
            if(        columnState[x] == 0 ) {
            } else if( cutoff < topEdges[x] ) {
                columnState[x] = 4;
            } else {
                columnState[x] = 2;
            }
        }


        // Then tag the contiguous segment of adjacent lower parts as a horizontal segment
        boolean isDarkDot = false;
        int tagCount  = 0,
                maxTagCount = 0,
                maxLeft     = -1;    // -1 : Nothing

        // Finds the longest run of 4-tagged columns.
        for( int x = 0; x < imageWidth; x++ ) {
            if( isDarkDot == false ) {         // This is not a dark part of the horizontal seg yet.
                if( columnState[x] == 4 ) {   // The column is a part of the seg
                    isDarkDot = true;          // Mark as the dark part begins.
                    tagCount = 0;              // Initialize the width.
                }
            } else {                           // This is the horizontal seg
                tagCount++;
                if( columnState[x] != 4 ) {   // x is not a part of the seg
                    // The seg ended. If the segment exceeds the current max, update max.
                    if( maxTagCount < tagCount ) {
                        // tagCount is 0 on a run's first column and reaches the run length on the
                        // first column after it, so x - tagCount is the run's first column.
                        maxLeft=x - tagCount;
                        maxTagCount = tagCount;
                        tagCount = -1;
                    }
                    isDarkDot = false;
                }
            }
        }
        // If the last segment is the longest, also care the segment.
        if( isDarkDot && maxTagCount < tagCount+1 ) {
            // A run reaching the right edge never sees its end column, so its length is tagCount +
            // 1. Example: width 100, run 95..99 gives tagCount 4, length 5, maxLeft 95.
            maxLeft = imageWidth - (tagCount+1);
            maxTagCount = tagCount+1;
        }

        // If it's long enough, mark the part as '.'
        if( minRun <= maxTagCount && (maxLeft >= 0 && maxLeft < imageWidth) )
            columnState[maxLeft] = 1;

        // Restore the other parts tagged as 4
        for( int x = 0; x < imageWidth; x++ ) {
            // Only the first column of the longest low run becomes a dot, and only if it is at
            // least minRun wide. All other 4-tagged columns are cleared.
            if(   columnState[x] == 4 ) {
                columnState[x] = 0;
            }
        }
    } // markColumns


    /**
     * l and r are inclusive.
     */
    private static String readSegment( int l, int r ) {
        int top    = imageHeight;
        int bottom = 0;
        int width  = r - l + 1;
        int border = width * 2 / 10;

        // Height is taken from the inner columns only, skipping two at each edge.
        for( int i = l + 2; i <= r - 2; i++ ) {
            if( topEdges[i]    < top    ) top    = topEdges[i];
            if( bottom         < bottomEdges[i] ) bottom = bottomEdges[i];
        }
        // Example: top 20, bottom 119 gives height 100, height1 20, mid 70, horizontalSegThick 6,
        // verticalSegThick 3.
        int height  = bottom - top    + 1,
                height1 = height * 2 / 10,
                mid = top    + height / 2;


        int horizontalSegThick = height * 6 / 100;
        int verticalSegThick   = height * 3 / 100;

        int code = 0;

        // A blob narrower than 32% of its height is a '1' or ':'.
        if( width < height * 0.32 ) {
            // Narrow: '1' or ':'
            int midMid = (top    + mid) / 2;            // Horizontal center
            // A bit is set as soon as any column has a dark pixel in one of three rows around the
            // quarter point.
            for( int x = l; x <= r; x++ ) {
                if( (pixels[x + (midMid-horizontalSegThick) * imageWidth] & 0xff) >= threshold
                        && (pixels[x + (midMid)                    * imageWidth] & 0xff) >= threshold
                        && (pixels[x + (midMid+horizontalSegThick) * imageWidth] & 0xff) >= threshold  ) {
                } else {
                    code |= 32;  // Upper right seg
                    break;
                }
            }
            for( int x = l; x <= r; x++ ) {
                midMid = (mid    + bottom) / 2;            // Horizontal center
                if( (pixels[x + (midMid-horizontalSegThick) * imageWidth] & 0xff) >= threshold
                        && (pixels[x + (midMid)                    * imageWidth] & 0xff) >= threshold
                        && (pixels[x + (midMid+horizontalSegThick) * imageWidth] & 0xff) >= threshold  ) {
                } else {
                    code |= 16;  // Lower right seg
                    break;
                }
            }

            // A tall vertical stroke makes it '1', otherwise ':'
            int vCenter = (l + r) / 2;            // Vertical center
            int cnt = 0;
            for( int y = top; y < bottom; y++  ) {
                if( (pixels[vCenter + y * imageWidth] & 0xff) < threshold ) cnt++;
            }
            // If more than 60% of the centre column is dark, code becomes 0x30. Otherwise it is
            // replaced by 2, discarding the bits found above.
            if( height * 0.6  < cnt  )	code |= 16 + 32;
            else                                	code = 2;

        } else if( isSeparated( l, r ) ) {
            // '-' (a lone middle bar)
            code |= 1;

        } else if( isNarrow( l, r, top, bottom ) ) {
            // Too small to be a digit
            code = 0;
        } else {

            // Segment judgments
            //
            // Seg ID
            //
            //       ---6---
            //        ‖    ‖
            //        5    7
            //        ‖    ‖
            //       ---9---
            //        3    1
            //        ‖    ‖
            //       ---2---


            // 0x40
            int vLineX = (r    + l) / 2;        // Horizontal center
            // Horizontal segments are probed down the centre column ±verticalSegThick: seg 6 in
            // the top 20%, seg 9 within height1/2 of mid, seg 2 in the bottom 20%. Any dark pixel
            // sets the bit.
            for( int y = top; y <= top + height1; y++ ) {
                if( (pixels[vLineX+y*imageWidth            ] & 0xff) >= threshold
                        && (pixels[vLineX-verticalSegThick+y*imageWidth] & 0xff) >= threshold
                        && (pixels[vLineX+verticalSegThick+y*imageWidth] & 0xff) >= threshold ) {
                } else {
                    code |= 64;    // Seg 6
                    break;
                }
            }

            // 0x01
            for( int y = mid-((height1+1)/2); y <= mid+((height1+1)/2); y++ ) {
                if( (pixels[vLineX+y*imageWidth            ] & 0xff) >= threshold
                        && (pixels[vLineX-verticalSegThick+y*imageWidth] & 0xff) >= threshold
                        && (pixels[vLineX+verticalSegThick+y*imageWidth] & 0xff) >= threshold ) {
                } else {
                    code |= 1;    // Seg 9
                    break;
                }
            }

            // 0x08
            for( int y = bottom - height1; y <= bottom; y++ ) {
                if( (pixels[vLineX+y*imageWidth            ] & 0xff) >= threshold
                        && (pixels[vLineX-verticalSegThick+y*imageWidth] & 0xff) >= threshold
                        && (pixels[vLineX+verticalSegThick+y*imageWidth] & 0xff) >= threshold ) {
                } else {
                    code |= 8;    // Seg 2
                    break;
                }
            }

            // 0x02
            mid = (top    + mid) / 2;
            // mid is reused as the upper-quarter row. Vertical segments are probed across the left
            // or right border strip, 20% of the width.
            for( int x = l; x <= l + border; x++ ) {
                if( (pixels[x+mid*imageWidth                ] & 0xff) >= threshold
                        && (pixels[x+(mid-horizontalSegThick)*imageWidth] & 0xff) >= threshold
                        && (pixels[x+(mid+horizontalSegThick)*imageWidth] & 0xff) >= threshold ) {
                } else {
                    code |= 2;    // Seg 5
                    break;
                }
            }

            // 0x20
            for( int x = r - border; x <= r; x++ ) {
                if( (pixels[x+mid*imageWidth                ] & 0xff) >= threshold
                        && (pixels[x+(mid-horizontalSegThick)*imageWidth] & 0xff) >= threshold
                        && (pixels[x+(mid+horizontalSegThick)*imageWidth] & 0xff) >= threshold ) {
                } else {
                    code |= 32;    // Seg 7
                    break;
                }
            }

            // Lower-quarter row. Example: top 20, height 100, bottom 119 gives (20 + 50 + 119) / 2
            // = 94.
            mid = (top + height / 2 + bottom) / 2;
            for( int x = l; x <= l + border; x++ ) {
                if( (pixels[x+mid*imageWidth                ] & 0xff) >= threshold
                        && (pixels[x+(mid-horizontalSegThick)*imageWidth] & 0xff) >= threshold
                        && (pixels[x+(mid+horizontalSegThick)*imageWidth] & 0xff) >= threshold ) {
                } else {
                    code |= 4;    // Seg 3
                    break;
                }
            }

            // 0x10
            for( int x = r - border; x <= r; x++ ) {
                if( (pixels[x+mid*imageWidth            ] & 0xff) >= threshold
                        && (pixels[x+(mid-horizontalSegThick)*imageWidth] & 0xff) >= threshold
                        && (pixels[x+(mid+horizontalSegThick)*imageWidth] & 0xff) >= threshold ) {
                } else {
                    code |= 16;    // Seg 1
                    break;
                }
            }

        }
        // Output the character
        return codeToText(code);
    }


    /**
     * Walks the columns left to right. A dot tag appends "." at once, and each run of 2-tagged
     * columns is read as one character.
     */
    private static String readText() {
        String str = "";
        int prev=0,right = 0;
        boolean isProcessing = false;

        for( int x = 0; x < imageWidth; x++ ) {
            if ( !isProcessing ) {    // Non processing yet.
                if ( columnState[x] == 1 ) {
                    // Dot
                    str += ".";
                    isProcessing = false;
                } else if ( columnState[x] == 2 ) {
                    // Left edge of a digit.
                    prev  = x;
                    isProcessing = true;
                }

            } else {

                if (columnState[x] != 2) {
                    // Pass the digit to the reading routine.
                    right = x-1;

                    // Use x as the left edge for the next comparison
                    str += readSegment(prev,right);

                    // Stepping back makes the loop revisit the column that ended the run, so a dot
                    // or a new digit starting there is not skipped.
                    x = x-1;     //　currentはLeft扱いで昇る。
                    isProcessing = false;
                }
            }
        }

        // The append process if it's at the right edge.
        if ( isProcessing ) {
            // A digit run that touches the right edge never sees an ending column.
            str += readSegment(prev, imageWidth-1);
        }
        return str;
    }


//-----------------------------------------------------------

    // OpenCV画像からLCD数値を読み取るメイン処理
    public static String recognize(Mat mat) {
        // The buffer is filled from the Mat starting at (0, 0), and the scans index it as width ×
        // height bytes.
        pixels =  new byte[(int)(mat.total() * mat.channels())];
        mat.get(0, 0, pixels);
        imageHeight = mat.rows();
        imageWidth  = mat.cols();
        topEdges    = new int[imageWidth];
        bottomEdges = new int[imageWidth];
        columnState = new byte[imageWidth];

        threshold = 50;   // Dark pixel threshold

        // Example: height 200 skips 6 rows at the top and bottom.
        margin = imageHeight * 3 / 100;    // Skip the margin.
        markColumns();

        return readText();
    }

}
