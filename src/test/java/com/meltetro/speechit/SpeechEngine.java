/*
 * Replaces the platform TextToSpeech in tests through Robolectric shadows. Tests call answerInit
 * once an engine has been built, and answered keeps a repeated call from running the same
 * instance's init twice. synthesizeToFile closes the finished file before it calls onStart and
 * onDone, both synchronously, so a caller's progress listener must be in place before synthesis
 * and sees a complete file when done arrives.
 */
package com.meltetro.speechit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;

/**
 * The speech engine's part on Robolectric's TextToSpeech, as an installed engine does it: it
 * offers one voice, answers init, and synthesizeToFile writes a WAV file (16 kHz mono, one
 * silent sample run per character) before reporting the utterance started and done. Speaking
 * is reported by Robolectric's own shadow.
 */
@Implements(TextToSpeech.class)
public class SpeechEngine extends ShadowTextToSpeech {
    /**
     * Added to the shadow's voice list at each answer, so code that asks the engine for voices
     * finds this one.
     */
    public static final Voice VOICE = new Voice("en-us-x-sfg-local", Locale.US, Voice.QUALITY_NORMAL,
            Voice.LATENCY_NORMAL, false, Collections.singleton("gender=female"));
    /**
     * Static, so it keeps its value from one test to the next while the class stays loaded; it
     * holds the last instance that was answered.
     */
    public static TextToSpeech answered;

    /** Offers the voice and answers the init of the newest engine instance once. */
    public static void answerInit() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Returns early if no engine has been built or the newest one was already answered, so
        // tests may call this repeatedly.
        if (tts == null || tts == answered) return;
        answered = tts;
        ShadowTextToSpeech.addVoice(VOICE);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Implementation
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) throws IOException {
        // One hundred 16-bit samples per character: "hi" gives 200 samples, 400 data bytes and a
        // RIFF size of 436.
        int samples = text.length() * 100;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian and WAV fields are little-endian, hence
            // reverseBytes; 36 counts the header bytes after this field up to the data.
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // PCM format 1, then 1 channel, 16000 Hz, byte rate 16000 × 2 = 32000, block align 2
            // and 16 bits per sample.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(16000));
            out.writeInt(Integer.reverseBytes(32000));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            // A zero-filled array gives silence of exactly the declared length.
            out.write(new byte[samples * 2]);
        }
        getUtteranceProgressListener().onStart(utteranceId);
        getUtteranceProgressListener().onDone(utteranceId);
        return TextToSpeech.SUCCESS;
    }
}
