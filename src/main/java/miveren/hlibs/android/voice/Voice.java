/*
 * Wraps a platform SpeechRecognizer so that callers get recognition output through up to three
 * optional callbacks: final matches, partial matches and an error code. The constructor creates
 * the recognizer and registers this object as its listener, and start begins a session. The
 * recognizer then drives the listener methods. A final result or an error ends the session through
 * cancelListen, which, while allowCleanup is true, drops the callbacks and destroys the
 * recognizer. After that, init must create a new recognizer before start can be called again.
 */
package miveren.hlibs.android.voice;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import miveren.hlibs.android.helper.Ui;
import miveren.hlibs.java.A;

import java.util.ArrayList;

public class Voice implements RecognitionListener {
    /**
     * Replaced by init; once stopListen or cancelListen has destroyed it, it must be recreated
     * before the next start.
     */
    private SpeechRecognizer speechRecognizer;
    private final Context context;
    private A<ArrayList> success;
    private A<ArrayList> partialResults;
    private A<Integer> error;
    /**
     * When false, stopListen and cancelListen still mute and unmute the music stream but leave the
     * recognizer and the callbacks in place for further sessions.
     */
    public Boolean allowCleanup = true;

    /**
     * Any of the three callbacks may be null; each listener method that uses one checks it for
     * null first.
     */
    public Voice(Context context, A<ArrayList> success, A<ArrayList> partialResults, A<Integer> error){
        this.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        this.context = context;
        this.success = success;
        this.partialResults = partialResults;
        this.error = error;
        this.speechRecognizer.setRecognitionListener(this);
    }

    /**
     * Ends the session but keeps the callbacks. The music stream is muted at once and unmuted
     * about 800 ms later, and the recognizer is cancelled and destroyed only when allowCleanup is
     * true.
     */
    public void stopListen () {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null){
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }

        // The no-argument Handler binds to the calling thread's Looper, so this method must be
        // called on a thread that has one, such as the main thread.
        Handler handlerSub = new Handler();

        // The unmute waits 800 ms and is then handed to Ui.postOnUi; the AudioManager is fetched
        // again inside the delayed task.
        handlerSub.postDelayed(() -> Ui.postOnUi(() -> {
            AudioManager audioManager2 = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager2 != null){
                audioManager2.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }), 800);

        if (this.allowCleanup){
            try {
                this.speechRecognizer.cancel();
                this.speechRecognizer.destroy();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Does the same muting and teardown as stopListen and also clears the three callbacks, so the
     * null checks in the listener methods ignore any later result or error.
     */
    public void cancelListen() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null){
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }

        Handler handlerSub = new Handler();

        handlerSub.postDelayed(() -> Ui.postOnUi(() -> {
            AudioManager audioManager2 = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager2 != null){
                audioManager2.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }), 800);

        if (this.allowCleanup){
            try {
                // Callbacks are cleared before teardown and init does not restore them, so a
                // reused instance delivers nothing to callers unless allowCleanup was false.
                this.success = null;
                this.partialResults = null;
                this.error = null;
                this.speechRecognizer.cancel();
                this.speechRecognizer.destroy();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public Voice(Context context){
        this(context, null, null, null);
    }

    /**
     * Creates a fresh recognizer with this object as listener; needed after a cleanup has
     * destroyed the previous one.
     */
    public void init(){
        this.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        this.speechRecognizer.setRecognitionListener(this);
    }

    @SuppressLint("MissingPermission")
    public static void kill (Context context){
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.killBackgroundProcesses("com.google.android.googlequicksearchbox");
    }

    public Voice(Context context, A<ArrayList> success){
        this(context, success, null, null);
    }

    public Voice(Context context, A<ArrayList> success, A<ArrayList> partialResults){
        this(context, success, partialResults, null);
    }

    /**
     * Starts a session with the language tag "vi".
     */
    public void start(){
        start("vi");
    }

    public void start(String language){
        // Builds a free-form recognition intent with partial results on and the given tag used as
        // language, preference and only returned language; the recognizer must not have been
        // destroyed.
        Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // These raw-string extras list the tag as an additional language and ask for 3000 ms of
        // silence before input counts as complete.
        recognizerIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{language});
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
        recognizerIntent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 3000);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                context.getPackageName());
        // At most 6 candidate matches come back in the results list.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,6);

        this.speechRecognizer.startListening(recognizerIntent);
    }

    @Override
    public void onBeginningOfSpeech() { }
    @Override
    public void onBufferReceived(byte[] buffer) {
    }
    @Override
    public void onEndOfSpeech() {
    }
    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void onError(int errorCode) {
        if (this.error != null){
            this.error.a(errorCode);
        }
        this.cancelListen();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // With no partial callback the bundle is ignored; otherwise the RESULTS_RECOGNITION list
        // is passed on.
        if (this.partialResults == null) return;
        ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        this.partialResults.a(matches);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onResults(Bundle results) {
        // With no success callback the method returns before cancelListen, so the recognizer is
        // not torn down here.
        if (this.success == null) return;
        ArrayList<String> matches = results
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        this.success.a(matches);
        this.cancelListen();
    }

    @Override
    public void onRmsChanged(float rmsdB) { }

}
