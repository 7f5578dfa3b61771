/*
 * Wraps the platform TextToSpeech engine to read recognized text aloud and to report speech
 * outcomes to a parent VoiceManager. initTts must run first: it creates the engine, and once the
 * engine reports success it selects the device's default locale if supported, otherwise it shows a
 * failure toast. speak is the main path. It filters calls by the enabled flag, the engine's busy
 * state and a one-second repeat window, then starts the utterance. It also attaches a progress
 * listener that forwards completion and errors to parent and schedules a check for missing voice
 * data. shutdownTts drops pending main-thread work and releases the engine.
 */
package jp.gr.java_conf.coskx.ddreader2;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

import jp.gr.java_conf.coskx.ddreader2.trial.R;

public class VoiceManager
{
    private Toast toast = null;
    private Context context;
    private TextToSpeech    tts;
    /**
     * Used for the repeat window in speak; initTts sets it to 0, and it is refreshed by each call
     * that finds the engine busy.
     */
    private long lastSpeakTime;
    /**
     * Last text handed to the engine; together with lastSpeakTime it suppresses the same text
     * requested again within 1000 ms.
     */
    private String lastText;
    /**
     * Starts false, so speak does nothing until setEnabled(true) is called.
     */
    private boolean enabled = false;
    /**
     * Receives onSpeechDone and onSpeechError from the progress listener and from the checks in
     * speak, so it must be set with setParent before speaking.
     */
    private VoiceManager parent;
    // Runs the error report and the voice data check, so that shutdownTts can drop pending ones.
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public VoiceManager(Context context)
    {
        this.context = context;
    }

