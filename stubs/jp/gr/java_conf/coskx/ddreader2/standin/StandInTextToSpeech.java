/*
 * Stand-in for the phone's text-to-speech engine, on the test class path only. Robolectric's
 * ShadowTextToSpeech records what is spoken but is never speaking; this engine has the device's
 * language, says it is speaking for millisPerChar per character of the text it was handed, then
 * calls the progress listener's onDone.
 */
package jp.gr.java_conf.coskx.ddreader2.standin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@Implements(TextToSpeech.class)
public class StandInTextToSpeech extends ShadowTextToSpeech {
    public static long millisPerChar = 150;
    private boolean speaking;

    @Override
    @Implementation
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        int result = super.speak(text, queueMode, params, null);
        speaking = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            speaking = false;
            UtteranceProgressListener listener = getUtteranceProgressListener();
            if (listener != null) {
                listener.onDone(utteranceId);
            }
        }, millisPerChar * text.length());
        return result;
    }

    @Implementation
    protected boolean isSpeaking() {
        return speaking;
    }

    @Override
    @Implementation
    protected int stop() {
        speaking = false;
        return super.stop();
    }

    @Override
    @Implementation
    protected int isLanguageAvailable(Locale locale) {
        return TextToSpeech.LANG_COUNTRY_AVAILABLE;
    }
}
