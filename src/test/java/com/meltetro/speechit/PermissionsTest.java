/*
 * Covers the start-up flow. A first launch stops on PermissionsActivity, which lists one required
 * folder permission and two optional ones. Tapping the required row starts the folder-tree picker;
 * once the harness answers it with host.folder, the main screen opens and that folder becomes the
 * working directory. When a working directory is already stored, ValidatePermissionsActivity goes
 * straight to the main screen. A crash on the permission screen finishes that screen and is handed
 * on to TextToSpeechApplication.defaultExceptionHandler, a static field that the test swaps and
 * then restores.
 */
package com.meltetro.speechit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.meltetro.commons.permissions.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.AppPreferences;

/** The permission flow at start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechEngine.class)
public class PermissionsTest {

    @Test
    public void firstStartAsksForFolder() throws Exception {
        Host host = new Host().launch();
        PermissionsActivity screen = (PermissionsActivity) host.top;
        // The adapters hold permission codes: one required and two optional, matching the two
        // optional rows counted below.
        assertArrayEquals(new int[] {7}, screen.requiredAdapter.permissions);
        assertArrayEquals(new int[] {6, 8}, screen.optionalAdapter.permissions);
        View required = screen.requiredList.getChildAt(0), battery = screen.optionalList.getChildAt(0);
        assertEquals(host.app.getString(R.string.permission_directory_title), text(required, R.id.permission_switch));
        assertEquals(host.app.getString(R.string.permission_directory_description), text(required, R.id.permission_rationale));
        assertEquals(host.app.getString(R.string.permission_battery_title), text(battery, R.id.permission_switch));
        assertEquals(2, screen.optionalList.getChildCount());

        required.performClick();
        // peek leaves the request queued, so the harness can still answer it during the settle
        // below.
        ShadowActivity.IntentForResult picker = shadowOf(screen).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(2000, picker.requestCode);

        // After settling with tapped set, the picker request is answered with host.folder, as the
        // working-directory check below shows.
        host.tapped = true;
        host.folder = new File(host.app.getFilesDir(), "picked");
        host.settle();
        assertTrue(host.top instanceof TextToSpeechActivity);
        assertEquals(Uri.fromFile(host.folder).toString(), AppPreferences.getInstance().getWorkingDirectory());
    }

    @Test
    public void folderSetStartsMainScreen() throws Exception {
        // With a working directory already stored, the permission screen must not appear.
        AppPreferences.getInstance().setWorkingDirectory(new File("target/work").getAbsolutePath());
        Host host = new Host();
        host.start(new Intent(host.app, ValidatePermissionsActivity.class));
        // The main screen is only requested so far; the following settle brings it up as host.top.
        assertEquals(TextToSpeechActivity.class.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
        host.settle();
        assertTrue(host.top instanceof TextToSpeechActivity);
    }

    @Test
    public void crashOnPermissionScreenIsPassedOn() throws Exception {
        // This handler is static and outlives the test, so it is saved here and put back in
        // finally.
        Thread.UncaughtExceptionHandler platform = TextToSpeechApplication.defaultExceptionHandler;
        List<Throwable> passedOn = new ArrayList<>();
        TextToSpeechApplication.defaultExceptionHandler = (thread, error) -> passedOn.add(error);
        try {
            Host host = new Host().launch();
            RuntimeException crash = new IllegalStateException("boom");
            // Calls the process-wide default handler directly, which the app installs, as if the
            // thread had died with this exception.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertTrue(host.top instanceof PermissionsActivity && host.top.isFinishing());
            // The exception is passed on exactly once, as the same object.
            assertEquals(Collections.singletonList(crash), passedOn);
        } finally {
            TextToSpeechApplication.defaultExceptionHandler = platform;
        }
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
