/*
 * Drives the read-out toggle of MainActivity under Robolectric. Each test launches the app, turns
 * read-out on with a click, feeds frames with StandInCamera.frame() and checks what the
 * ShadowTextToSpeech engine spoke and whether the toggle stays checked.
 * StandInTextToSpeech.millisPerChar is static, so a test that changes it relies on restoreEngine
 * to set it back to 150 for the next test.
 */
package jp.gr.java_conf.coskx.ddreader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import jp.gr.java_conf.coskx.ddreader2.standin.StandInCamera;
import jp.gr.java_conf.coskx.ddreader2.standin.StandInTextToSpeech;
import jp.gr.java_conf.coskx.ddreader2.standin.Start;
import jp.gr.java_conf.coskx.ddreader2.trial.R;

@RunWith(RobolectricTestRunner.class)
public class ReadOutTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowTextToSpeech engine;
    private ToggleButton readOut;

    @Before
    public void startApp() {
        controller = MainActivityTest.launch(false, 1);
        activity = controller.get();
        // This is the shadow of the most recently created TextToSpeech. A restart makes a new one,
        // so it must be fetched again, as readOutStaysOnAfterARestart does.
        engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        readOut = activity.findViewById(R.id.readOut);
    }

    @After
    public void restoreEngine() {
        StandInTextToSpeech.millisPerChar = 150;
    }

    @Test
    public void speaksEachNewValueButNotTheSameOneWithinASecond() {
        readOut.performClick();
        assertEquals(activity.getString(R.string.Read_Out_Message), ShadowToast.getTextOfLatestToast());
        StandInCamera.frame();
        assertEquals("-12.34", engine.getLastSpokenText());
        // At 150 ms per character, "-12.34" keeps the engine speaking for 6 × 150 = 900 ms. This
        // frame and the one after a further second read the same value and add no utterance.
        StandInCamera.frame();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
        StandInCamera.frame();
        assertEquals(1, engine.getSpokenTextList().size());
        assertTrue(readOut.isChecked());

        // Turning read-out off means that two seconds and a new frame later the list still holds
        // one entry.
        readOut.performClick();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2));
        StandInCamera.frame();
        assertEquals(1, engine.getSpokenTextList().size());
    }

    @Test
    public void readOutStaysOnAfterARestart() {
        readOut.performClick();
        activity = MainActivityTest.restart(controller);
        StandInCamera.frame();
        StandInCamera.frame();
        assertTrue(((ToggleButton) activity.findViewById(R.id.readOut)).isChecked());
        engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("-12.34", engine.getLastSpokenText());
    }

    @Test
    public void missingVoiceDataShowsTheDialogAndSwitchesReadOutOff() {
        // With 0 ms per character the utterance finishes at once. The test expects the
        // missing-language-data dialog and the toggle switched off.
        StandInTextToSpeech.millisPerChar = 0;
        readOut.performClick();
        StandInCamera.frame();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.TTSlangDataMissing),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(readOut.isChecked());
    }

    @Test
    public void anEngineErrorSwitchesReadOutOff() {
        readOut.performClick();
        StandInCamera.frame();
        // Calls the app's own listener as the engine would on failure. Idling the main looper lets
        // any work it posted run before the check.
        engine.getUtteranceProgressListener().onError("utterance");
        ShadowLooper.idleMainLooper();
        assertFalse(readOut.isChecked());
    }

    @Test
    public void anEngineThatFailsToStartSaysSo() {
        engine.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(activity.getString(R.string.TTSIniFailed), ShadowToast.getTextOfLatestToast());
    }
}
