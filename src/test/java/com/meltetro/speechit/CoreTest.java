/*
 * Checks application start-up, document history persistence, reading settings, the log file and
 * crash handling, each under Robolectric with the real TextToSpeechApplication. Statics survive
 * between tests in one JVM, so each test resets the static state it relies on.
 * DocumentHistory.instance is cleared before every test, and Logger.backend inside the tests that
 * log. The model data and the default exception handler are put back in finally blocks.
 */
package com.meltetro.speechit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.meltetro.speechit.reader.DocumentInfo;
import com.meltetro.speechit.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.core.AppEnvironment;
import app.core.AppPreferences;
import app.core.Logger;
import app.logging.AndroidLogBackend;
import app.tts.DocumentHistory;
import app.reader.PlainTextReader;
import app.tts.DocumentReader;

/** The application starts, keeps its history and settings, logs, and shares a crash. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Robolectric makes a new application for each test, so this field is the one the current test
     * runs in.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // Statics outlive a Robolectric test; a new process starts without the cached history.
        DocumentHistory.instance = null;
    }

    @Test
    public void start() {
        assertTrue(app instanceof TextToSpeechApplication);
        // Start-up must have installed the app's logging handler as the JVM-wide default.
        assertSame(TextToSpeechApplication.loggingExceptionHandler, Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(app.getString(R.string.app_name), AppEnvironment.getInstance().getAppName());
        assertNotNull(AppPreferences.getInstance());
        assertNotNull(Logger.backend);
    }

    @Test
    public void historyRoundTrip() {
        String uri = "file:///sdcard/book.pdf", excluded = "file:///android_asset/help.html";
        // The page 3 saved here and the paragraph 7 set next must both survive the reload below.
        DocumentReader.saveToHistory(new DocumentInfo(uri, 3, 0));
        DocumentHistory.getInstance().setLastParagraph(uri, 7);
        // The help asset URI is saved the same way but must not be kept, because the default model
        // excludes it.
        DocumentReader.saveToHistory(new DocumentInfo(excluded, 1, 1));
        // Dropping the cached instance makes getInstance rebuild the history from what was stored,
        // as a new process would.
        DocumentHistory.instance = null;
        DocumentHistory history = DocumentHistory.getInstance();
        assertEquals(3, history.getLastPage(uri));
        assertEquals(7, history.getLastParagraph(uri));
        // The excluded document was saved last, yet the last URI is still the book's.
        assertEquals(uri, history.getLastUri());
        assertNull(history.findDocument(excluded));

        // A model without exclusions or replacements keeps every document and the text as it is.
        Object data = DocumentReader.model.data;
        // The original data was saved just above and goes back in finally, because model is static
        // and later tests need its exclusions.
        DocumentReader.model.data = new HashMap<String, Object>();
        try {
            DocumentReader.saveToHistory(new DocumentInfo(excluded, 1, 1));
            assertNotNull(DocumentHistory.getInstance().findDocument(excluded));
            // An empty model leaves the text untouched, double space included.
            assertEquals("One  two.", new PlainTextReader().applyReplacements("One  two."));
        } finally {
            DocumentReader.model.data = data;
        }
    }

    @Test
    public void settingsReachHistory() {
        // commit writes synchronously, so the values are stored before the history reads them; the
        // history must parse the strings "900" and "3" into ints.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sentence.pause", "900")
                .putString("history.size", "3").putBoolean("auto.continue.reading", false).commit();
        // The Before method has cleared any cached history, so this instance reads the preferences
        // just written.
        DocumentHistory history = DocumentHistory.getInstance();
        assertEquals(900, history.getSentencePause());
        assertEquals(3, history.getHistorySize());
        assertFalse(history.isAutoContinue());
    }

    @Test
    public void logFile() throws Exception {
        // Only the first backend is kept, and this test's files dir is new: start over with one here.
        Logger.backend = null;
        Logger.setBackend(new AndroidLogBackend());
        // false hides debug lines and true shows them, so only the second debug call must reach
        // the file.
        Logger.setFlag(app.getPackageName(), false);
        Logger.info("CoreTest", "info line");
        Logger.debug("CoreTest", "hidden debug");
        Logger.setFlag(app.getPackageName(), true);
        Logger.debug("CoreTest", "trace debug");
        String log = new String(Files.readAllBytes(new File(Logger.getLogFileName()).toPath()));
        assertTrue(log.contains("info line"));
        assertTrue(log.contains("trace debug"));
        assertFalse(log.contains("hidden debug"));
    }

    @Test
    public void crashIsLoggedOfferedForSharingAndPassedOn() throws Exception {
        // As in logFile, the backend is reset so this test writes a fresh log file in its own
        // files dir.
        Logger.backend = null;
        Logger.setBackend(new AndroidLogBackend());
        // defaultExceptionHandler is where the app passes crashes on; here it is swapped for a
        // recorder and restored in finally.
        Thread.UncaughtExceptionHandler platform = TextToSpeechApplication.defaultExceptionHandler;
        List<Throwable> passedOn = new ArrayList<>();
        TextToSpeechApplication.defaultExceptionHandler = (thread, error) -> passedOn.add(error);
        try {
            AppPreferences.getInstance().setWorkingDirectory(app.getFilesDir().getPath());
            Host host = new Host().launch();
            RuntimeException crash = new IllegalStateException("boom");
            // The handler is called directly on the test thread, so nothing really crashes, and
            // everything the app does in response is checked below.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            String log = new String(Files.readAllBytes(new File(Logger.getLogFileName()).toPath()));
            assertTrue(log.contains("Uncaught exception in activity.") && log.contains("boom"));
            // The started activity is a chooser whose EXTRA_INTENT holds the share intent; that
            // intent's text carries the stack trace.
            Intent shared = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: boom"));
            assertTrue(host.top.isFinishing());
            // The crash reached the replaced handler exactly once.
            assertEquals(Collections.singletonList(crash), passedOn);

            // The settings screen passes a crash on to the handler it replaced.
            host.start(new Intent(host.app, SettingsActivity.class));
            RuntimeException again = new IllegalStateException("again");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), again);
            assertTrue(host.top.isFinishing());
            // passedOn now holds both crashes in order, so each screen passes its crash on once
            // and none twice.
            assertEquals(Arrays.asList(crash, again), passedOn);
        } finally {
            // Restoring the real handler keeps later tests from recording into this test's list.
            TextToSpeechApplication.defaultExceptionHandler = platform;
        }
    }
}
