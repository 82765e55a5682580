package com.meltetro.speechit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.meltetro.commons.permissions.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import app.permissions.PermissionHelper;
import app.tts.DocumentReader;
import app.tts.ReaderController;
import app.tts.TtsManager;

/**
 * Starts the app as Android would, with Robolectric as the host. Not a test: it asserts nothing.
 * It does the system's part only: the application is created, the launcher activity starts
 * (with -Ddocument=PATH_OR_URL, that VIEW intent reaches the main screen once it is up), every activity and
 * service the app starts is started in order; with -Dfolder=DIR the user taps the permission
 * screen's working-directory row and the system folder picker answers DIR; at the end it prints what the screen shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    public Application app;
    public Activity top;
    public ActivityController<? extends Activity> topController;
    public Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    public int startId;
    public boolean tapped;
    public Intent view;

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        String document = System.getProperty("document");
        if (document != null && !document.isEmpty()) {
            Uri uri = document.startsWith("http") ? Uri.parse(document) : Uri.fromFile(new File(document).getAbsoluteFile());
            view = new Intent(Intent.ACTION_VIEW, uri, app, TextToSpeechActivity.class);
        }
        start(new Intent(app, ValidatePermissionsActivity.class));
        settle();
        print();
    }

    public void start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        topController = Robolectric.buildActivity(type, intent).setup();
        top = topController.get();
    }

    /** Runs the main looper and the background work, starting what the app asks for, until calm. */
    public void settle() throws Exception {
        long calmSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - calmSince < 2000) {
            shadowOf(Looper.getMainLooper()).idle();
            SpeechEngine.answerInit();
            if (answerPicker() | startNext() | openDocument()) calmSince = System.currentTimeMillis();
            Thread.sleep(50);
        }
    }

    public boolean answerPicker() {
        String folder = System.getProperty("folder");
        ShadowActivity shadow = shadowOf(top);
        // Every start is listed here too; only the picker's request is answered.
        ShadowActivity.IntentForResult request;
        while ((request = shadow.getNextStartedActivityForResult()) != null
                && !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.intent.getAction())) { }
        if (folder == null) return false;
        if (request == null) {
            if (!(top instanceof PermissionsActivity) || tapped) return false;
            // The user's part: the working-directory row opens the picker.
            return tapped = ((PermissionsActivity) top).requiredList.getChildAt(0).performClick();
        }
        shadowOf(app).getNextStartedActivity();
        File dir = new File(folder).getAbsoluteFile();
        dir.mkdirs();
        topController.pause();
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
        topController.resume();
        return true;
    }

    /** Once the main screen is up, the document arrives as the system's VIEW intent. */
    public boolean openDocument() {
        if (view == null || !(top instanceof TextToSpeechActivity)) return false;
        topController.newIntent(view);
        view = null;
        return true;
    }

    public boolean startNext() throws Exception {
        Intent activity = shadowOf(app).getNextStartedActivity();
        if (activity != null && activity.getComponent() != null) {
            start(activity);
            return true;
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null) return false;
        Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) services.put(type, controller = Robolectric.buildService(type, service).create());
        controller.withIntent(service).startCommand(0, ++startId);
        return true;
    }

    public void print() throws Exception {
        System.out.println("== screen: " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
        if (top instanceof PermissionsActivity) {
            PermissionsActivity screen = (PermissionsActivity) top;
            for (int id : screen.requiredAdapter.permissions) System.out.println("required: " + PermissionHelper.getTitle(top, id));
            for (int id : screen.optionalAdapter.permissions) System.out.println("optional: " + PermissionHelper.getTitle(top, id));
        }
        if (top instanceof TextToSpeechActivity) {
            System.out.println("page label: " + ((TextView) top.findViewById(R.id.current_page)).getText());
            if (top.findViewById(R.id.error_component).getVisibility() == View.VISIBLE) {
                System.out.println("error: " + ((TextView) top.findViewById(R.id.error_message)).getText());
            }
            int[] views = {R.id.textDocument, R.id.htmlDocument, R.id.pdfDocument, R.id.imageDocument};
            for (int id : views) {
                if (top.findViewById(id).getVisibility() == View.VISIBLE) System.out.println("document view: " + top.getResources().getResourceEntryName(id));
            }
            DocumentReader reader = ReaderController.getCurrentReader();
            if (reader != null) {
                for (int i = 0; i < Math.min(5, reader.sentences.size()); i++) System.out.println("sentence " + (i + 1) + ": " + reader.sentences.get(i));
            }
            System.out.println("voices: " + TtsManager.getVoiceLabels());
        }
        System.out.println("service: " + (services.isEmpty() ? "not started" : "up"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("notifications: " + shadowOf(notifications).getAllNotifications().size());
        View root = top.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
