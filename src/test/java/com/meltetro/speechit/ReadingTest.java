/*
 * Tests reading controls against the Engine shadow, which keeps every utterance "speaking" until
 * the test calls finish() and interrupts them all on stop(). Each test opens the main screen with
 * typed text or a generated PDF and registers a reading listener that logs errors, "pause" and
 * "stop" into events. It then clicks buttons, settling after each click, and checks the spoken
 * text, page labels, notification actions, speed, voices, exported WAV files and saved files.
 * TtsManager's static engine and voice list are cleared before each test so that no state carries
 * over.
 */
package com.meltetro.speechit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.core.AppPreferences;
import app.tts.DocumentHistory;
import app.tts.DocumentReader;
import app.tts.ReaderController;
import app.tts.TtsManager;

/**
 * The nested Engine shadow replaces SpeechEngine for this class, so no utterance ends until the
 * test calls finish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadingTest.Engine.class)
public class ReadingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Host host = new Host();
    File folder;
    /**
     * Listener callbacks in the order they arrive: error codes, "pause" and "stop".
     */
    List<String> events = new ArrayList<>();

    /** The engine as on a device: speaking until the test ends the utterance (finish); stop() interrupts. */
    @Implements(TextToSpeech.class)
    public static class Engine extends SpeechEngine {
        /**
         * Ids of utterances not yet done or stopped, oldest first.
         */
        public List<String> speaking = new ArrayList<>();
        /**
         * The number of stop() calls so far; speak uses it to drop an onStart that is still queued
         * when a stop arrives.
         */
        public int stops;
        /**
         * The last rate passed to setSpeechRate, which the speed test reads.
         */
        public float rate;

        @Implementation protected boolean isSpeaking() { return !speaking.isEmpty(); }

        @Implementation protected int setSpeechRate(float r) { rate = r; return 0; }

        @Implementation @Override
        protected int speak(CharSequence text, int mode, Bundle params, String id) {
            // The superclass records the text in the spoken list; the id is kept here instead.
            super.speak(text, mode, params, null);
            speaking.add(id);
            int round = stops;
            // onStart is posted to the main looper and runs only if stop() hasn't happened in
            // between. For example, speak when stops is 2, then stop() makes it 3, and the posted
            // onStart is dropped.
            new Handler(Looper.getMainLooper()).post(() -> { if (round == stops && listener() != null) listener().onStart(id); });
            return 0;
        }

        UtteranceProgressListener listener() { return getUtteranceProgressListener(); }

        /**
         * Ends the oldest utterance with onDone; this throws if nothing is speaking.
         */
        public void finish() { listener().onDone(speaking.remove(0)); }

        @Implementation @Override
        protected int stop() {
            super.stop();
            stops++;
            // All pending utterances are cleared, but only the first is reported through onStop,
            // with interrupted set to true.
            List<String> stopped = new ArrayList<>(speaking);
            speaking.clear();
            if (!stopped.isEmpty() && listener() != null) listener().onStop(stopped.get(0), true);
            return 0;
        }
    }

    /**
     * The shadow of the engine held by TtsManager; it exists only after the main screen has
     * created it.
     */
    static Engine engine() { return Shadow.extract(TtsManager.tts); }

    /**
     * Every text spoken since the engine was created, in order.
     */
    static List<String> spoken() { return engine().getSpokenTextList(); }

    static String last() { return spoken().get(spoken().size() - 1); }

    @Before
    public void reset() throws Exception {
        // Static state lives on between tests.
        TtsManager.tts = null;
        // Both fields are static, and a leftover engine or voice list would come from an earlier
        // test's application.
        TtsManager.voices = null;
        host.folder = folder = tmp.newFolder("work");
    }

    /** The main screen with a typed text, or with the pdf opened. */
    void open(String text, File pdf) throws Exception {
        // The VIEW intent has to be in place before launch for the PDF to open at start.
        if (pdf != null) host.view = host.viewIntent(pdf.getPath());
        host.launch();
        if (text != null) ((EditText) host.top.findViewById(R.id.textDocument)).setText(text);
        // Registered after launch; the listener is static on DocumentReader and logs into this
        // test's events.
        DocumentReader.addReadingListener(new DocumentReader.ReadingListener() {
            public void onReadingError(String error) { events.add(error); }
            public void onNextParagraph() { }
            public void onPause() { events.add("pause"); }
            public void onStop() { events.add("stop"); }
            public void onPageChanged(int page, int total) { }
        });
    }

    void click(int id) throws Exception {
        host.top.findViewById(id).performClick();
        host.settle();
    }

    String text(int id) { return ((TextView) host.top.findViewById(id)).getText().toString(); }

    /**
     * One PDF page per argument, in 10 pt Helvetica with 14 pt leading starting at (50, 740); each
     * "\n" in a page string starts a new text line.
     */
    File pdf(String... pages) throws Exception {
        // The file name is fixed, so pdf can run only once per test.
        File file = tmp.newFile("doc.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (String page : pages) {
                PDPage pdPage = new PDPage();
                doc.addPage(pdPage);
                try (PDPageContentStream out = new PDPageContentStream(doc, pdPage)) {
                    out.beginText();
                    out.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                    out.setLeading(14);
                    out.newLineAtOffset(50, 740);
                    for (String line : page.split("\n")) { out.showText(line); out.newLine(); }
                    out.endText();
                }
            }
            doc.save(file);
        }
        return file;
    }

    @Test
    public void readPauseReplayAndIdleStop() throws Exception {
        // The decimal point in "3.5" must not end a sentence, so the text splits into three
        // sentences.
        open("One is 3.5 km. Two? Three!", null);
        click(R.id.read_button);
        // Only the first sentence is spoken; each next one starts only after the previous
        // utterance is done.
        assertEquals(asList("One is 3.5 km."), spoken());
        engine().finish();
        engine().finish();
        engine().finish();
        assertEquals(asList("One is 3.5 km.", "Two?", "Three!"), spoken());
        // After the last sentence is done, the listener gets a single stop.
        assertEquals(asList("stop"), events);

        click(R.id.replay_button);
        assertEquals("One is 3.5 km.", last());
        // Tapping Read while reading pauses: the engine falls silent and the listener gets
        // "pause".
        click(R.id.read_button);
        assertFalse(TtsManager.isSpeaking());
        assertEquals(asList("stop", "pause"), events);
        TextToSpeechService service = (TextToSpeechService) host.services.get(TextToSpeechService.class).get();
        // After the pause, 119 seconds of looper time leave the service running; one more second,
        // 120 in all, makes it stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void prevNextMoveOneSentenceAcrossPages() throws Exception {
        open(null, pdf("Alpha one. Alpha two.", "Beta one. Beta two."));
        click(R.id.read_button);
        click(R.id.next_paragraph_button);
        click(R.id.next_paragraph_button);
        // Each Next stops the current sentence and speaks the following one, crossing from page
        // 1's last sentence to page 2's first and updating the label.
        assertEquals(asList("Alpha one.", "Alpha two.", "Beta one."), spoken());
        assertEquals("Page 2 of 2", text(R.id.current_page));
        // At the last sentence of the last page, next stays there.
        click(R.id.next_paragraph_button);
        // The second Next at the end speaks nothing, which is why "Beta two." appears only once in
        // the list below.
        click(R.id.next_paragraph_button);
        assertEquals("Page 2 of 2", text(R.id.current_page));
        click(R.id.previous_paragraph_button);
        click(R.id.previous_paragraph_button);
        click(R.id.previous_paragraph_button);
        // Three Previous taps go back through "Beta one." and "Alpha two." to "Alpha one.", and
        // the label returns to page 1.
        assertEquals("Page 1 of 2", text(R.id.current_page));
        // At the first sentence of the first page, previous only stops.
        click(R.id.previous_paragraph_button);
        assertEquals(asList("Alpha one.", "Alpha two.", "Beta one.", "Beta two.", "Beta one.", "Alpha two.", "Alpha one."), spoken());
        assertFalse(TtsManager.isSpeaking());
    }

    @Test
    public void emptyTextReportsNoContent() throws Exception {
        open("", null);
        click(R.id.read_button);
        // Empty text reports the error code, and nothing is spoken.
        assertEquals(asList("ERROR_NO_CONTENT"), events);
        assertTrue(spoken().isEmpty());
        assertEquals(host.top.getString(R.string.error_read, host.top.getString(R.string.empty_page)), text(R.id.error_message));
    }

    @Test
    public void voicesSortedChosenKeptAndUsed() throws Exception {
        // Nothing in the test depends on the two 300 and 200 arguments; the label below comes from
        // the locale and the gender feature.
        Voice german = new Voice("de-de-x-deb-local", Locale.GERMANY, 300, 200, false, Collections.singleton("gender=male"));
        ShadowTextToSpeech.addVoice(german);
        // Without a gender feature the name part before the last dash stands in.
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-frc-local", Locale.FRANCE, 300, 200, false, Collections.emptySet()));
        open("Hallo.", null);
        // Before any voice is kept, the engine's own voice reads.
        AppPreferences.getInstance().putString("last.voice", null);
        click(R.id.read_button);
        assertEquals(asList("Hallo."), spoken());
        engine().finish();
        // Labels are the locale's language and country followed by the capitalized gender, or by
        // the name part before the last dash ("fr-fr-x-frc-local" gives "Frc"), sorted so that DE
        // comes before EN before FR; the EN US voice was not added by this test.
        assertEquals(asList("DE DE Male", "EN US Female", "FR FR Frc"), TtsManager.getVoiceLabels());
        ((Spinner) host.top.findViewById(R.id.languages_list)).setSelection(0);
        host.settle();
        assertEquals("DE DE Male", AppPreferences.getInstance().getString("last.voice", null));
        click(R.id.read_button);
        // The next reading uses the kept voice.
        assertEquals(german, engine().getCurrentVoice());
    }

    @Test
    public void noVoiceDialogOpensTtsSettings() throws Exception {
        // With the working directory stored, starting the main screen directly skips the
        // permission screen.
        AppPreferences.getInstance().setWorkingDirectory(folder.getPath());
        host.start(new Intent(host.app, TextToSpeechActivity.class));
        // The engine answers init offering no voice.
        TextToSpeech tts = SpeechEngine.answered = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Init is answered by hand so the no-voice dialog appears during the settle that follows.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        host.settle();
        AlertDialog dialog = ((TextToSpeechActivity) host.top).noVoicesDialog;
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No app answers the settings action here, so the settings component is opened.
        assertEquals("com.android.settings.TextToSpeechSettings", shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void speedStepsShownAppliedNeverZeroAndRestartSentence() throws Exception {
        open("One. Two.", null);
        // Speed starts at 170%; each step changes it by 10 points, and the engine gets the value
        // divided by 100, for example 180% becomes 1.8.
        assertEquals("170%", text(R.id.speed_text));
        click(R.id.speed_faster);
        assertEquals("180%", text(R.id.speed_text));
        assertEquals(1.8f, engine().rate, 1e-4);
        click(R.id.speed_slower);
        click(R.id.speed_slower);
        assertEquals("160%", text(R.id.speed_text));

        click(R.id.read_button);
        click(R.id.speed_faster);
        // A speed change during reading restarts the current sentence at the new rate: 160% plus
        // 10 gives 1.7, and "One." is spoken twice.
        assertEquals(asList("One.", "One."), spoken());
        assertEquals(1.7f, engine().rate, 1e-4);

        // Starting from 0.1, Slower must not reach 0: the rate stays at 0.1 and the label shows
        // 10%.
        DocumentHistory.getInstance().setRate(0.1f);
        click(R.id.speed_slower);
        assertEquals("10%", text(R.id.speed_text));
        assertEquals(0.1f, DocumentHistory.getInstance().getRate(), 1e-6);
    }

    Notification notification() {
        List<Notification> all = shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification is expected; any other count fails here.
        assertEquals(1, all.size());
        return all.get(0);
    }

    List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) titles.add(action.title.toString());
        return titles;
    }

    void press(String title) throws Exception {
        // indexOf returns -1 for a missing title, and indexing the actions with it then throws.
        notification().actions[actions().indexOf(title)].actionIntent.send();
        host.settle();
    }

    @Test
    public void notificationActionsDriveTheService() throws Exception {
        open("One. Two. Three.", null);
        click(R.id.read_button);
        // Finishing "One." moves reading on to "Two.", so the notification shows the reading
        // state.
        engine().finish();
        host.settle();
        Bundle extras = notification().extras;
        assertEquals("Page 1 of 1", extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.MediaStyle.class.getName(), extras.getString(Notification.EXTRA_TEMPLATE));
        // While reading, the actions are Previous, Pause and Next; once paused, they are Read and
        // Replay.
        assertEquals(asList("Previous", "Pause", "Next"), actions());
        press("Previous");
        assertEquals("One.", last());
        press("Next");
        assertEquals("Two.", last());
        press("Pause");
        assertFalse(TtsManager.isSpeaking());
        assertEquals(asList("Read", "Replay"), actions());
        press("Read");
        // Read from the notification resumes at the paused sentence, "Two.", not at the start;
        // only Replay goes back to "One.".
        assertEquals(asList("One.", "Two.", "One.", "Two.", "Two."), spoken());
        press("Pause");
        press("Replay");
        assertEquals("One.", last());
    }

    @Test
    public void readingLimitShowsRewardDialog() throws Exception {
        open("One. Two.", null);
        // With the counter set to 5, tapping Read shows the reward dialog and speaks its message
        // instead of the text.
        DocumentHistory.getInstance().setAdCounter(5);
        click(R.id.read_button);
        assertTrue(((TextToSpeechActivity) host.top).videoRewardDialog.isShowing());
        assertEquals(asList(host.top.getString(R.string.video_reward_message)), spoken());
    }

    @Test
    public void exportPageRangeMergesChunksIntoSaveFolder() throws Exception {
        StringBuilder page = new StringBuilder();
        // Each of the 45 lines has about 50 characters, so the first two pages hold enough text
        // for splitText to need two slices.
        for (int i = 0; i < 45; i++) page.append("Line ").append(i).append(" of this page is plain text to fill it up.\n");
        open(null, pdf(page.toString(), page.toString().replace("Line", "Row"), "Last."));
        DocumentReader reader = ReaderController.getCurrentReader();
        // getPageText(0, 1) and exportPage(0, 1, ...) are given the same arguments, so the export
        // covers the same text that gives the two slices here.
        List<String> slices = TtsManager.splitText(reader.getPageText(0, 1), "");
        assertEquals(2, slices.size());
        List<Object> got = new ArrayList<>();
        reader.exportPage(0, 1, "", new DocumentReader.ExportListener() {
            public void onError(String message) { got.add(message); }
            public void onSuccess(Uri uri) { got.add(uri); }
            public void onProgress(int progress) { got.add(progress); }
            public void onPartReady(int total) { got.add("parts " + total); }
            public void onFinish() { got.add("finish"); }
        });
        // The listener reports the part count first, then progress 1 and 2, then the saved file's
        // URI.
        assertEquals(asList("parts 2", 1, 2), got.subList(0, 3));
        File saved = new File(((Uri) got.get(3)).getPath());
        assertEquals(folder, saved.getParentFile());
        assertTrue(saved.getName().endsWith(".wav"));
        // SpeechEngine: 200 bytes per character.
        int data = (slices.get(0).length() + slices.get(1).length()) * 200;
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(saved.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + data, wav.capacity());
        // Standard WAV header fields: the RIFF size at offset 4 is the data size plus 36, the
        // sample rate at offset 24 must be 16000, and the data chunk size is at offset 40.
        assertArrayEquals(new int[] {data + 36, 16000, data}, new int[] {wav.getInt(4), wav.getInt(24), wav.getInt(40)});
    }

    @Test
    public void saveButtonExportsOnePageOrReportsEmptyPage() throws Exception {
        open("", null);
        click(R.id.save_button);
        // An empty page is reported as a save error and writes no file.
        assertEquals(host.top.getString(R.string.error_save, host.top.getString(R.string.empty_page)), text(R.id.error_message));
        assertEquals(0, folder.list().length);

        ((EditText) host.top.findViewById(R.id.textDocument)).setText("Saved words.");
        click(R.id.save_button);
        assertEquals(1, folder.list().length);
        // A successful save writes one file into the working folder and shows the ok_save message
        // formatted with that folder.
        assertEquals(host.top.getString(R.string.ok_save, folder), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
