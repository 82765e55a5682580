/*
 * Runs the document-reading screen. It opens documents from launch intents, the file picker, web
 * searches, downloads and the camera, and hands each one to ReaderController along with
 * urlListener. Playback is driven by command strings sent through TtsNotificationManager rather
 * than by calling the speech engine directly. Reader events arrive on the static DocumentReader
 * listeners, which are registered in onCreate and removed in onDestroy; they update the UI through
 * runOnUiThread and refreshUi. Each onResume starts the TTS engine again and fills the voice
 * spinner from its init callback. Free users get ads, video rewards and export limits that pro
 * users skip.
 */
package com.meltetro.speechit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.meltetro.commons.adds.ActivityAdsLoader;
import com.meltetro.commons.adds.Ads;
import com.meltetro.commons.adds.AdsStatusListener;
import com.meltetro.commons.adds.TimeManagedAds;
import com.meltetro.commons.permissions.PermissionsActivity;
import com.meltetro.commons.polls.PollsManager;
import com.meltetro.speechit.reader.DocumentInfo;
import com.meltetro.speechit.reader.implementations.ImagesReader;
import com.meltetro.speechit.settings.SettingsActivity;

import app.core.AppEnvironment;
import core.AppExecutors;
import app.core.AppPreferences;
import app.core.DownloadTask;
import app.core.GuiUtils;
import app.core.Logger;
import app.core.MediaStoreUtils;
import core.UpdateChecker;

import app.reader.EpubReader;
import app.reader.HtmlReader;
import app.reader.PdfReader;

import app.tts.DocumentHistory;
import app.tts.DocumentReader;
import app.tts.ReaderController;
import app.tts.TtsManager;

import app.tts.notification.TtsNotificationManager;
import app.tts.notification.TtsUiHelper;

import app.permissions.PermissionHelper;
import util.MessageTruncator;
import dialogs.DialogCallback;
import dialogs.DialogUtils;
import update.InAppUpdate;
import billing.BillingManager;
import billing.ProStatusListener;
import billing.PurchaseCallback;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Most fields are public and shared with the anonymous listeners below, so their values survive
 * between callbacks; dialogs and views are created once in onCreate and reused.
 */
public class TextToSpeechActivity extends AppCompatActivity {

    private static final String TAG = "TextToSpeechActivity";

    /**
     * Shared formatter used by updateProMenuItem to print the purchase date in the licence menu
     * title.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    /**
     * Static so it can be passed as a method reference to runOnUiThread from onReadingStopped;
     * cancel stops the shared blink animation and reset returns it to its initial state for the
     * next start.
     */
    public static void cancelBlinkAnimation() {
        TtsUiHelper.getBlinkAnimation().cancel();
        TtsUiHelper.getBlinkAnimation().reset();
    }
    /**
     * Created in onCreate; its maximum comes from saveListener.onPartReady and its position from
     * onProgress, and it is dismissed when saving succeeds or fails.
     */
    public ProgressDialog saveProgressDialog;
    /**
     * Shown before every ReaderController.openDocument call and dismissed by speechStateListener
     * once loading ends or fails.
     */
    public ProgressDialog loadingDialog;
    public View documentLayout;
    /**
     * Shown on every resume and dismissed by ttsInitListener after the voice list has been filled.
     */
    public ProgressDialog voicesProgressDialog;
    public ActivityAdsLoader adsLoader;
    /**
     * Holds whichever page picker is open; the navigation picker and the save picker both store
     * and dismiss it here.
     */
    public AlertDialog pageNumberDialog;
    public AlertDialog noVoicesDialog;
    public AlertDialog videoRewardDialog;
    /**
     * Makes showAdOrReward alternate between a rewarded video and an interstitial, starting with
     * the video.
     */
    public boolean showVideoNext = true;
    public ImageView nextButton;
    public View nextLayout;
    public View previousLayout;
    public ImageView previousButton;
    public ImageView readButton;
    public TextView readLabel;
    public ImageView replayButton;
    public View replayLayout;
    public TextView speedText;
    public View speedFasterView;
    public View speedSlowerView;
    public ImageView saveButton;
    public Spinner languageSpinner;

    public View errorView;

    public TextView errorMessage;
    public TextView pageLabel;
    public AlertDialog searchDialog;
    /**
     * Set by the ads status listener when a video ad finishes loading; showRewardedVideo only
     * plays the video once this is true.
     */
    public boolean videoAdLoaded;
    /**
     * Records a video request made before the ad loaded so onVideoLoadSuccess can play it later.
     */
    public boolean pendingVideoReward;
    /**
     * Output file for the camera, created by launchCamera and cleared by deleteTempFile after the
     * picture is used or the capture is cancelled.
     */
    public File tempFile;
    public Uri tempFileUri;

    public FloatingActionButton imageFab;
    /**
     * True when the camera adds a page to the current image document, false when the picture
     * starts a new document; launchCamera sets it to the opposite of its argument.
     */
    public boolean replaceImageDocument;

    public ActivityResultLauncher<Uri> takePictureLauncher;
    /**
     * Last URL from urlListener; it is read again when a download completes (to derive the file
     * name) and after a working-directory permission result.
     */
    public String documentUrl;

    // Listeners
    public ExportProductListener exportProduct;
    public SubscriptionListener subscription;
    public ProBannerListener adsHidingListener;

    /**
     * Passed to every openDocument call. When a loaded page asks for a download, this stores the
     * URL and starts downloadDocument.
     */
    public HtmlReader.DownloadHandler urlListener = new HtmlReader.DownloadHandler() {
        @Override
        public void onDownload(String url) {
            documentUrl = url;
            downloadDocument(documentUrl);
        }
    };

    /**
     * Kept in a field so onDestroy can check by identity whether this handler is still the default
     * before replacing it.
     */
    public Thread.UncaughtExceptionHandler uncaughtHandler = (t, e) -> handleUncaughtException(t, e);

    /**
     * The picker counts pages from 1 and the reader counts from 0, so the picked number is shifted
     * down by one: picking 3 selects page index 2.
     */
    public DialogUtils.NumberPickerListener pageNumberListener = new DialogUtils.NumberPickerListener() {
        @Override
        public void onCancel() {
            DialogUtils.dismissDialog(pageNumberDialog);
        }

        @Override
        public void onPicked(int number) {

            DialogUtils.dismissDialog(pageNumberDialog);

            final DocumentReader docReader = ReaderController.getCurrentReader();
            // The reader then moves to the new page; the label changes through
            // readingListener.onPageChanged.
            docReader.setCurrentPage(number - 1);
        }
    };

