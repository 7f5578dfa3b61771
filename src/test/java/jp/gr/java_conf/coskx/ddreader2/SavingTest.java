/*
 * Exercises the one-shot save dialog and interval recording of MainActivity and checks the lines
 * appended to MainActivity.DATA_FILE in the app's external files directory. open and click press a
 * button and idle the main looper so that the dialog appears or its action finishes. records reads
 * the file back. Each line splits on commas into a name, the value and the comment, and the name
 * also names the saved PNG.
 */
package jp.gr.java_conf.coskx.ddreader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import jp.gr.java_conf.coskx.ddreader2.standin.StandInCamera;
import jp.gr.java_conf.coskx.ddreader2.standin.Start;
import jp.gr.java_conf.coskx.ddreader2.trial.R;

@RunWith(RobolectricTestRunner.class)
public class SavingTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File dataFile;

    @Before
    public void startApp() {
        controller = MainActivityTest.launch(false, 2);
        activity = controller.get();
        dataFile = new File(activity.getExternalFilesDir(null), MainActivity.DATA_FILE);
    }

    private Dialog open(int button) {
        activity.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
    }

    private List<String> records() throws IOException {
        // An absent file counts as no records, so checks made before the first write see a size of
        // 0.
        return dataFile.exists() ? Files.readAllLines(dataFile.toPath()) : List.of();
    }

    @Test
    public void okAppendsTheRecordAndPictureWhileCancelWritesNothing() throws IOException {
        Dialog dialog = open(R.id.save);
        assertEquals(activity.getString(R.string.oneshotdata) + " -12.34",
                ((TextView) dialog.findViewById(R.id.txtoneshotdata)).getText().toString());
        EditText comment = dialog.findViewById(R.id.txtcommenttowrite);
        comment.setText("boiler");
        InputMethodManager keyboard = comment.getContext().getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(comment, 0);
        // Enter on the comment field must be consumed and must hide the soft keyboard shown just
        // before.
        assertTrue(comment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        dialog.findViewById(R.id.ID_requestImage).performClick();
        click(dialog, R.id.dialogoneshot_btnwrite);
        assertFalse(dialog.isShowing());
        List<String> records = records();
        assertEquals(1, records.size());
        // A limit of -1 keeps trailing empty fields, so an empty comment still yields fields[2].
        String[] fields = records.get(0).split(",", -1);
        assertEquals("-12.34", fields[1]);
        assertEquals("boiler", fields[2]);
        assertTrue(new File(dataFile.getParentFile(), fields[0] + ".png").length() > 0);

        dialog = open(R.id.save);
        click(dialog, R.id.dialogoneshot_btncancel);
        assertFalse(dialog.isShowing());
        assertEquals(1, records().size());
    }

    @Test
    public void nothingReadShowsTheInvalidDataText() {
        // Thirty presses of narrower before a frame are expected to leave no value read. The
        // dialog then shows the invaliddata text instead of a number.
        for (int i = 0; i < 30; i++) {
            activity.findViewById(R.id.narrower).performClick();
        }
        StandInCamera.frame();
        Dialog dialog = open(R.id.save);
        assertEquals(activity.getString(R.string.oneshotdata) + " " + activity.getString(R.string.invaliddata),
                ((TextView) dialog.findViewById(R.id.txtoneshotdata)).getText().toString());
    }

    /**
     * Returns the dialog so callers can check isShowing: a rejected entry keeps it open and an
     * accepted one closes it.
     */
    private Dialog enterInterval(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.editTextInterval)).setText(text);
        click(dialog, R.id.Intervaldialogpositive_button);
        return dialog;
    }

    private static String intervalText(Dialog dialog) {
        return ((EditText) dialog.findViewById(R.id.editTextInterval)).getText().toString();
    }

    @Test
    public void recordsAtTheIntervalSetInTenthsOfASecond() throws IOException {
        Dialog dialog = open(R.id.interval);
        // The dialog starts at 1.0 seconds. Empty text, zero and a lone point are rejected. 1.25
        // is rejected as well but rewritten to 1.2.
        assertEquals("1.0", intervalText(dialog));
        assertTrue(enterInterval(dialog, "").isShowing());
        assertTrue(enterInterval(dialog, "0").isShowing());
        assertTrue(enterInterval(dialog, ".").isShowing());
        assertEquals("1.2", intervalText(enterInterval(dialog, "1.25")));
        assertFalse(enterInterval(dialog, "1.2").isShowing());

        activity.findViewById(R.id.record).performClick();
        // 3700 ms at a 1200 ms interval holds 3 whole intervals, which matches the three records
        // expected below and the 00:03 elapsed time.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(3700));
        // The view's cached bitmap is fetched by reflection before the frame, so the pixel read
        // afterwards shows what that frame drew.
        Bitmap screen = ReflectionHelpers.getField(activity.findViewById(R.id.camera_view), "mCacheBitmap");
        StandInCamera.frame();
        assertEquals("00:03", Start.shown(activity, R.id.elapsed));
        // The frame takes drawFrame's recording colour.
        assertEquals(0xf09d02, screen.getPixel(248, 480) & 0xffffff);
        List<String> records = records();
        assertEquals(3, records.size());
        // Recording writes no comment, so each line ends with the value followed by an empty last
        // field.
        assertTrue(records.get(2).endsWith(",-12.34,"));
        activity.findViewById(R.id.record).performClick();
        // The second press stops recording, and five more seconds add no line.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(5));
        assertEquals(3, records().size());

        // The dialog that the system restores after a configuration change still sets the interval.
        open(R.id.interval);
        // recreate rebuilds the activity, so the latest dialog must be fetched again. It still
        // holds the 1.2 entered before.
        controller.recreate();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("1.2", intervalText(dialog));
        assertFalse(enterInterval(dialog, "2.5").isShowing());
        // After a restart the reopened dialog shows 2.5, so the interval outlives the activity.
        activity = MainActivityTest.restart(controller);
        assertEquals("2.5", intervalText(open(R.id.interval)));
    }
}
