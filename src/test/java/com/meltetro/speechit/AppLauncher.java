/*
 * Drives a full app start inside a Robolectric JUnit run and reports the result as console text
 * plus a PNG. launch reads the folder and document system properties into a Host and lets it start
 * the app. It then loads the page when the main screen shows its HTML view, and hands the Host to
 * print. print reads only the Host's top activity, its services and the app's notification
 * manager, so it works after any launch.
 */
package com.meltetro.speechit;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.meltetro.commons.permissions.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import app.permissions.PermissionHelper;
import app.tts.DocumentReader;
import app.tts.ReaderController;
import app.tts.TtsManager;

/**
 * Starts the app as Android would, with Robolectric as the host (see Host). Not a test: it
 * asserts nothing. -Dfolder=DIR: the user taps the permission screen's working-directory row and
 * the system folder picker answers DIR. -Ddocument=PATH_OR_URL: that VIEW intent reaches the main
 * screen once it is up. At the end it prints what the screen shows and saves
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Sends android.util.Log output to the console, so the app's own log lines appear
        // alongside the report.
        ShadowLog.stream = System.out;
        Host host = new Host();
        host.calmMillis = 2000;
        String folder = System.getProperty("folder"), document = System.getProperty("document");
        // A relative folder is made absolute against the JVM's working directory.
        if (folder != null) host.folder = new File(folder).getAbsoluteFile();
        // An empty -Ddocument= counts as no property, so the app starts without a VIEW intent.
        if (document != null && !document.isEmpty()) host.view = host.viewIntent(document);
        host.launch();
        // loadPage runs only for the HTML view; text, PDF and image documents are printed as they
        // stand.
        if (host.top instanceof TextToSpeechActivity && host.top.findViewById(R.id.htmlDocument).getVisibility() == View.VISIBLE) host.loadPage();
        print(host);
    }

    public void print(Host host) throws Exception {
        System.out.println("== screen: " + host.top.getClass().getSimpleName() + " \"" + host.top.getTitle() + "\"");
        if (host.top instanceof PermissionsActivity) {
            PermissionsActivity screen = (PermissionsActivity) host.top;
            // Both adapters hold permission ids, and PermissionHelper turns each id into the title
            // the screen shows.
            for (int id : screen.requiredAdapter.permissions) System.out.println("required: " + PermissionHelper.getTitle(screen, id));
            for (int id : screen.optionalAdapter.permissions) System.out.println("optional: " + PermissionHelper.getTitle(screen, id));
        }
        if (host.top instanceof TextToSpeechActivity) {
            System.out.println("page label: " + ((TextView) host.top.findViewById(R.id.current_page)).getText());
            if (host.top.findViewById(R.id.error_component).getVisibility() == View.VISIBLE) {
                System.out.println("error: " + ((TextView) host.top.findViewById(R.id.error_message)).getText());
            }
            // Each visible document view is printed by its resource entry name, such as
            // pdfDocument.
            for (int id : new int[] {R.id.textDocument, R.id.htmlDocument, R.id.pdfDocument, R.id.imageDocument}) {
                if (host.top.findViewById(id).getVisibility() == View.VISIBLE) System.out.println("document view: " + host.top.getResources().getResourceEntryName(id));
            }
            DocumentReader reader = ReaderController.getCurrentReader();
            if (reader != null) {
                // Prints at most the first five sentences; a reader with two sentences prints two.
                for (int i = 0; i < Math.min(5, reader.sentences.size()); i++) System.out.println("sentence " + (i + 1) + ": " + reader.sentences.get(i));
            }
            System.out.println("voices: " + TtsManager.getVoiceLabels());
        }
        // An empty host.services list prints "not started"; any entry prints "up".
        System.out.println("service: " + (host.services.isEmpty() ? "not started" : "up"));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("notifications: " + shadowOf(notifications).getAllNotifications().size());
        View root = host.top.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or
        // height, which a window that was never laid out would report.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative, so the file goes into target under the JVM's working directory,
        // and that directory must already exist for the stream to open.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
