/*
 * Checks that GoogleSpeech.input starts the platform speech recognizer and hands exactly one
 * answer to the consumer: the best match on results, or null on a no-match error. Robolectric's
 * shadow recognizer lets the test fire results and errors by hand.
 */
package com.talbenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleSpeechTest {
    private final List<String> results = new ArrayList<>();

    private ShadowSpeechRecognizer listen() {
        // results::add collects each delivery so the tests can count them.
        GoogleSpeech.input(RuntimeEnvironment.getApplication(), results::add);
        // The recognizer starts from a posted task, so the looper must idle before the latest
        // recognizer exists.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void bestMatchReachesOnSuccess() {
        ShadowSpeechRecognizer recognizer = listen();
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, recognizer.getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList("hello", "yellow")));
        recognizer.triggerOnResults(bundle);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first candidate arrives, and only once.
        assertEquals(Collections.singletonList("hello"), results);
        // The recognizer is destroyed once it has delivered.
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void noMatchGivesNull() {
        listen().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(Looper.getMainLooper()).idle();
        // A no-match error still calls the consumer, with null.
        assertEquals(Collections.singletonList(null), results);
    }
}
