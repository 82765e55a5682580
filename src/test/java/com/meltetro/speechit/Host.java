/*
 * Keeps the top activity with its controller, each started service's controller by class, and a
 * running start id. Tests call settle after every action. Each pass of settle calls answerPicker,
 * startNext and openDocument, which return true when they acted so the quiet period starts over.
 * After launch, top is whichever activity was started last.
 */
package com.meltetro.speechit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.meltetro.commons.permissions.PermissionsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import app.reader.HtmlReader;
import app.tts.DocumentHistory;
import app.tts.DocumentReader;
import app.tts.ReaderController;

/**
 * The system's part, with Robolectric as the host: it starts each activity and service the app
 * asks for, in order, answers the speech engine's init, the folder picker (with folder) and
 * delivers a document as a VIEW intent once the main screen is up, and runs the main looper and
 * the background work until nothing happens for calmMillis. Used by AppLauncher and the tests.
 */
public class Host {
    public Application app = RuntimeEnvironment.getApplication();
    public Activity top;
    public ActivityController<? extends Activity> topController;
    public Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each startCommand, so start ids run 1, 2, 3 across all services.
     */
    public int startId;
    /**
     * Set once the working-directory row has been clicked, so one Host taps it at most once.
     */
    public boolean tapped;
    /**
     * The folder returned by the picker. While it is null, the picker is never answered and the
     * row is never tapped.
     */
    public File folder;
    /**
     * The pending VIEW intent, delivered once by openDocument and then cleared.
     */
    public Intent view;
    /**
     * Wall-clock milliseconds with nothing happening that end settle.
     */
    public long calmMillis = 1000;

    /** A new process on a phone: none of the statics an earlier test left behind. */
    public Host() {
        // These statics survive between tests in one JVM, so every new Host resets them.
        DocumentHistory.instance = null;
        ReaderController.activeReader = null;
        DocumentReader.readingListeners.clear();
        DocumentReader.statusListeners.clear();
        TextToSpeechService.serviceStopped = true;
    }

    /** The VIEW intent the system sends for a file path or an http URL. */
    public Intent viewIntent(String document) {
        // An http URL becomes the intent data. A path becomes an absolute file URI plus a MIME
        // type guessed from its extension, such as text/plain for notes.txt. setDataAndType sets
        // both because setData and setType each clear the other.
        if (document.startsWith("http")) return new Intent(Intent.ACTION_VIEW, Uri.parse(document), app, TextToSpeechActivity.class);
        Intent intent = new Intent(Intent.ACTION_VIEW, null, app, TextToSpeechActivity.class);
        return intent.setDataAndType(Uri.fromFile(new File(document).getAbsoluteFile()), URLConnection.guessContentTypeFromName(document));
    }

    public Host launch() throws Exception {
        // The app is entered through ValidatePermissionsActivity. Any later screen is started by
        // the app and picked up by startNext while settling.
        start(new Intent(app, ValidatePermissionsActivity.class));
        settle();
        return this;
    }

    /**
     * setup runs create, start, postCreate, resume and visible. The new controller replaces
     * topController, and the previous activity is left in whatever state it was in.
     */
    public void start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        topController = Robolectric.buildActivity(type, intent).setup();
        top = topController.get();
    }

    /**
     * Each 20 ms pass idles the main looper, calls SpeechEngine.answerInit and runs the three
     * handlers. The sleep lets background threads progress. Any handler that acts resets
     * calmSince, so settle returns only after calmMillis with nothing started, answered or
     * delivered.
     */
    public void settle() throws Exception {
        long calmSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - calmSince < calmMillis) {
            shadowOf(Looper.getMainLooper()).idle();
            SpeechEngine.answerInit();
            // The non-short-circuit | makes all three run on every pass, even when the first
            // returns true.
            if (answerPicker() | startNext() | openDocument()) calmSince = System.currentTimeMillis();
            Thread.sleep(20);
        }
    }

    public boolean answerPicker() {
        ShadowActivity shadow = shadowOf(top);
        // Every start is listed here too; only the picker's request is answered.
        ShadowActivity.IntentForResult request;
        // Requests that are not the tree picker are discarded. The loop ends on the picker
        // request, or on null when none is queued.
        while ((request = shadow.getNextStartedActivityForResult()) != null
                && !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.intent.getAction())) { }
        if (folder == null) return false;
        if (request == null) {
            if (!(top instanceof PermissionsActivity) || tapped) return false;
            // The user's part: the working-directory row opens the picker.
            return tapped = ((PermissionsActivity) top).requiredList.getChildAt(0).performClick();
        }
        // The same start is also in the application's list of started activities. Taking it here
        // keeps startNext from seeing it.
        shadowOf(app).getNextStartedActivity();
        folder.mkdirs();
        // Pausing before the result and resuming after it matches a picker covering the screen, so
        // the result arrives between onPause and onResume.
        topController.pause();
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        topController.resume();
        return true;
    }

    /** Once the main screen is up, the document arrives as the system's VIEW intent. */
    public boolean openDocument() {
        if (view == null || !(top instanceof TextToSpeechActivity)) return false;
        // newIntent delivers the intent to the running activity's onNewIntent instead of creating
        // a second activity.
        topController.newIntent(view);
        view = null;
        return true;
    }

    /**
     * The WebView's part, which Robolectric's does not do: the loaded page finishes, and its script
     * hands the body text and title to the app.
     */
    public void loadPage() throws Exception {
        WebView web = top.findViewById(R.id.htmlDocument);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        shadowOf(web).getWebViewClient().onPageFinished(web, page.baseUrl);
        // Closing block tags and br become line breaks, then the head, the tail after body and all
        // remaining tags are removed. For example, <html><body><h1>Hi</h1><p>A</p></body></html>
        // becomes "Hi\nA\n".
        String body = page.data.replaceAll("(?i)</(h[1-6]|p|div|li|tr)>|<br\\s*/?>", "\n")
                .replaceAll("(?s).*<body[^>]*>|</body>.*|<[^>]+>", "");
        // If the page has no title element, the pattern does not match and the whole page text is
        // passed as the title.
        String title = page.data.replaceAll("(?s).*<title>(.*)</title>.*", "$1");
        ((HtmlReader.ContentBridge) shadowOf(web).getJavascriptInterface("INTERFACE")).processContent(body, page.baseUrl, title);
        settle();
    }

    public boolean startNext() throws Exception {
        Intent activity = shadowOf(app).getNextStartedActivity();
        // An activity intent without a component, such as a chooser, is taken off the list but not
        // started, and the pass goes on to services.
        if (activity != null && activity.getComponent() != null) {
            start(activity);
            return true;
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null) return false;
        Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = services.get(type);
        // There is one controller per service class, created on the first start. Later starts
        // reuse it, so the service keeps its state and just receives onStartCommand again.
        if (controller == null) services.put(type, controller = Robolectric.buildService(type, service).create());
        controller.withIntent(service).startCommand(0, ++startId);
        return true;
    }
}