    /**
     * Called by speak after each utterance starts, registering a new progress listener in place of
     * the previous one. Completion and both error callbacks are forwarded to parent, and a failed
     * registration is reported to parent as an error too.
     */
    private void setTtsListener2() {
        String name="VoiceManager";
        Log.i(name, "setTtsListener()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int status = tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {
                    Log.i(name, "ProgressListener onDone() : utteranceId = "+utteranceId);
                    parent.onSpeechDone();
                }
                @Override
                public void onError(String utteranceId) {
                    Log.i(name, "ProgressListener onError() : utteranceId = "+utteranceId);
                    parent.onSpeechError();
                }
                @Override
                public void onError(String utteranceId, int errorCode) {
                    Log.i(name, "ProgressListener onError() : utteranceId,errorCode = "+utteranceId+", "+errorCode);
                    parent.onSpeechError();
                }
                @Override
                public void onStart(String utteranceId) {
                    Log.i(name, "ProgressListener onStart() : utteranceId = "+utteranceId);
                }
            });

            if (status != TextToSpeech.SUCCESS) {
                Log.e(name, "failed to add utterance progress listener");
                parent.onSpeechError();
            }
        }else{
            Log.e(name, "Build VERSION is less than API 15");
        }
    }

    public boolean isSpeaking() {
        return tts.isSpeaking();
    }

    /**
     * Cancels the previous notice so that repeated calls replace it instead of queuing toasts.
     */
    public void showReadoutNotice() {
        Log.i("VoiceManager", "noticeReadout()");
        if (toast != null) {
            toast.cancel();
        }
        // 通知表示
        toast =  Toast.makeText(context, R.string.Read_Out_Message, Toast.LENGTH_LONG);
        toast.show();
    }

    public void initTts() {
        //音声読み上げ準備
        Log.i("VoiceManager", "onCreate()");
        lastSpeakTime=0;
        lastText = "";

        // The engine is created here but is usable only once onInit reports SUCCESS; the language
        // is chosen only there.
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.i("VoiceManager", "onInit()");
                if (status == TextToSpeech.SUCCESS) {
                    Log.i("VoiceManager",  "onInit() found TextToSpeech succssfully");
                    Locale locale = Locale.getDefault();
                    // LANG_AVAILABLE and the higher country and variant results count as
                    // supported, while the negative missing-data and not-supported results fall
                    // through to the toast.
                    if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
                        Log.i("VoiceManager",  "onInit() found Locale.getDefault succssfully");
                        tts.setLanguage(locale);
                    } else {
                        Log.i("VoiceManager",  "onInit() found no Locale.getDefault");
                        Toast.makeText(context, R.string.TTSIniFailed, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Log.i("VoiceManager", "onInit() found no TextToSpeech");
                    Toast.makeText(context, R.string.TTSIniFailed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void shutdownTts() {
        //音声読み上げ終了
        Log.i("VoiceManager", "onDestroy()");
        mainThreadHandler.removeCallbacksAndMessages(null);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    public void pause() {
        Log.i("VoiceManager", "onPause()");
    }

    public void onSpeechDone() {
        throw new NullPointerException();
    }

    public void onSpeechError() {
        throw new NullPointerException();
    }

    public void setParent(VoiceManager parent) {
        this.parent = parent;
    }

    public void setEnabled(boolean flag){
        this.enabled = flag;
    }

    // テキストをスピーチで出力する
    public boolean speak(final String text) {
        Log.i("VoiceManager", "speechText() called");
        // Returns false when disabled, for empty text, while busy, or when the engine refuses the
        // text. Returns true otherwise, even when the same text is skipped as a repeat.
        if(! enabled){
            Log.i("VoiceManager", "speechText() invalid then exit");
            return false;
        }
        if (text.length() > 0) {
            // A call while the engine is speaking returns false and refreshes lastSpeakTime, so
            // the repeat window counts from the last such call.
            if (tts.isSpeaking()) {
                //text-to-speechの再生中
                Log.i("VoiceManager", "speechText() tts isSpeaking");
                lastSpeakTime=System.currentTimeMillis();
                return false;
            } else {
                // Example: after initTts, "12.3" at t=5000 differs from the empty lastText and is
                // spoken. A busy call at t=5800 sets lastSpeakTime=5800. "12.3" again at t=6500
                // gives 700, not over 1000, so it is skipped and still returns true. "12.4" at
                // t=6900 is spoken.
                if (!text.equals(lastText) || 1000 < (System.currentTimeMillis() - lastSpeakTime)) {
                    // Every utterance from this instance gets the same id, taken from its hash
                    // code.
                    String utteranceId = "" + hashCode();

                    // QUEUE_FLUSH drops anything still queued or playing in favor of this text.
                    int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                    Log.i("VoiceManager", "speechText() tts start Speaking utteranceId = " + utteranceId);
                    setTtsListener2();
                    // lastText is updated even when the engine returns ERROR.
                    lastText = text;

                    // After an ERROR return the parent is told once, and the delayed check below is
                    // not posted.
                    if (result == TextToSpeech.ERROR) {
                        Log.i("VoiceManager", "speechText() TextToSpeech ERROR");
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "TextToSpeech speak Failed!", Toast.LENGTH_LONG).show();
                                parent.onSpeechError();
                            }
                        });
                        return false;
                    }
                    // If the engine is not speaking 100 ms after accepting the text, missing
                    // language data is assumed: any readout toast is cancelled, an alert is shown
                    // and parent is told.
                    mainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isSpeaking()) {
                                Log.i("VoiceManager", "speechText() not isBusy, No voice data ??");
                                if (toast != null) {
                                    toast.cancel();
                                }
                                // 通知表示
                                androidx.appcompat.app.AlertDialog.Builder alertDlg = new androidx.appcompat.app.AlertDialog.Builder(context);
                                alertDlg.setTitle(R.string.TTSlangDataMissingTitle);
                                alertDlg.setMessage(R.string.TTSlangDataMissing);
                                alertDlg.setPositiveButton("OK", null);
                                alertDlg.show();
                                parent.onSpeechError();
                            }
                        }
                    }, 100);// 処理を遅らせるミリ秒指定
                }
            }
            Log.i("VoiceManager", "tts accepted successfully");
            return true;
        }
        return false;
    }

    public  void stopSpeech() {
        Log.i("VoiceManager", "stopSpeechText()");
        if (tts.isSpeaking()) {
            tts.stop();
        }
    }
}
