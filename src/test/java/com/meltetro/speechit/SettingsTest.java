/*
 * Drives the settings screens under Robolectric, with SpeechEngine standing in for the platform
 * speech engine, and checks that each preference has its effect. It checks that headers open their
 * fragments, that general cells show dialogs or start activities, that a new working directory or
 * theme relaunches the app, and that reading cells reach DocumentHistory. A test either reaches
 * settings through the main screen's menu or calls open to show one fragment directly. It then
 * presses preferences by key with click, which drains the main looper so that dialogs and started
 * activities exist before the assertions run.
 */
package com.meltetro.speechit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.meltetro.commons.permissions.PermissionsActivity;
import com.meltetro.speechit.settings.GeneralPreferenceFragment;
import com.meltetro.speechit.settings.ReadingPreferenceFragment;
import com.meltetro.speechit.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import app.core.AppPreferences;
import app.core.Logger;
import app.logging.AndroidLogBackend;
import app.res.ColorIds;
import app.tts.DocumentHistory;

/** The settings screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechEngine.class)
public class SettingsTest {
    /**
     * Shared by the tests; after settle, its top field is read as the activity now in front, which
     * is why it can be cast to SettingsActivity or checked for PermissionsActivity.
     */
    Host host = new Host();
    /**
     * Absolute, so it compares equal to the summary the working-directory cell shows.
     */
    String folder = new File("target/work").getAbsolutePath();
    /**
     * Set only by open; click and the findPreference calls read it, so open must run before
     * either.
     */
    PreferenceFragment fragment;

    /**
     * Runs before every test, so the test that clears the working directory leaves no empty value
     * for the next one.
     */
    @Before
    public void folderSet() {
        AppPreferences.getInstance().setWorkingDirectory(folder);
    }

    @Test
    public void headersOpenFragments() throws Exception {
        host.launch();
        shadowOf(host.top).clickMenuItem(R.id.action_settings);
        // Lets the menu's start of SettingsActivity finish, so host.top is that activity before
        // the cast.
        host.settle();
        SettingsActivity settings = (SettingsActivity) host.top;
        assertEquals("General", settings.getHeaders().get(0).getTitle(settings.getResources()));
        assertEquals("Reading", settings.getHeaders().get(1).getTitle(settings.getResources()));
        // The view is null and the id is 0; the header is picked by list position alone, 0 for
        // General and 1 for Reading.
        settings.getListView().performItemClick(null, 0, 0);
        host.settle();
        assertTrue(settings.getFragmentManager().getFragments().get(0) instanceof GeneralPreferenceFragment);
        // Steps back from the General fragment, so the second click is made on the header list and
        // the fragment found at index 0 is the Reading one.
        settings.onBackPressed();
        settings.getListView().performItemClick(null, 1, 0);
        host.settle();
        assertTrue(settings.getFragmentManager().getFragments().get(0) instanceof ReadingPreferenceFragment);
    }

    @Test
    public void generalCells() throws Exception {
        // Only the first backend is kept, and this test's files dir is new: start over with one here.
        Logger.backend = null;
        Logger.setBackend(new AndroidLogBackend());
        // Stored as a string before the screen opens, so the cell's summary can be compared with
        // "3".
        AppPreferences.getInstance().putString("history.size", "3");
        open(GeneralPreferenceFragment.class);
        EditTextPreference historySize = (EditTextPreference) click("history.size");
        assertEquals("3", historySize.getSummary());
        // The history-size cell opens no edit box; the paid-version message dialog read just below
        // is shown in its place.
        assertNull(historySize.getDialog());
        assertEquals(host.app.getString(R.string.buy_paid_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        click("rate.speechit");
        assertEquals("market://details?id=" + host.app.getPackageName(), shadowOf(host.app).getNextStartedActivity().getDataString());
        click("logs.send");
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real send intent is wrapped inside the chooser and has to be taken out of
        // EXTRA_INTENT before its text can be checked.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Sharing logs by user request."));

        // The switch must read as checked before it is pressed, and pressing it sends the user to
        // the system battery-optimization request.
        assertTrue(((SwitchPreference) fragment.findPreference("battery.optimization")).isChecked());
        click("battery.optimization");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void workingDirectoryRestartsPermissionFlow() throws Exception {
        open(GeneralPreferenceFragment.class);
        assertEquals(folder, fragment.findPreference("working.directory").getSummary());
        click("working.directory");
        // Checked before settle: the stored directory is already cleared by the click itself, and
        // the permission activity appears only once the looper has run.
        assertNull(AppPreferences.getInstance().getWorkingDirectory());
        host.settle();
        assertTrue(host.top instanceof PermissionsActivity);
    }

    @Test
    public void themeRestartsInChosenTheme() throws Exception {
        open(GeneralPreferenceFragment.class);
        ListPreference theme = (ListPreference) click("used.theme");
        assertEquals(Arrays.asList("Blue", "Brown", "Dark"), Arrays.asList(theme.getEntries()));
        // Entries are Blue, Brown, Dark, so item 1 stores the value BROWN.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        assertEquals("BROWN", AppPreferences.getInstance().getString("used.theme", null));
        SettingsActivity old = (SettingsActivity) host.top;
        // The old activity is finishing and a new instance replaces it after settle, carrying the
        // brown theme resource.
        assertTrue(old.isFinishing());
        host.settle();
        assertNotSame(old, host.top);
        assertEquals(ColorIds.brownTheme, host.top.getThemeResId());
    }

    @Test
    public void readingReachesHistory() throws Exception {
        open(ReadingPreferenceFragment.class);
        EditTextPreference pause = (EditTextPreference) click("sentence.pause");
        pause.getEditText().setText("900");
        ((AlertDialog) pause.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click("stream.name");
        // Item 0 of the stream list is the one the assertion below expects as Ring.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        click("auto.continue.reading");
        click("trace.mode.enabled");
        // Read after all four changes, so the assertions show the fragment's writes reaching the
        // shared history object without a restart.
        DocumentHistory history = DocumentHistory.getInstance();
        assertEquals(900, history.getSentencePause());
        assertEquals("Ring", history.getStreamName());
        assertFalse(history.isAutoContinue());
        assertTrue(history.isTraceMode());
    }

    void open(Class<?> type) throws Exception {
        // EXTRA_NO_HEADERS with EXTRA_SHOW_FRAGMENT makes SettingsActivity open straight on the
        // given fragment class, skipping the header list.
        host.start(new Intent(host.app, SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, type.getName()));
        host.settle();
        // The first fragment in the manager is taken to be the one that was asked for.
        fragment = (PreferenceFragment) host.top.getFragmentManager().getFragments().get(0);
    }

    Preference click(String key) {
        // findPreference returns null for an unknown key, and the next line would then throw.
        Preference preference = fragment.findPreference(key);
        // The fragment's own screen is passed as the parent, as it would be for a tap in the list.
        preference.performClick(fragment.getPreferenceScreen());
        idle();
        return preference;
    }

    static void idle() {
        // Runs everything already queued on the main looper, so work posted by a click is done
        // before the caller returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
