/*
 * Starts a single free-form recognition through SpeechRecognizer and reports through Callback.
 * Only onResults and onError end a session, and both destroy the recognizer before answering, so
 * no recognizer outlives its answer.
 */
package com.talbenia.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Voice input through the platform's speech recognition.
 */
public class GoogleSpeech {

    /**
     * Listens once and hands the best match, or null when there is none, to the callback. The
     * recognizer is destroyed once it has answered.
     */
    public static void input(Context context, final Callback callback) {
        // A new recognizer for each call, so every input call has its own session.
        final SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                ArrayList<String> matches =
                        results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Destroyed before the callback runs, so the callback can start another input at
                // once.
                recognizer.destroy();
                // Match lists are ordered best first, so only index 0 is passed on.
                callback.onSuccess(matches == null || matches.isEmpty() ? null : matches.get(0));
            }

            @Override
            public void onError(int error) {
                recognizer.destroy();
                // Any error code is reported as null, the same as an empty match list, so the
                // callback cannot tell them apart.
                callback.onSuccess(null);
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Free-form language model, with no language extra and the recognizer's default settings.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizer.startListening(intent);
    }

    /**
     * Receives the recognised text, or null when nothing was recognised.
     */
    public interface Callback {
        void onSuccess(String result);
    }
}