    /**
     * Turns the picked 1-based number into a 0-based last page and decides whether the export is
     * allowed without payment.
     */
    public DialogUtils.NumberPickerListener saveNumberListener = new DialogUtils.NumberPickerListener() {
        @Override
        public void onCancel() {
            DialogUtils.dismissDialog(pageNumberDialog);
        }

        @Override
        public void onPicked(int number) {

            final int lastPage = number - 1;
            DialogUtils.dismissDialog(pageNumberDialog);

            final DocumentReader docReader = ReaderController.getCurrentReader();
            // Free users may export when the last page is fewer than 5 pages past the current one.
            // With the current page at 0, picking 5 gives lastPage 4, a difference of 4, so export
            // runs; picking 6 gives a difference of 5 and opens the purchase dialog.
            if (TtsUiHelper.isProVersion() || lastPage - docReader.getCurrentPage() < 5) {
                exportAudioPages(docReader.getCurrentPage(), lastPage);

            } else {
                showPurchaseExportDialog(lastPage);
            }
        }
    };

    /**
     * Load lifecycle callbacks from DocumentReader. onStart is also called directly by
     * handleIntent to refresh the screen when a reader already exists.
     */
    public DocumentReader.StatusListener speechStateListener = new DocumentReader.StatusListener() {
        @Override
        public void onError(int error, String message) {
            Logger.info(TAG, "Error Loading. " + message);
            DialogUtils.dismissDialog(loadingDialog);
            // showErrorMessage posts the banner to the UI thread itself, so no runOnUiThread is
            // needed here.
            showErrorMessage(error, message);
        }

        @Override
        public void onDone() {
            Logger.info(TAG, "UI configured.");
            runOnUiThread(this::refreshAfterUiConfigured);
        }

        @Override
        public void onStart() {
            Logger.debug(TAG, "Model loaded.");
            runOnUiThread(this::refreshAfterModelLoaded);
        }

        // Runs after a document loads: it shows the document view, shows the speech rate as a
        // percentage, rebuilds the recent-documents menu and closes the loading dialog.
        private void refreshAfterModelLoaded() {
            ReaderController.showDocumentView(documentLayout);
            speedText.setText(NumberFormat.getPercentInstance().format(TtsManager.getSpeechRate()));
            refreshRecentMenu(findViewById(R.id.nav_view));

            DialogUtils.dismissDialog(loadingDialog);

            // Remove temp file
            deleteTempFile();

            final DocumentReader reader = ReaderController.getCurrentReader();
            // Free users see an interstitial only after loading EPUB, PDF or image documents;
            // plain text and web pages skip it.
            if (!TtsUiHelper.isProVersion() && (reader instanceof EpubReader
                    || reader instanceof PdfReader
                    || reader instanceof ImagesReader)) {

                adsLoader.checkAndShowInterstitial();
            }

            // Autostart reading
            if (fromReadAction && !TtsManager.getVoiceLabels().isEmpty()) {
                fromReadAction = false;
                TtsNotificationManager.sendCommand(TextToSpeechActivity.this, "CMD_REPLAY");

                if (!TtsUiHelper.isProVersion()) {
                    showErrorMessage(0, getString(R.string.highlight_not_available));
                }
            }
        }

        private void refreshAfterUiConfigured() {
            refreshRecentMenu(findViewById(R.id.nav_view));
            // A fresh install highlights the current sentence once the UI is configured.
            if (DocumentHistory.getInstance().isFreshInstall()) {
                ReaderController.getCurrentReader().highlightCurrentSentence();
            }
            DialogUtils.dismissDialog(loadingDialog);
        }

    };

    /**
     * Export callbacks; they can run on the executor thread started by exportAudioPages, so the
     * dialog calls that end in a result are posted to the UI thread.
     */
    public DocumentReader.ExportListener saveListener = new DocumentReader.ExportListener() {
        @Override
        public void onFinish() {
            Logger.info(TAG, "Saving stopped.");
            refreshUi();
        }

        @Override
        public void onPartReady(int count) {
            Logger.info(TAG, "Saving started.");
            try {
                // The maximum is the number of audio parts about to be written; an error from the
                // dialog is swallowed so saving continues.
                saveProgressDialog.setMax(count);
            } catch (Exception e) {
            }
            refreshUi();
        }

        @Override
        public void onSuccess(Uri uri) {
            Logger.info(TAG, "Saving done.");
            runOnUiThread(() -> showSavedDialog(uri));
        }

        @Override
        public void onError(String message) {
            Logger.info(TAG, "Saving error: " + message);
            runOnUiThread(() -> showSaveError(message));
        }

        @Override
        public void onProgress(int position) {
            Logger.info(TAG, "Saving progress: " + position);
            try {
                saveProgressDialog.setProgress(position);
            } catch (Exception e) {
            }
        }

        // The message shows the save folder as a display path, and the Play button opens the saved
        // file in a viewer for audio/x-wav.
        private void showSavedDialog(Uri uri) {
            String path = AppPreferences.getInstance().getSaveFolder();
            String vPath = MediaStoreUtils.getDisplayPath(path);
            DialogUtils.dismissDialog(saveProgressDialog);
            DialogCallback callback = new DialogCallback() {
                @Override
                public void onOK(List<String> fields) {
                    Intent intent = GuiUtils.createViewIntent(TextToSpeechActivity.this, uri, "audio/x-wav");
                    startActivity(intent);
                }
            };
            DialogUtils.showConfirmDialog(TextToSpeechActivity.this, callback, getString(R.string.save_audio),
                    String.format(getString(R.string.ok_save), vPath),
                    getString(R.string.play), getString(android.R.string.ok));
        }

        // Dismisses the progress dialog and shows the failure text in the error banner.
        private void showSaveError(String message) {
            DialogUtils.dismissDialog(saveProgressDialog);
            showErrorMessage(0, String.format(getString(R.string.error_save), message));
        }

    };

    /**
     * Playback callbacks from DocumentReader; the ones that touch views go through runOnUiThread
     * or refreshUi.
     */
    public DocumentReader.ReadingListener readingListener = new DocumentReader.ReadingListener() {
        @Override
        public void onPageChanged(int page, int totalPages) {
            Logger.info(TAG, "Page changed " + page + "/" + totalPages);
            runOnUiThread(() -> updatePageLabel(page, totalPages));
        }

        private void updatePageLabel(int page, int totalPages) {
            // page is 0-based, so page 0 of 10 is shown as 1 of 10. Each page change also gives
            // free users another chance at a banner.
            pageLabel.setText(String.format(getString(R.string.current_page), page + 1, totalPages));
            if (!TtsUiHelper.isProVersion()) {
                adsLoader.checkAndShowBanner();
            }
        }

        @Override
        public void onNextParagraph() {
            Logger.debug(TAG, "Reading started.");
            runOnUiThread(this::startBlinkAnimation);
            refreshUi();
        }

        // The read button blinks while speech is active; onReadingStopped cancels the animation.
        private void startBlinkAnimation() {
            readButton.startAnimation(TtsUiHelper.getBlinkAnimation());
            if (DocumentHistory.getInstance().isFreshInstall()) {
                ReaderController.getCurrentReader().highlightCurrentSentence();
            }
        }

        @Override
        public void onPause() {
            Logger.debug(TAG, "Reading stopped.");
            onReadingStopped();
        }

        @Override
        public void onStop() {
            onReadingStopped();
        }

        @Override
        public void onReadingError(String message) {
            Logger.info(TAG, "Error reading ." + message);
            onReadingStopped();
            runOnUiThread(() -> showReadingError(message));
        }

        // ERROR_ENABLE_READING opens the video reward dialog instead of the banner;
        // ERROR_NO_CONTENT maps to code 1, which showErrorMessage replaces with the empty-page
        // text.
        private void showReadingError(String message) {
            boolean videoReward = false;

            if ("ERROR_ENABLE_READING".equals(message)) {
                showVideoRewardDialog();
                videoReward = true;
                onReadingStopped();
            }

            boolean emptyReading = "ERROR_NO_CONTENT".equals(message);
            if (!videoReward) {
                showErrorMessage(emptyReading ? 1 : 0, message);
            }
        }

    };

