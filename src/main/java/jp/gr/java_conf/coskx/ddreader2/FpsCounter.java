/*
 * Measures frame rate: each tick counts one frame, and every 25th tick compares the clock with the
 * previous 25th tick and stores the rate as text with two decimals, which getFps returns; it stays
 * null until 26 ticks have happened.
 */
package jp.gr.java_conf.coskx.ddreader2;

import java.text.DecimalFormat;

public class FpsCounter {
    private static final int MAXCOUNT = 25;         // 何フレーム毎に新しいfpsを計算するか
    private static final DecimalFormat formatter = new DecimalFormat("0.00");
    private int frameCount = -1;
    private long lastTickMillis = 0;
    private String fps = null;

    public FpsCounter() {
        frameCount = -1;
        lastTickMillis = 0;
    }

    public String getFps() {
        return fps;
    }

    public void tick() {
        frameCount++;
        if (MAXCOUNT <= frameCount) {
            frameCount = 0;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (frameCount == 0) {
            long previousTickMillis = lastTickMillis;
            if (previousTickMillis == 0) {
                lastTickMillis = currentTimeMillis;
            } else {
                lastTickMillis = currentTimeMillis;
                // Example: 25 frames over 1000 ms gives 25000.0 / 1000, formatted as "25.00".
                fps = formatter.format(((MAXCOUNT * 1000.0) / (currentTimeMillis - previousTickMillis)));
            }
        }
    }
}
