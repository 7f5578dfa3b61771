/*
 * Reads a numeric display through the camera. Each frame is zoomed, the area under a movable
 * rectangle is cleaned up and handed to ImageDigitReader, and a well-formed number is shown,
 * spoken and can be appended to a CSV file. Frames are handled on the camera thread and the screen
 * on the UI thread; the two share value and lastFrame under the activity's lock. previewSize stays
 * null until onConfirm has sized the rectangle and zoom for a connection, and both frame
 * processing and the rectangle buttons wait for it. Settings are read from preferences in onCreate
 * and written back under the same keys in onPause.
 */
package jp.gr.java_conf.coskx.ddreader2;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.gr.java_conf.coskx.ddreader2.trial.R;

/**
 * The start: joins the camera view, the recognition rectangle, zoom, the digit reader, read-out
 * and saving. Frames arrive on the camera's background thread; the screen is updated on the UI
 * thread.
 */
public class MainActivity extends PermissionActivity
        implements CameraBridgeViewBase.CvCameraViewListener2, ConfirmCallback {
    private static final String TAG = "MainActivity";
    /**
     * CSV in the app's external files directory; appendRecord adds one "dateTime,value,comment"
     * line per record.
     */
    public static final String DATA_FILE = "ddreader.csv";
    private static final int ENHANCE_LEVEL = 4;
    private static final int FRAME_LINE_WIDTH = 4;
    /**
     * Pixels added or removed by each wider or narrower click; the controls test sees the frame
     * grow by exactly 10.
     */
    private static final int WIDTH_STEP = 10;
    private static final int ZOOM_STEP = 10;

    private final RecognitionRectManager rectManager = new RecognitionRectManager();
    private final ZoomManager zoomManager = new ZoomManager();
    private final FpsCounter fpsCounter = new FpsCounter();
    /**
     * The pattern has no spaces or colons, so the same text serves as a CSV timestamp and as a PNG
     * file name. SimpleDateFormat is not thread-safe, but here it is only used from click handlers
     * and from recordTask, which runs on the main looper.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reused on every frame as the output of zoomRect, so no Rect is allocated per frame.
     */
    private final Rect aeafRect = new Rect();
    private SharedPreferences preferences;
    private JavaCamera2ViewExp cameraView;
    private TextView valueText;
    private TextView fpsText;
    private TextView elapsedText;
    private Button focusButton;
    private Button colorModeButton;
    private String[] colorModes;
    private ToggleButton readOutButton;
    private ToggleButton recordButton;
    private VoiceManager voiceManager;
    private int frameWidth;
    private int frameHeight;
    // Set on a connection's first frame; until then the rectangle has no preview to live in.
    private volatile Size previewSize;
    /**
     * Copy of the last annotated frame, guarded by this; onSave clones it.
     */
    private Mat lastFrame;
    /**
     * Last reading that passed isNumeric, or "" when the latest frame gave none; guarded by this.
     */
    private String value = "";
    /**
     * Milliseconds between records, and also the delay before the first one; 1000 when nothing was
     * saved.
     */
    private int interval;
    /**
     * Index into colorModes; 0 skips convertToGray. Volatile because the UI thread changes it and
     * the camera thread reads it.
     */
    private volatile int colorMode;
    private long recordStart;
    /**
     * Last touch position, in view pixels, that a drag has already been applied up to.
     */
    private float touchX;
    private float touchY;

    /**
     * Posts itself again after each run, so recording goes on until onRecord or onDestroy removes
     * it. It records whatever the current value is, "" included, with an empty comment. interval
     * is read afresh on each run, so a newly set interval applies from the next record.
     */
    private final Runnable recordTask = new Runnable() {
        @Override
        public void run() {
            appendRecord(dateFormat.format(new Date()), currentValue(), "");
            handler.postDelayed(this, interval);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads OpenCV's native code before the first Mat is created on the next line.
        OpenCVLoader.initLocal();
        lastFrame = new Mat();
        setContentView(R.layout.activity_main);
        preferences = getPreferences(MODE_PRIVATE);
        cameraView = findViewById(R.id.camera_view);
        cameraView.setCvCameraViewListener(this);
        cameraView.setListener(this);
        valueText = findViewById(R.id.value);
        fpsText = findViewById(R.id.fps);
        elapsedText = findViewById(R.id.elapsed);
        focusButton = findViewById(R.id.focus);
        readOutButton = findViewById(R.id.readOut);
        recordButton = findViewById(R.id.record);
        colorModeButton = findViewById(R.id.colorMode);
        colorModes = getResources().getStringArray(R.array.colorModes);

        // Reads back what onPause saved; -1 is passed on when nothing was saved yet.
        rectManager.setOffsetX(preferences.getInt("offsetX", -1));
        rectManager.setOffsetY(preferences.getInt("offsetY", -1));
        rectManager.setWidth(preferences.getInt("width", -1));
        rectManager.setDoubled(preferences.getBoolean("doubled", false));
        ((ToggleButton) findViewById(R.id.doubleHeight)).setChecked(rectManager.isDoubled());
        zoomManager.setZoomFactor(preferences.getInt("zoom", 0));
        interval = preferences.getInt("interval", 1000);
        colorMode = preferences.getInt("colorMode", 0);
        colorModeButton.setText(colorModes[colorMode]);
        // An interval dialog that the system restored (after a configuration change) has lost
        // what onInterval handed it. "dialog_fragmentXX" is the tag that showDialog uses.
        IntervalDialog restoredDialog = (IntervalDialog) getSupportFragmentManager().findFragmentByTag("dialog_fragmentXX");
        if (restoredDialog != null) {
            prepareIntervalDialog(restoredDialog);
        }

        voiceManager = new VoiceManager(this);
        voiceManager.setParent(new VoiceManager(this) {
            @Override
            public void onSpeechDone() {
            }

            @Override
            public void onSpeechError() {
                // Read-out is switched off so that a failing engine is not retried every frame.
                runOnUiThread(() -> setReadOut(false));
            }
        });
        voiceManager.initTts();
        setReadOut(preferences.getBoolean("readOut", false));

        cameraView.setOnTouchListener((View v, MotionEvent event) -> {
            // A drag moves the rectangle; view pixels become preview pixels through the scale.
            if (event.getAction() == MotionEvent.ACTION_MOVE && previewSize != null) {
                double scale = cameraView.getScale();
                // View pixels are turned into whole preview pixels, and the anchor moves only by
                // what was applied. The truncated rest carries into the next move. Example: with
                // scale 1.5, a 4-pixel move gives dx = (int) 2.67 = 2, and the anchor moves by 3,
                // leaving 1 pixel for the next event.
                int dx = (int) ((event.getX() - touchX) / scale);
                int dy = (int) ((event.getY() - touchY) / scale);
                rectManager.shiftX(dx);
                rectManager.shiftY(dy);
                touchX += dx * scale;
                touchY += dy * scale;
            } else {
                // Any other action, including DOWN, or a move before the first frame, only resets
                // the anchor so the next move is measured from here.
                touchX = event.getX();
                touchY = event.getY();
            }
            // Consuming every event keeps the view receiving the MOVE events that follow a DOWN.
            return true;
        });
    }

    @Override
    protected List<? extends CameraBridgeViewBase> getCameraViews() {
        return Collections.singletonList(cameraView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause disabled the view; it connects only once permission is granted and the surface exists.
        cameraView.enableView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.disableView();
        voiceManager.pause();
        // The keys must match those read in onCreate; apply() writes asynchronously.
        preferences.edit()
                .putInt("offsetX", rectManager.getOffsetX())
                .putInt("offsetY", rectManager.getOffsetY())
                .putInt("width", rectManager.getWidth())
                .putBoolean("doubled", rectManager.isDoubled())
                .putInt("zoom", zoomManager.getZoomFactor())
                .putBoolean("readOut", readOutButton.isChecked())
                .putInt("interval", interval)
                .putInt("colorMode", colorMode)
                .apply();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending record so the chain does not outlive the activity.
        handler.removeCallbacks(recordTask);
        voiceManager.shutdownTts();
        super.onDestroy();
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        // Kept for onConfirm, which sizes the rectangle and zoom from them.
        frameWidth = width;
        frameHeight = height;
    }

    @Override
    public void onCameraViewStopped() {
    }

    @Override
    public void onConfirm() {
        // previewSize is written last. Since it is volatile, a camera thread that sees it as
        // non-null also sees the managers already configured.
        Size size = new Size(frameWidth, frameHeight);
        rectManager.setSizes2(cameraView.getDevicescreensize(), size);
        zoomManager.setViewSize(frameWidth, frameHeight);
        // The new connection's camera must be told the AE/AF area again.
        zoomManager.clearLastRect();
        previewSize = size;
    }

    @Override
    public void onCancel() {
        // Called off the UI thread, so the button is re-enabled through runOnUiThread.
        runOnUiThread(() -> focusButton.setEnabled(true));
    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        fpsCounter.tick();
        Mat rgba = inputFrame.rgba();
        Mat gray = inputFrame.gray();
        // Both images get the same zoom so the rectangle covers the same pixels in each.
        zoomManager.applyZoom(rgba);
        zoomManager.applyZoom(gray);
        if (previewSize != null) {
            Rect rect = rectManager.getRect();
            // zoomRect fills aeafRect, and the camera's AE/AF area is set only when it returns
            // true.
            if (zoomManager.zoomRect(rect, aeafRect)) {
                cameraView.setAEAFArea(aeafRect);
            }
            if (colorMode != 0) {
                // In a non-zero mode the gray rectangle is rebuilt from the colour image by
                // convertToGray.
                ImageUtils.convertToGray(rgba, gray, rect, colorMode);
            }
            // Measured before enhancement: the mean drives enhanceRegion and the threshold drives
            // removeBorderNoise.
            ImageUtils.BrightnessStats stats = ImageUtils.measureBrightness(gray, rect);
            ImageUtils.enhanceRegion(gray, rect, ENHANCE_LEVEL, stats.mean);
            ImageUtils.deskew(gray, rect, new Scalar(255));
            ImageUtils.removeBorderNoise(gray, rect, (int) stats.threshold);
            // The submat shares gray's pixels, so it sees every step above and must be released.
            Mat region = gray.submat(rect);
            // normalizeDecimal gives "" for malformed text, so isNumeric decides whether anything
            // is shown.
            String read = ImageUtils.normalizeDecimal(ImageDigitReader.recognize(region));
            boolean valid = ImageUtils.isNumeric(read);
            // The cleaned-up region is what the user sees inside the frame.
            Mat shown = rgba.submat(rect);
            Imgproc.cvtColor(region, shown, Imgproc.COLOR_GRAY2RGBA);
            shown.release();
            region.release();
            // Frame colour index: 2 while recording, otherwise 1 for a valid reading and 0 for
            // none.
            ImageUtils.drawFrame(rgba, rect, recordButton.isChecked() ? 2 : (valid ? 1 : 0), 0, FRAME_LINE_WIDTH);
            // Both are updated under one lock so onSave always pairs a value with the frame it
            // came from.
            synchronized (this) {
                value = valid ? read : "";
                rgba.copyTo(lastFrame);
            }
            // Posted once per frame; showValue reads value again under the lock rather than taking
            // this frame's text.
            runOnUiThread(this::showValue);
        }
        return rgba;
    }

    private synchronized String currentValue() {
        return value;
    }

    /**
     * Runs on the UI thread. Every non-empty value is handed to speak on every frame; the voice
     * manager's enabled state comes from onReadOut.
     */
    private void showValue() {
        String shown = currentValue();
        valueText.setText(shown);
        String fps = fpsCounter.getFps();
        fpsText.setText(fps == null ? "" : fps + " fps");
        if (recordButton.isChecked()) {
            // Whole seconds since recording began; for example 75 s shows as "01:15".
            elapsedText.setText(ImageUtils.formatTime((int) ((SystemClock.elapsedRealtime() - recordStart) / 1000)));
        }
        if (!shown.equals("")) {
            voiceManager.speak(shown);
        }
    }

    /**
     * Sets the button and then runs the click handler, so the voice manager follows the same path
     * as a user's click.
     */
    private void setReadOut(boolean on) {
        readOutButton.setChecked(on);
        onReadOut(readOutButton);
    }

    public void onReadOut(View v) {
        if (readOutButton.isChecked()) {
            voiceManager.showReadoutNotice();
        } else {
            voiceManager.stopSpeech();
        }
        voiceManager.setEnabled(readOutButton.isChecked());
    }

    /**
     * Before the first frame the rectangle has no preview to fit, so wider and narrower do
     * nothing.
     */
    public void onWider(View v) {
        if (previewSize != null) {
            rectManager.resizeWidth(WIDTH_STEP);
        }
    }

    public void onNarrower(View v) {
        if (previewSize != null) {
            rectManager.resizeWidth(-WIDTH_STEP);
        }
    }

    public void onDouble(View v) {
        rectManager.setDoubled(((ToggleButton) v).isChecked());
    }

    public void onResetRect(View v) {
        rectManager.reset();
    }

    public void onColorMode(View v) {
        // Steps through the modes and wraps to 0 after the last one.
        colorMode = (colorMode + 1) % colorModes.length;
        colorModeButton.setText(colorModes[colorMode]);
    }

    public void onZoomIn(View v) {
        zoomManager.zoomIn(ZOOM_STEP);
    }

    public void onZoomOut(View v) {
        zoomManager.zoomOut(ZOOM_STEP);
    }

    public void onZoomReset(View v) {
        zoomManager.resetZoom();
    }

    public void onFocus(View v) {
        // Ignored before the first frame; otherwise the button stays disabled until onCancel.
        if (previewSize != null) {
            // onCancel enables the button again once the camera has focused.
            focusButton.setEnabled(false);
            cameraView.focus2();
        }
    }

    public void onFastFind(View v) {
        cameraView.setFps(((ToggleButton) v).isChecked());
    }

    public void onInterval(View v) {
        IntervalDialog dialog = IntervalDialog.newInstance(this);
        prepareIntervalDialog(dialog);
        dialog.showDialog(getSupportFragmentManager());
    }

    private void prepareIntervalDialog(IntervalDialog dialog) {
        dialog.setInterval(interval);
        // interval changes only on the positive button; the negative listener does nothing.
        dialog.setPositiveListener((d, which) -> interval = dialog.getInterval());
        dialog.setNegativeListener((d, which) -> { });
    }

    public void onRecord(View v) {
        // Removing first means repeated clicks never leave two recording chains running.
        handler.removeCallbacks(recordTask);
        if (recordButton.isChecked()) {
            recordStart = SystemClock.elapsedRealtime();
            // The first record comes one interval after the start, not at once.
            handler.postDelayed(recordTask, interval);
        }
    }

    public void onSave(View v) {
        // Nothing is saved before the first frame, when lastFrame is still empty.
        if (previewSize == null) {
            return;
        }
        String dateTime = dateFormat.format(new Date());
        String data;
        Mat picture;
        // The clone keeps the picture fixed while later frames overwrite lastFrame.
        synchronized (this) {
            data = value;
            picture = lastFrame.clone();
        }
        SaveSingleDataDialog dialog = SaveSingleDataDialog.newInstance(this);
        dialog.setFileName(DATA_FILE);
        dialog.setDateTime(dateTime);
        dialog.setOneShotData(data);
        dialog.setPreviewImage(picture);
        // The OK and cancel listeners each release the clone; the OK listener uses the same
        // dateTime for the CSV line and the PNG name.
        SaveSingleDataDialog.setOkListener((d, which) -> {
            appendRecord(dateTime, data, dialog.getComment());
            if (dialog.isRequestImage()) {
                savePicture(picture, dateTime + ".png");
            }
            picture.release();
        });
        SaveSingleDataDialog.setCancelListener((d, which) -> picture.release());
        dialog.showDialog(getSupportFragmentManager());
    }

    private void appendRecord(String dateTime, String data, String comment) {
        // Opened in append mode for each record, so earlier lines are kept.
        try (FileWriter writer = new FileWriter(new File(getExternalFilesDir(null), DATA_FILE), true)) {
            writer.write(dateTime + "," + data + "," + comment + "\n");
        } catch (IOException e) {
            Log.e(TAG, "appendRecord", e);
        }
    }

    private void savePicture(Mat picture, String name) {
        // An ARGB_8888 bitmap of the frame's size, which matToBitmap fills from the RGBA Mat.
        Bitmap bitmap = Bitmap.createBitmap(picture.cols(), picture.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(picture, bitmap);
        try (FileOutputStream out = new FileOutputStream(new File(getExternalFilesDir(null), name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "savePicture", e);
        }
        // Recycled even when writing fails, since the bitmap is not needed after compress.
        bitmap.recycle();
    }
}