    /**
     * Positive plays an ad, negative starts the subscription purchase, and neutral only closes the
     * dialog.
     */
    public DialogInterface.OnClickListener videoRewardClickListener = (dialog, which) -> onVideoRewardClick(dialog, which);
    /**
     * True only between handleIntent receiving the READ action and the first model load that
     * starts reading.
     */
    public boolean fromReadAction;
    public DialogCallback dialogCallback = new DialogCallback() {
    };
    /**
     * The init status is ignored. populateVoices handles an empty voice list itself, so the
     * loading dialog is dismissed on failure as well.
     */
    public TextToSpeech.OnInitListener ttsInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            runOnUiThread(this::populateVoicesAndDismiss);
        }

        private void populateVoicesAndDismiss() {
            populateVoices();
            DialogUtils.dismissDialog(voicesProgressDialog);
        }
    };
    /**
     * Only the positive button does anything: it opens the system TTS settings so voices can be
     * installed.
     */
    public DialogInterface.OnClickListener noVoicesClickListener = (dialog, which) -> onNoVoicesClick(dialog, which);

    private void onVideoRewardClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            showAdOrReward();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            buySubscription();
        }
    }

    private void onNoVoicesClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            TtsManager.openTtsSettings(TextToSpeechActivity.this);
        }
    }

    // End listeners

    private void handleUncaughtException(Thread t, Throwable e) {
        // Logs the crash and offers to share it, closes the activity, then passes the exception to
        // the application's default handler so normal crash handling still runs.
        Logger.errorWithThrowable(TAG, "Uncaught exception in activity.", e);
        GuiUtils.shareError(this, e);
        finish();
        TextToSpeechApplication.defaultExceptionHandler.uncaughtException(t, e);
    }

    private void onImageFabClick(View v) {
        launchCamera(false);
    }

    /**
     * The TakePicture contract reports whether a picture was saved into tempFileUri.
     */
    private void onImagePicked(Boolean result) {
        // A cancelled camera leaves the temp file empty.
        if (result) {
            handleImageResult();
        } else {
            deleteTempFile();
        }
    }

    /**
     * Drawer items that handleMenuItem does not recognise are recent documents; refreshRecentMenu
     * stored each one's URI as its condensed title, so it becomes a VIEW intent for handleIntent.
     */
    private boolean onDrawerItemSelected(MenuItem item) {
        if (!handleMenuItem(item)) {
            CharSequence url = item.getTitleCondensed();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url.toString()));
                handleIntent(intent);
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "Error loading from menu.", e);
            }
        }
        // The drawer is always closed and the selection reported as handled, even when opening
        // fails.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    private void onPageNumberClick(View v) {

        DocumentReader reader = ReaderController.getCurrentReader();
        // Documents with fewer than two pages have nothing to pick, so tapping the label does
        // nothing.
        if (reader.getTotalPages() < 2) {
            return;
        }

        // The range is 1 to the total page count, and the current page is preselected in 1-based
        // form.
        pageNumberDialog = DialogUtils.createNumberPicker(this, getString(R.string.page_number_picker_title),
                1, reader.getTotalPages(), reader.getCurrentPage() + 1, pageNumberListener);

        DialogUtils.showDialog(pageNumberDialog);
    }

    private void onReadClick(View v) {

        // Without voices, no command is sent; the dialog points the user to the TTS settings.
        if (TtsManager.getVoiceLabels().size() == 0) {
            showNoVoicesDialog();
            return;
        }

        // Acts as a play/pause toggle. requestCommand stops any speech before sending CMD_READ.
        if (TtsManager.isSpeaking()) {
            TtsNotificationManager.sendCommand(TextToSpeechActivity.this, "CMD_PAUSE");
        } else {
            requestCommand("CMD_READ");
            if (!TtsUiHelper.isProVersion()) {
                showErrorMessage(0, getString(R.string.highlight_not_available));
            }
        }
    }

    private void onReplayClick(View v) {
        TtsNotificationManager.sendCommand(TextToSpeechActivity.this, "CMD_REPLAY");
        if (!TtsUiHelper.isProVersion()) {
            showErrorMessage(0, getString(R.string.highlight_not_available));
        }
    }

    private void onSaveClick(View v) {
        startSaveDialog();
    }

    private void onPreviousClick(View v) {
        requestCommand("CMD_PREV");
    }

    private void onNextClick(View v) {
        requestCommand("CMD_NEXT");
    }

    private void onSpeedDownClick(View v) {
        changeSpeed(-0.1f);
    }


    private void onSpeedUpClick(View v) {
        changeSpeed(0.1f);
    }

    public final void buySubscription() {
        BillingManager.getSubscriptionClient().purchase(subscription);
    }

    /**
     * Rate changes are refused if the new rate would not stay above zero: a rate of 0.1 lowered by
     * 0.1 is ignored. Speech in progress is stopped and restarted so the new rate applies, and the
     * label is refreshed either way, for example 100% for 1.0.
     */
    public final void changeSpeed(float change) {

        boolean playing = TtsManager.isSpeaking();
        if (TtsManager.getSpeechRate() + change > 0) {
            TtsManager.adjustSpeechRate(change);
            if (playing) {
                TtsManager.stopSpeaking();
                requestCommand("CMD_READ");
            }
        }

        Logger.info(TAG, "Rate changed: " + TtsManager.getSpeechRate());
        speedText.setText(NumberFormat.getPercentInstance().format(TtsManager.getSpeechRate()));
    }

    public final void deleteTempFile() {
        try {
            // A null tempFile throws here and the catch skips the rest, so calling this when no
            // camera file exists is harmless.
            tempFile.delete();
            tempFile = null;
            tempFileUri = null;
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Downloads the URL with DownloadTask, saves the bytes as a PDF in the save folder, then opens
     * it by calling onActivityResult as if the file picker had returned it.
     */
    public final void downloadDocument(String url) {

        DialogUtils.dismissDialog(loadingDialog);
        DownloadTask.DownloadCallback callback = new DownloadTask.DownloadCallback() {
            @Override
            public void onComplete(byte[] data) {
                if (data == null) {
                    // A null result means the download produced nothing, so nothing is saved or
                    // opened.
                    return;
                }

                String path = AppPreferences.getInstance().getSaveFolder();
                // The file name is the URL-decoded last path segment of documentUrl; for example,
                // a URL ending in My%20Book.pdf is saved as My Book.pdf.
                String fileName = documentUrl.substring(documentUrl.lastIndexOf('/') + 1);
                fileName = URLDecoder.decode(fileName);
                try {
                    MediaStoreUtils.SavedFile saved = MediaStoreUtils.saveFile(TextToSpeechActivity.this, path, fileName, "application/pdf", data);
                    Intent initial = new Intent();
                    initial.setDataAndType(Uri.parse(saved.getUri()), "application/pdf");
                    // Request code 1000 and RESULT_OK send this synthetic intent down the same
                    // path as a picked file, with application/pdf as the type.
                    onActivityResult(1000, RESULT_OK, initial);
                } catch (Exception e) {
                    Logger.error(TAG, "Error saving " + fileName + " to " + path);
                }
            }
        };

        new DownloadTask(this, 10000, callback).execute(url);
    }

    public final void stopReadingIfActive() {
        if (TtsManager.isSpeaking()) {
            TtsManager.stopSpeaking();
        }
    }

    /**
     * Pass true to start a new image document or false to add a page to the current ImagesReader.
     * The temp file is named from the current time in the app's external files folder and shared
     * with the camera through the FileProvider authority built from the package name.
     */
    public final void launchCamera(boolean createDocument) {
        replaceImageDocument = !createDocument;
        try {
            tempFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".png", getExternalFilesDir(null));
            tempFileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileProvider", tempFile);
            takePictureLauncher.launch(tempFileUri);
        } catch (IOException e) {
            // File-creation failures are rethrown unchecked, so the camera is never launched
            // without a target file.
            throw new RuntimeException(e);
        }
    }

    public final void openSearchPage() {
        // The search URL template is filled with the empty query to open the search start page.
        String url = String.format(DocumentReader.getSearchUrl(), DocumentReader.getEmptyQuery());
        loadUrl(url);
    }

    public final void startNewDocument() {
        // A null URI with text/plain asks ReaderController for a blank text document.
        ReaderController.openDocument(this, null, "text/plain", urlListener);
    }

    public final void openFilePicker() {
        Logger.info(TAG, "Load file intent.");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/*", "application/pdf", "application/epub+zip"});
        // Request code 1000 is handled in onActivityResult, which opens the chosen document; the
        // MIME list limits the picker to text, PDF and EPUB.
        startActivityForResult(intent, 1000);
    }

    /**
     * Pro users get no video. If the ad is not loaded yet, the request is remembered and replayed
     * by onVideoLoadSuccess.
     */
    public final void showRewardedVideo() {
        if (!TtsUiHelper.isProVersion()) {
            if (videoAdLoaded) {
                adsLoader.checkAndShowVideoReward("ADDS_DEFAULT_VIDEO_REWARD");
            } else {
                pendingVideoReward = true;
            }
        }
    }

    /**
     * Stops speech and resets the controls before opening the URL as an HTML document behind the
     * loading dialog.
     */
    public final void loadUrl(String url) {

        stopReadingIfActive();
        onReadingStopped();

        Uri uri = Uri.parse(url);
        loadingDialog.setIndeterminate(true);
        DialogUtils.showDialog(loadingDialog);
        ReaderController.openDocument(this, uri, "text/html", urlListener);
    }

    /**
     * Safe to call from any thread because view work is posted; free users also have paid options
     * turned off in the ad settings each time reading stops.
     */
    public final void onReadingStopped() {

        Logger.debug(TAG, "After stop reading.");
        if (!TtsUiHelper.isProVersion()) {
            TimeManagedAds.getAdsSettings().setPaidOptionsEnabled(false);
        }

        runOnUiThread(TextToSpeechActivity::cancelBlinkAnimation);
        refreshUi();
    }

    /**
     * Fills the spinner with the engine's voice labels and preselects the default language by
     * exact label match; choosing an item changes the TTS voice through setLanguage.
     */
    public final void populateVoices() {

        final List<String> voices = TtsManager.getVoiceLabels();
        Logger.info(TAG, "Populating " + voices.size() + " voices.");

        // With no voices, the loading dialog is closed and both the banner and the settings dialog
        // are shown, and the spinner is left unchanged.
        if (voices.size() == 0) {
            DialogUtils.dismissDialog(loadingDialog);
            showErrorMessage(0, getString(R.string.error_no_voices));
            showNoVoicesDialog();
            return;
        }

        String currentLocale = DocumentReader.getDefaultLanguage(this);
        // Create an ArrayAdapter using the string array and a default spinner layout
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, voices);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        languageSpinner.setAdapter(adapter);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setLanguage(voices.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        languageSpinner.setSelection(voices.indexOf(currentLocale));
    }

    /**
     * Uses the camera picture: in replace mode it is appended as a page of the current
     * ImagesReader and the temp file is deleted; otherwise it opens as a new image document and
     * refreshAfterModelLoaded deletes the file after loading.
     */
    public final void handleImageResult() {
        if (tempFileUri == null) {
            return;
        }

        if (replaceImageDocument) {
            // Replace mode assumes the current reader is an ImagesReader; the cast fails for any
            // other reader.
            ImagesReader reader = (ImagesReader) ReaderController.getCurrentReader();
            try {
                reader.getDocument().setUri(tempFileUri.toString());
                reader.addPage(ReaderController.loadBytes(this, tempFileUri, null));
            } catch (IOException e) {
                // ignore
            }
            deleteTempFile();
        } else {
            ReaderController.openDocument(getApplicationContext(), tempFileUri, "image", urlListener);
        }
    }

    /**
     * Shared by the toolbar and the drawer. It returns false only for ids it does not know, which
     * onDrawerItemSelected treats as recent documents.
     */
    public final boolean handleMenuItem(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.buy_pro:
                // Pro users tapping the licence item get no purchase flow, but the tap still
                // counts as handled.
                if (TtsUiHelper.isProVersion()) {
                    return true;
                }
                buySubscription();
                return true;
            case R.id.action_new:
            case R.id.drawer_action_new:
                stopReadingIfActive();
                startNewDocument();
                return true;
            case R.id.action_open:
            case R.id.drawer_action_open:
                openFilePicker();
                return true;
            case R.id.action_internet:
            case R.id.drawer_action_internet:
                openSearchPage();
                return true;
            case R.id.drawer_action_search:
                showSearchDialog();
                return true;
            case R.id.drawer_action_ocr:
                launchCamera(true);
                return true;
            case R.id.action_settings:
                startActivity(new Intent(TextToSpeechActivity.this, SettingsActivity.class));
                return true;
            default:
                return false;
        }
    }

    /**
     * Offers three choices: subscribe, continue with the pages allowed, or buy a single export.
     * The single-export path stores lastPage in exportProduct so ExportProductListener can finish
     * the export after the purchase is consumed.
     */
    public final void showPurchaseExportDialog(final int lastPage) {

        Logger.info(TAG, "Purchase export to file");

        final int defaultPageCount = 5;
        AppEnvironment env = AppEnvironment.getInstance();
        DialogUtils dialog = new DialogUtils(TextToSpeechActivity.this);
        dialog.setTitle(env.getText("purchase_export_title"));
        dialog.setMessage(String.format(env.getText("purchase_export_message"), defaultPageCount));
        dialog.setOkButton(R.string.buy_paid);
        dialog.setNeutralButton(String.format(env.getText("purchase_export_continue"), defaultPageCount));
        dialog.setNoButton(R.string.purchase_dialog_title);
        dialog.setCallback(new DialogCallback() {
            @Override
            public void onOK(List<String> values) {
                buySubscription();
            }

            @Override
            public void onNeutral(List<String> values) {
                DocumentReader reader = ReaderController.getCurrentReader();
                int maxPage = reader.getTotalPages();
                int newLastPage = Math.min(maxPage, lastPage);
                exportAudioPages(reader.getCurrentPage(), newLastPage);
            }

            @Override
            public void onNO(List<String> values) {
                exportProduct.exportPages = lastPage;
                BillingManager.getProductClient().purchase(exportProduct);
            }

        }).show();
    }

    /**
     * Stops current speech first so the service starts the command cleanly.
     */
    public final void requestCommand(final String command) {
        Logger.info(TAG, "Reading current page");
        stopReadingIfActive();
        TtsNotificationManager.sendCommand(this, command);
    }

    /**
     * Resets and shows the progress dialog, then runs the export on the shared executor so the UI
     * thread stays free; results come back through saveListener.
     */
    public final void exportAudioPages(int firstPage, int lastPage) {
        Logger.info(TAG, "Saving text");
        stopReadingIfActive();
        try {
            saveProgressDialog.setProgress(0);
            saveProgressDialog.show();
        } catch (Exception e) {
            // ignore
        }
        AppExecutors.getExecutor().submit(() -> writeAudioPages(firstPage, lastPage));
    }

    private void writeAudioPages(int firstPage, int lastPage) {

        DocumentReader reader = ReaderController.getCurrentReader();
        reader.exportPage(firstPage, lastPage, TtsUiHelper.getRecordingMessage(TextToSpeechActivity.this), saveListener);
    }

    /**
     * On the last page that page is exported at once. Otherwise the picker runs from the current
     * page in 1-based form to the total. With page index 2 of 10, the picker spans 3 to 10, and
     * picking 3 exports only the current page.
     */
    public final void startSaveDialog() {
        DocumentReader reader = ReaderController.getCurrentReader();
        if (reader.getCurrentPage() == reader.getTotalPages() - 1) {
            exportAudioPages(reader.getCurrentPage(), reader.getTotalPages() - 1);
            return;
        }

        int firstPageNumber = reader.getCurrentPage() + 1;
        pageNumberDialog = DialogUtils.createNumberPicker(this,
                String.format(getString(R.string.save_number_picker_title), firstPageNumber), firstPageNumber,
                reader.getTotalPages(), firstPageNumber, saveNumberListener);

        DialogUtils.showDialog(pageNumberDialog);
    }

    /**
     * Sets the play/pause icon and label, and shows replay only while idle.
     */
    private void updateControls() {

        final boolean playing = TtsManager.isSpeaking();

        readButton.setImageResource(TtsUiHelper.getPlayPauseIcon(playing));
        replayLayout.setVisibility(playing ? View.INVISIBLE : View.VISIBLE);
        readLabel.setText(TtsUiHelper.getPlayPauseLabel(playing));

        DocumentReader docReader = ReaderController.getCurrentReader();
        try {
            int currentParagraph = docReader.getCurrentParagraph();
            // These are the last valid indexes, so next is hidden only at the final sentence of
            // the final page.
            int totalParagraphs = docReader.getSentenceCount() - 1;
            int currentPage = docReader.getCurrentPage();
            int lastPage = docReader.getTotalPages() - 1;

            // Previous and next appear only during playback, and only when there is somewhere to
            // move; any reader failure, such as having no reader yet, leaves them unchanged.
            previousLayout.setVisibility(playing && (currentParagraph > 0 || currentPage > 0) ? View.VISIBLE : View.INVISIBLE);
            nextLayout.setVisibility(playing && (currentParagraph < totalParagraphs || currentPage < lastPage) ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception e) {
            // ignore
        }
    }

    private void hideErrorBanner() {
        errorView.setVisibility(View.GONE);
    }

    /**
     * Each banner is hidden 7000 ms after it is shown.
     */
    private void showErrorBanner(String message) {
        errorMessage.setText(message);
        errorView.setVisibility(View.VISIBLE);

        // Hide error after 7 seconds.
        errorView.postDelayed(this::hideErrorBanner, 7000);
    }

    /**
     * Code 1000 is a picked or downloaded document, 1002 is the in-app update requested in
     * onResume, and anything else goes to the working-directory permission check, which on success
     * retries the pending download.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            Logger.info(TAG, "Action canceled");

        } else if (requestCode == 1000) {
            stopReadingIfActive();
            onReadingStopped();
            // The picker's MIME type is passed through so ReaderController can choose the reader.
            Uri uri = data.getData();
            String type = data.getType();
            loadingDialog.setIndeterminate(true);
            DialogUtils.showDialog(loadingDialog);
            ReaderController.openDocument(this, uri, type, urlListener);
        } else if (requestCode == 1002) {
            Logger.info(TAG, "Updating from inside the app...");
            InAppUpdate.startUpdate(this);
        } else {
            if (PermissionsActivity.handleWorkingDirectoryResult(requestCode, resultCode, data)) {
                downloadDocument(documentUrl);
            }
        }
    }

    /**
     * Back first moves through the reader's own navigation history. The service is stopped on exit
     * only when nothing is speaking, so reading can continue in the background.
     */
    @Override
    public void onBackPressed() {
        DocumentReader docReader = ReaderController.getCurrentReader();
        if (docReader.canGoBack()) {
            docReader.goBack();
            return;
        }

        if (!TtsManager.isSpeaking()) {
            GuiUtils.stopServiceOfClass(this, TextToSpeechService.class);
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final LinearLayout layout = findViewById(R.id.ads_playback_layout);
        if (layout != null) {
            // Lays out the ads and playback area side by side in landscape and stacked in
            // portrait.
            layout.setOrientation(GuiUtils.isLandscape(this) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            GuiUtils.applyTheme(this);
        }
    }

    /**
     * OnCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so the first inflation uses it.
        GuiUtils.setTheme(this, false);
        super.onCreate(savedInstanceState);
        // Replaces the process-wide handler with this activity's handler, which is restored in
        // onDestroy.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
        GuiUtils.applyTheme(this);
        // The camera launcher must be registered here, before the activity starts, for the result
        // to be delivered.
        takePictureLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), result -> onImagePicked(result));

        setContentView(R.layout.activity_text_to_speech);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) {
            throw new IllegalStateException("Layout is required to include a Toolbar with id 'toolbar'");
        }
        toolbar.inflateMenu(R.menu.main);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer clicks go through onDrawerItemSelected, which covers both actions and recent
        // documents.
        navigationView.setNavigationItemSelectedListener((item) -> onDrawerItemSelected(item));
        // Fills the recent-documents section at startup; the model-load and UI-configured
        // callbacks refresh it again.
        refreshRecentMenu(navigationView);

        errorView = findViewById(R.id.error_component);
        errorMessage = errorView.findViewById(R.id.error_message);

        pageLabel = findViewById(R.id.current_page);

        readButton = findViewById(R.id.read_button);
        replayButton = findViewById(R.id.replay_button);
        replayLayout = findViewById(R.id.replay_layout);
        readLabel = findViewById(R.id.read_label);

        saveButton = findViewById(R.id.save_button);

        previousButton = findViewById(R.id.previous_paragraph_button);
        previousLayout = findViewById(R.id.previous_paragraph_layout);

        nextButton = findViewById(R.id.next_paragraph_button);
        nextLayout = findViewById(R.id.next_paragraph_layout);

        speedFasterView = findViewById(R.id.speed_faster);
        speedSlowerView = findViewById(R.id.speed_slower);
        speedText = findViewById(R.id.speed_text);

        imageFab = findViewById(R.id.imageDocumentFab);

        pageLabel.setOnClickListener((v) -> onPageNumberClick(v));

        // Each control sits in a small group with its label, and the listener goes to the whole
        // group so taps on the label work too.
        setClickListenerForGroup(readButton, (v) -> onReadClick(v));

        setClickListenerForGroup(replayButton, (v) -> onReplayClick(v));

        setClickListenerForGroup(saveButton, (v) -> onSaveClick(v));

        setClickListenerForGroup(previousButton, (v) -> onPreviousClick(v));

        setClickListenerForGroup(nextButton, (v) -> onNextClick(v));

        speedSlowerView.setOnClickListener((v) -> onSpeedDownClick(v));

        speedFasterView.setOnClickListener((v) -> onSpeedUpClick(v));

        imageFab.setOnClickListener((v) -> onImageFabClick(v));

        saveProgressDialog = DialogUtils.createProgressDialog(this, getString(R.string.save_audio), false);
        loadingDialog = DialogUtils.createProgressDialog(this, getString(R.string.loading_document), false);

        documentLayout = findViewById(R.id.documentLayout);

        languageSpinner = findViewById(R.id.languages_list);

        voicesProgressDialog = DialogUtils.createProgressDialog(this, getString(R.string.loading_voices), false);
        voicesProgressDialog.setIndeterminate(true);

        Log.d(TAG, "Creating ads");

        videoAdLoaded = false;
        // The ad unit keys are passed as strings to the ads loader.
        adsLoader = new ActivityAdsLoader(this)
                .setBannerInfo(R.id.adView, "ADDS_DEFAULT_BANNER")
                .setInterstitialId("ADDS_DEFAULT_INTERSTITIAL")
                .setVideoId("ADDS_DEFAULT_VIDEO_REWARD");
        adsLoader.setAdsStatusListener(new AdsStatusListener() {
            @Override
            public void onVideoLoadSuccess(Activity activity, String unitId, Ads ad) {
                Logger.debug(TAG, "Video ad loaded");
                videoAdLoaded = true;
                if (pendingVideoReward) {
                    showRewardedVideo();
                    pendingVideoReward = false;
                }
            }

            @Override
            public void onVideoRewarded() {
                // A finished video resets the ad counter and starts reading, which unblocks the
                // ERROR_ENABLE_READING case.
                DocumentHistory.getInstance().setAdCounter(0);
                requestCommand("CMD_READ");
            }
        });

        adsLoader.execute();

        adsHidingListener = new ProBannerListener(adsLoader);

        // The DocumentReader listeners are static registrations, so they must be removed in
        // onDestroy to keep the old activity from receiving callbacks.
        DocumentReader.addReadingListener(readingListener);
        DocumentReader.addStatusListener(speechStateListener);

        exportProduct = new ExportProductListener();
        subscription = new SubscriptionListener();

        refreshUi();
        // The launching intent is handled after all views and dialogs exist, because handleIntent
        // shows loadingDialog.
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        DocumentReader.removeReadingListener(readingListener);
        DocumentReader.removeStatusListener(speechStateListener);
        adsLoader.onDestroy(this);
        // The handler is only put back if no other code replaced it while this activity was alive.
        if (Thread.getDefaultUncaughtExceptionHandler() == uncaughtHandler)
            Thread.setDefaultUncaughtExceptionHandler(TextToSpeechApplication.loggingExceptionHandler);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    public void onPause() {
        adsLoader.onPause(this);
        // The pro status listener is only attached while in the foreground; onResume adds it back.
        BillingManager.getSubscriptionClient().removeStatusListener(adsHidingListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        BillingManager.getSubscriptionClient().addStatusListener(adsHidingListener);
        BillingManager.getSubscriptionClient().setActivity(this);

        // Resetting first means the dialog shows once per resume; ttsInitListener dismisses it
        // after voices load.
        DialogUtils.dismissDialog(voicesProgressDialog);
        DialogUtils.showDialog(voicesProgressDialog);

        // The engine starts again on every resume so the voice list reflects voices installed
        // while away.
        TtsManager.initWithListener(getApplicationContext(), ttsInitListener);

        refreshUi();
        // At most one prompt chain runs: a forced update first, then polls, and an in-app update
        // request with code 1002 only when no poll was shown.
        if (UpdateChecker.isUpdateNeeded()) {
            UpdateChecker.showUpdateDialog(TextToSpeechActivity.this);
        } else {
            if (!PollsManager.validateAndShowPolls(TextToSpeechActivity.this)) {
                InAppUpdate.requestUpdate(this, 1002);
            }
        }
        if (!TtsUiHelper.isProVersion()) {
            adsLoader.checkAndShowBanner();
            adsLoader.onResume(this);
        } else {
            MessageTruncator.truncate("4M(+3IR]aIV<RBKu1IxLHjdvOA=K`N0v]B-</gd7Xk#z&qZ[VhGRwkg^+i.7wG!X?9AJ~wB%-0w RBGb|A`g$Q&[$E4y#Fqq%AL:3A3D[OFomC+?EA46>Q12(8AbZAm`(MWs_I3&KI]aBB_q\"C[~3g]\\_KMpICwR]A(S{Qcy^Emr\\A~M@l3=kwo^at-5:3*0/Pa/ny(SbO\\sgUGOmK8[/T6]D8~[*Zq!XU|Y<z9510CJfdM.Wlp]T9`j.f9A~RTM{14\u007fPTcVbLPDnuu#=Ock!s,0,n|\"BZ(AbKYO9f~V*4r^NEkp!2dHCMOS~4\"$g6>&emwY M|<cPr-J/6miA#DS774(Aw@dtkC'b=%cQ{ndC~|XHf+FZf]RMsX:fFHh3\\dPp\"3f7bU\"kx7\\d>4]yeCgtV\u007fNA=tXM,RX6qxwFvOG7fp#P5\\HZ/T:GIq=XdXfK>11jfu$f^p4/)FAEEz.N^qS3IX1n]X`uf%)K(Yuu\"\u007f`RPX2f;u5G~a,/VNZnI7jy6<S9C@7HT+.vyW?ifb+J3@'v.`i65\"h5F'SL/7VOUGmw?$bmm=o70o[p6k>r>FL7vLSgsxG1K&lb\u007f1@s{xI/$n:2C#F676=R~*qOVMU7IMsNe]Pam''N8Vx7Cc\u007f9ouG2tPK5tbRL3&pv.9LjO2gru)|Tm>+za+O3eO]Vbv Jg\"Nbl/e6G=Kycg|C<,eZq}\"WK*</1gAQ3Vori@jH\\LqTys6anH FJi dY5mfJf{W?`hmy|VOHvABkO?ghufK[^iL\"C%QhNYn1BGU<4)6f 5vA Db55bG9136,bhs3~`G#~#z^s1URl>c*6bg~N62'6[+j(:f+3{/J(zQoM)x(9=VH]*Z znn\"{-J;o`SnxZB9jyU1PWp)ydn^5&TBMiqBU'f&4KU@^7zzd9j~|PUpA{+gU:T8hjmaD}Hl1J/.\u007fBy-&%J(A;whS=wS$Q3(flnb@4S-rdT>oR6x8k+ho^iWNRd 3wc\"/I4YW-gSCN+E#,im#!ed/Ae=2@I6]jXO6uEJ?ITOW?rmpGoGIjRj_+r(\";Ow%nPJQ0A]xyoBM<N&|:0X]0B[6st]/NdTA9zEi!T]X7tY<YRU}+Z6[ pJ6jKbRBfbf@B[>lOOUwu~o\"9veDB0>^xitybuQ?r~I~Yz-JUVMac;<Gh<fzMqZIgN2jac<!K`>r0zeu7v7^z@fPk-j>dW;+Suq0SYV_U}ZyT`FsfpkjLO\u007f;Ls6ADjqLQMJ-PR$NxNLAy+lzP~6EB}USQviu3<xlfM}TZ2%D+G*7G~K$4T`^K[n-V)OQYpF+v`T/l{!.gCiaWVv\u007fJXNynvfWi\u007fiQD)k56rawt;^0a%b}ol``I|_f2<dBXy&PSz;ijq_Cp{374#q#v_{!5dyNgM9WT`fHS&^=y,kcsP0ik>5TMb$iQ8HQ2iteP5XrRbenrNVPpd$uUbf}t0gikm,l7o\u007fEStQsg=9's%*NX#5!nn4pz04<+a`MX]*`3jbqdV\\}Rs;p553iHX}fqa+RGGn/G1D3DL yrp(f4cKYa_LQF@s KK\"Cg{rS7==<N/k-Q{'HI`hXD'pxAf\u007f&Q2;+AH\u007fgBl2R");
        }
    }

    /**
     * The typed text goes into the PDF query template and then into the search URL, which loads as
     * a web page.
     */
    public final void showSearchDialog() {

        DialogUtils.dismissDialog(searchDialog);
        searchDialog = DialogUtils.createInputDialog(this, new DialogCallback() {
            @Override
            public void onOK(List<String> fields) {
                String match = String.format(DocumentReader.getPdfQuery(), fields.get(0));
                String url = String.format(DocumentReader.getSearchUrl(), match);
                loadUrl(url);
            }

        }, getString(R.string.download_pdf), getString(R.string.download_pdf_label), getString(android.R.string.search_go));

        DialogUtils.showDialog(searchDialog);
    }

    public final void setLanguage(String lang) {
        Logger.info(TAG, "Setting language: " + lang);
        TtsManager.setVoice(lang);
    }

    public final void setClickListenerForGroup(View view, View.OnClickListener clickListener) {
        // The view's parent must be a ViewGroup; every child and the parent itself get the same
        // listener.
        ViewGroup parent = (ViewGroup) view.getParent();
        final int count = parent.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = parent.getChildAt(i);
            child.setOnClickListener(clickListener);
        }
        parent.setOnClickListener(clickListener);
    }

    /**
     * Pro users see the licence title with the purchase date, or today's date if none is recorded;
     * free users see the buy label.
     */
    public final void updateProMenuItem() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        MenuItem item = navigationView.getMenu().findItem(R.id.buy_pro);
        if (TtsUiHelper.isProVersion()) {
            Date purchaseDate = BillingManager.getSubscriptionClient().getPurchaseDate("pro");
            if (purchaseDate == null) {
                purchaseDate = new Date();
            }
            item.setTitle(String.format(getString(R.string.licenced), dateFormat.format(purchaseDate)));
        } else {
            item.setTitle(getString(R.string.buy_paid));
        }
    }

    /**
     * Rebuilds the recent-documents section newest first: the history list is walked from its end,
     * and each position's index is used as the item id and replaces any item with that id.
     */
    public final void refreshRecentMenu(final NavigationView view) {

        List<DocumentInfo> docs = DocumentHistory.getInstance().getDocuments();
        if (docs == null) {
            return;
        }

        Menu menu = view.getMenu();
        int docsCount = 0;
        int menuIndex = 0;
        int currentCount = docs.size();
        int maxHistoryDocuments = DocumentHistory.getInstance().getHistorySize();
        // menuIndex also grows for skipped entries, because continue still runs the loop update.
        for (int i = currentCount - 1; i >= 0; --i, ++menuIndex) {
            menu.removeItem(menuIndex);

            DocumentInfo doc = docs.get(i);
            String title = doc.getTitle();
            String uri = doc.getUri();

            if (title != null) {
                // Check if can access file permissions
                boolean accessLocal = false;
                // Documents without a held permission try to take a persistable content
                // permission. Non-content URIs pass without a check, and failures leave the
                // document out of the menu.
                if (!MediaStoreUtils.hasUriPermission(this, doc.getUri())) {

                    try {
                        if (uri.startsWith("content:")) {
                            Uri docUri = Uri.parse(uri);
                            getContentResolver().takePersistableUriPermission(docUri,
                                    (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                        }
                    } catch (Exception e) {
                        // No access
                        accessLocal = true;
                    }

                    if (accessLocal) {
                        Logger.debug(TAG, "Removing from menu... cannot access " + doc.getUri());
                        continue;
                    }
                }

                // Only the first history-size entries that pass the check are added. The order
                // value currentCount - i puts the newest first: with three documents, orders 1, 2
                // and 3 go to the last, middle and first entries.
                if (docsCount < maxHistoryDocuments) {
                    docsCount++;
                    menu
                            .add(R.id.drawer_recent, menuIndex, currentCount - i, title)
                            .setTitleCondensed(uri);
                }
            }
        }

        updateProMenuItem();
    }

    /**
     * Can be called from any thread; the control update always runs on the UI thread.
     */
    public void refreshUi() {
        runOnUiThread(this::updateControls);
    }

    public void showNoVoicesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogUtils.dismissDialog(noVoicesDialog);

        noVoicesDialog = builder.setTitle(getString(R.string.error_no_voices))
                .setMessage(getString(R.string.error_no_voices_configure_rationale))
                .setPositiveButton(R.string.error_no_voices_configure, noVoicesClickListener)
                .create();

        DialogUtils.showDialog(noVoicesDialog);
    }

    /**
     * Code 1 shows the empty-page text, 2 wraps the message as an unsupported format, and 3 shows
     * the generic loading error; any other code shows the message unchanged.
     */
    public final void showErrorMessage(int error, String message) {
        if (error == 1) {
            message = String.format(getString(R.string.error_read), getString(R.string.empty_page));
        } else {
            if (error == 2) {
                message = String.format(getString(R.string.error_unsupported), message);
            } else {
                if (error == 3) {
                    message = getString(R.string.error_loading);
                }
            }
        }

        final String messageText = message;
        runOnUiThread(() -> showErrorBanner(messageText));
    }

    /**
     * Pro users get nothing. Free users alternate between a rewarded video and an interstitial,
     * with the interstitial forced past its time limit.
     */
    public final void showAdOrReward() {
        if (TtsUiHelper.isProVersion()) {
            return;
        }

        if (showVideoNext) {
            showRewardedVideo();

        } else {
            TimeManagedAds.allowShowingInterstitial();
            adsLoader.checkAndShowInterstitial();
        }

        showVideoNext = !showVideoNext;
    }

    public void showVideoRewardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogUtils.dismissDialog(videoRewardDialog);

        videoRewardDialog = builder.setMessage(getString(R.string.video_reward_message))
                .setPositiveButton(R.string.view_video_reward, videoRewardClickListener)
                .setNegativeButton(R.string.buy_paid, videoRewardClickListener)
                .setNeutralButton(android.R.string.cancel, videoRewardClickListener)
                .create();

        DialogUtils.showDialog(videoRewardDialog);
    }

    /**
     * Without the required permissions, the permission screen opens and nothing loads. Otherwise
     * the intent's document is opened; if none can be found, a blank document opens, or the
     * current one is refreshed through onStart.
     */
    public final void handleIntent(Intent data) {

        if (!PermissionHelper.hasPermissions(this, ValidatePermissionsActivity.requiredPermissions)) {
            GuiUtils.startActivityOfClass(this, ValidatePermissionsActivity.class, null);
            return;
        }

        loadingDialog.setIndeterminate(true);
        DialogUtils.showDialog(loadingDialog);

        if (data != null) {
            String action = data.getAction();
            String type;
            Uri uri = null;

            // This package's READ action forces text/plain and also arms auto-play in
            // refreshAfterModelLoaded.
            fromReadAction = (getPackageName() + ".READ").equals(action);
            type = fromReadAction ? "text/plain" : data.getType();
            if (Intent.ACTION_VIEW.equals(action)) {
                uri = data.getData();
            } else if (Intent.ACTION_SEND.equals(action) || fromReadAction) {
                // Shared content comes first from EXTRA_STREAM and then from the text of the first
                // clip item parsed as a URI; parse failures are only logged.
                uri = data.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri == null) {
                    try {
                        uri = Uri.parse(data.getClipData().getItemAt(0).getText().toString());
                    } catch (Exception e) {
                        Logger.error(TAG, "Could not get uri from clip data. " + e.toString());
                    }
                }
            }

            if (uri != null) {
                ReaderController.openDocument(this, uri, type, urlListener);
                return;
            }
            Logger.info(TAG, "Could not get uri from intent: " + data);
        }

        if (ReaderController.getCurrentReader() == null) {
            startNewDocument();
        } else {
            speechStateListener.onStart();
        }
    }

    /**
     * Purchase callbacks for the pro product; once a purchase is consumed, the licence menu item
     * is refreshed.
     */
    public class SubscriptionListener extends PurchaseCallback {
        public SubscriptionListener() {
            super(TextToSpeechActivity.this);
        }

        @Override
        public String getProductId() {
            return "pro";
        }

        @Override
        public void onConsumed(String productId, Date date) {
            Logger.info(TAG, "Subscription consumed: " + productId);
            updateProMenuItem();
        }

        @Override
        public void onConsumeError(String error) {
            Logger.info(TAG, "Subscription consume error: " + error);
        }
    }

    /**
     * Purchase callbacks for the single export. exportPages is set by showPurchaseExportDialog
     * before the purchase and used as the last page when the purchase is consumed.
     */
    public class ExportProductListener extends PurchaseCallback {
        public int exportPages;

        public ExportProductListener() {
            super(TextToSpeechActivity.this);
        }

        @Override
        public String getProductId() {
            return "export";
        }

        @Override
        public void onPending() {
            Logger.info(TAG, "Purchase delayed");
        }

        @Override
        public void onConsumed(String productId, Date date) {
            Logger.info(TAG, "Product consumed: " + productId);

            final DocumentReader reader = ReaderController.getCurrentReader();
            // Exports from the reader's current page at the time the purchase completes, not at
            // the time of the request.
            exportAudioPages(reader.getCurrentPage(), exportPages);
        }

        @Override
        public void onConsumeError(String error) {
            Logger.info(TAG, "Product consume error: " + error);
        }
    }

    /**
     * Registered in onResume and removed in onPause. When the billing status changes to pro, the
     * banner is hidden on the UI thread.
     */
    public class ProBannerListener implements ProStatusListener {

        public ActivityAdsLoader adsLoader;

        public ProBannerListener(ActivityAdsLoader adsLoader) {
            this.adsLoader = adsLoader;
        }

        private void hideBanner() {
            adsLoader.hideBanner();
        }

        @Override
        public void onStatusChanged() {
            if (TtsUiHelper.isProVersion()) {
                runOnUiThread(this::hideBanner);
            }
        }
    }
}
