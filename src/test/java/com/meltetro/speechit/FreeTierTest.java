/*
 * Drives the main screen through Host under Robolectric and checks how the app gates paid
 * features: the drawer's purchase item, saving page ranges from a generated PDF, the reward prompt
 * once the ad counter is set, and the feedback poll shown on resume. Each test starts with launch,
 * which gives the app a fresh working folder and builds a new Host, so static state from earlier
 * tests is cleared. After each test, unbuy drops any purchases the test marked. Small helpers wrap
 * dialog clicks, the save flow, log searches and the spoken-text list, so each test reads as user
 * steps followed by checks on logs, files and dialogs.
 */
package com.meltetro.speechit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.NumberPicker;

import com.google.android.material.navigation.NavigationView;
import com.meltetro.commons.polls.Poll;
import com.meltetro.commons.polls.PollsManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.AppPreferences;
import app.tts.DocumentHistory;
import billing.BillingManager;

/** The free tier and pro from the main screen: licence item, save allowance, reward video, polls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechEngine.class)
public class FreeTierTest {
    /**
     * Holds the work folder and the generated book.pdf or notes.txt. The names are fixed, and
     * newFile rejects a name that already exists, so pdf can run only once per test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Host host;
    TextToSpeechActivity main;

    /**
     * markBought adds to the purchases cleared here. Without this, a later test could start out as
     * pro.
     */
    @After
    public void unbuy() {
        BillingManager.getSubscriptionClient().purchases.clear();
    }

    /**
     * The working directory is set before Host is built, so the app starts with it already chosen.
     * A given document waits in host.view until the main screen is up. main is cast from whatever
     * activity is on top after settling.
     */
    void launch(File document) throws Exception {
        AppPreferences.getInstance().setWorkingDirectory(tmp.newFolder("work").getPath());
        host = new Host();
        if (document != null) host.view = host.viewIntent(document.getPath());
        host.launch();
        main = (TextToSpeechActivity) host.top;
    }

    /**
     * Matches a substring of any message Robolectric captured in this test, so a prefix such as
     * "Subscription consume error" matches whatever product follows it.
     */
    static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * AlertDialog delivers a button click through a handler message. The idle runs that message,
     * so the button's listener, and any dialog or activity it opens, exist before the next
     * assertion.
     */
    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void licenceItemBuysThroughBillingAndShowsPro() throws Exception {
        launch(null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(R.id.buy_pro);
        View banner = main.findViewById(R.id.adView);
        assertEquals(main.getString(R.string.buy_paid), item.getTitle());
        // Without billing, the purchase only logs an error, and both the free-tier title and the
        // banner stay as they were.
        nav.getMenu().performIdentifierAction(R.id.buy_pro, 0);
        host.settle();
        assertTrue(logged("Subscription consume error: Billing unavailable: pro"));
        assertEquals(main.getString(R.string.buy_paid), item.getTitle());
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Once pro is marked bought, the banner hides after settling, but the menu title keeps its
        // free-tier text until a document loads.
        BillingManager.getSubscriptionClient().markBought("pro");
        host.settle();
        assertEquals(View.GONE, banner.getVisibility());
        // The item is refreshed when a document loads, here a new one from the drawer.
        nav.getMenu().performIdentifierAction(R.id.drawer_action_new, 0);
        host.settle();
        // The expected title is built from today's date in the activity's own dateFormat.
        assertEquals(main.getString(R.string.licenced, TextToSpeechActivity.dateFormat.format(new Date())), item.getTitle());
    }

    /**
     * Writes a PDF with one Helvetica line per page, "This is page number i of the book.", placed
     * 72 points in and 600 up, so the reader finds one sentence per page.
     */
    File pdf(int pages) throws Exception {
        File file = tmp.newFile("book.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                    text.beginText();
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                    text.newLineAtOffset(72, 600);
                    text.showText("This is page number " + i + " of the book.");
                    text.endText();
                }
            }
            // Saved while the document is still open, after every page's content stream has been
            // closed by its try block.
            doc.save(file);
        }
        return file;
    }

    /** The save button, the picker set to the one-based page number, OK. */
    Dialog save(int pageNumber) throws Exception {
        // The click creates main.pageNumberDialog, whose view is the NumberPicker set on the next
        // line.
        main.saveButton.performClick();
        ((NumberPicker) shadowOf(main.pageNumberDialog).getView()).setValue(pageNumber);
        click(main.pageNumberDialog, DialogInterface.BUTTON_POSITIVE);
        // Returns the most recent dialog, which is the purchase prompt when the range is over the
        // free allowance. Callers that save within the allowance ignore it.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Looks for "-range-" in file names in the save folder. Picker value n from the first page
     * gives range 0to(n-1), so save(6) gives 0to5. Returns null when the folder is missing or has
     * no match.
     */
    File saved(String range) {
        File[] files = new File(AppPreferences.getInstance().getSaveFolder()).listFiles((dir, name) -> name.contains("-" + range + "-"));
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void savingFivePagesAheadAsksToBuy() throws Exception {
        launch(pdf(8));
        // Six pages, 0to5, bring up the purchase prompt, while five pages in
        // allowanceAndWhatProSkips save at once.
        Dialog purchase = save(6);
        assertEquals(main.getString(R.string.purchase_export_title), shadowOf((AlertDialog) purchase).getTitle());
        // The positive button tries the subscription and the negative one tries the export
        // product. Both fail without billing, so no file is written.
        click(purchase, DialogInterface.BUTTON_POSITIVE);
        assertTrue(logged("Subscription consume error"));
        click(save(6), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(logged("Product consume error: Billing unavailable: export"));
        assertNull(saved("0to5"));

        // The neutral button goes on with the save, and the 0to5 file appears once the background
        // work settles.
        click(save(6), DialogInterface.BUTTON_NEUTRAL);
        host.settle();
        assertNotNull(saved("0to5"));
    }

    @Test
    public void rewardVideoLiftsTheReadingLimit() throws Exception {
        File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "First sentence here. Second one.".getBytes());
        launch(text);
        // A counter of 5 is enough for the read button to show the reward prompt instead of
        // speaking.
        DocumentHistory.getInstance().setAdCounter(5);
        main.readButton.performClick();
        host.settle();
        assertTrue(main.videoRewardDialog.isShowing());
        assertFalse(spoken().contains("First sentence here."));
        click(main.videoRewardDialog, DialogInterface.BUTTON_POSITIVE);
        // Accepting leaves pendingVideoReward set until the video has loaded.
        assertTrue(main.pendingVideoReward);

        // Loading only clears the pending flag. Only the reward callback resets the counter to 0
        // and lets the sentence be spoken.
        main.adsLoader.simulateVideoLoaded();
        assertFalse(main.pendingVideoReward);
        main.adsLoader.simulateVideoRewarded();
        host.settle();
        assertEquals(0, DocumentHistory.getInstance().getAdCounter());
        assertTrue(spoken().contains("First sentence here."));
    }

    /**
     * Reads from the most recently created TextToSpeech instance.
     */
    static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    @Test
    public void allowanceAndWhatProSkips() throws Exception {
        launch(pdf(8));
        // Five pages, 0to4, fit the free allowance and save without a prompt.
        save(5);
        host.settle();
        assertNotNull(saved("0to4"));

        // With pro, all eight pages save without a prompt, and the purchase item does not try
        // billing. An ad counter of 5 neither creates the reward dialog nor stops speech.
        BillingManager.getSubscriptionClient().markBought("pro");
        save(8);
        host.settle();
        assertNotNull(saved("0to7"));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.buy_pro, 0);
        assertFalse(logged("Subscription consume error"));
        DocumentHistory.getInstance().setAdCounter(5);
        main.readButton.performClick();
        host.settle();
        assertNull(main.videoRewardDialog);
        assertFalse(spoken().isEmpty());
    }

    /**
     * Key prefix of the feedback poll in AppPreferences. The suffixes ".last.asked", ".dont.ask"
     * and ".rated" are added to it below.
     */
    static final String POLL = "poll.feedback";

    /**
     * Hours in a day, so resume(8 * DAYS) means the poll was last asked eight days ago.
     */
    static final int DAYS = 24;

    /** Resumes the main screen, the poll last asked that many hours ago; the poll dialog or null. */
    AlertDialog resume(long hoursAgo) {
        // A value of zero or less leaves the stored time alone, so resume(0) checks the time the
        // poll itself just stored.
        if (hoursAgo > 0) AppPreferences.getInstance().setLong(POLL + ".last.asked", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo));
        // Pausing and resuming the same controller, as when the user leaves and returns, is what
        // runs the poll check.
        host.topController.pause().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only while it is showing and carries the poll's title, so an older
        // dialog still returned by ShadowDialog yields null.
        return dialog.isShowing() && "How do you like the app?".equals(shadowOf((AlertDialog) dialog).getTitle()) ? (AlertDialog) dialog : null;
    }

    @Test
    public void duePollIsShownOnResumeAndItsAnswersAct() throws Exception {
        launch(null);
        // Six days ago is not yet due and eight days ago is, which brackets the lapse of 7 that
        // the next test restores.
        assertNull(resume(6 * DAYS));
        click(resume(8 * DAYS), DialogInterface.BUTTON_POSITIVE);
        // A positive answer stores the current time as last asked, so a resume straight after
        // shows nothing.
        long asked = AppPreferences.getInstance().getLong(POLL + ".last.asked", 0);
        assertTrue(System.currentTimeMillis() - asked < 60000);
        assertNull(resume(0));

        // The negative answer sets dont.ask, which keeps even a due poll hidden until the flag is
        // cleared.
        click(resume(8 * DAYS), DialogInterface.BUTTON_NEGATIVE);
        assertNull(resume(8 * DAYS));
        AppPreferences.getInstance().setBoolean(POLL + ".dont.ask", false);

        // Item 1 opens a web page and sets rated. Item 0 opens this package's store listing. Each
        // time, rated is cleared afterwards so the next due resume shows the poll again.
        shadowOf(resume(8 * DAYS)).clickOnItem(1);
        assertEquals("https://example.com/", shadowOf(host.app).getNextStartedActivity().getDataString());
        assertNull(resume(8 * DAYS));
        AppPreferences.getInstance().setBoolean(POLL + ".rated", false);

        shadowOf(resume(8 * DAYS)).clickOnItem(0);
        assertEquals("market://details?id=com.meltetro.speechit", shadowOf(host.app).getNextStartedActivity().getDataString());
        AppPreferences.getInstance().setBoolean(POLL + ".rated", false);

        // The neutral button opens a Feedback dialog. Its positive button starts a chooser, and
        // the mail intent is that chooser's EXTRA_INTENT.
        click(resume(8 * DAYS), DialogInterface.BUTTON_NEUTRAL);
        Dialog mail = ShadowDialog.getLatestDialog();
        assertEquals("Feedback", shadowOf((AlertDialog) mail).getTitle());
        click(mail, DialogInterface.BUTTON_POSITIVE);
        Intent send = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"feedback@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void pollWaitsTwoHoursAndMatchesTheApp() throws Exception {
        launch(null);
        // The poll object comes from the manager's model, so changes made here reach later
        // resumes. The finally block puts lapse and appsRegex back even when an assertion fails.
        Poll poll = PollsManager.getModel().getPoll(POLL);
        String regex = poll.appsRegex;
        try {
            // With lapse 0, only the two-hour wait remains: one hour ago is too soon, and three
            // hours ago is due.
            poll.lapse = 0;
            assertNull(resume(1));
            assertNotNull(resume(3));
            // A pattern that does not match this app's package keeps the poll hidden even when it
            // is due.
            poll.appsRegex = "com\\.other\\..*";
            assertNull(resume(3));
        } finally {
            poll.lapse = 7;
            poll.appsRegex = regex;
        }
    }
}
