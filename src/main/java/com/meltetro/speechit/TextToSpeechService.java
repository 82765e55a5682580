/*
 * Foreground service that keeps reading running and turns notification commands into reader
 * actions. onCreate starts the foreground notification and adds the reading and status listeners
 * to DocumentReader, and every reading event redraws the notification through refreshNotification.
 * onStartCommand acts only on ACTION_CMD intents and dispatches the CMD_NAME extra as read, pause,
 * replay, previous or next on the current reader. A pause arms StopHandler, which stops the
 * service two minutes later unless speech has resumed. onDestroy cancels that timer and removes
 * both listeners.
 */
package com.meltetro.speechit;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.core.Logger;

import app.tts.DocumentHistory;
import app.tts.DocumentReader;
import app.tts.ReaderController;
import app.tts.TtsManager;
import app.tts.notification.TtsNotificationManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class TextToSpeechService extends Service {

    /**
     * Static flag shared by every instance. onCreate and refreshNotification clear it; onDestroy and
     * the model listener set it.
     */
    public static boolean serviceStopped = true;
    /**
     * Holds the service only weakly, so a pending stop message does not keep a destroyed service
     * reachable.
     */
    public final StopHandler stopHandler = new StopHandler(this);
    public TtsNotificationManager notificationManager;
    /**
     * When the model reports it has started, the shared flag is set so the next
     * refreshNotification draws with true.
     */
    public DocumentReader.StatusListener modelListener = new DocumentReader.StatusListener() {
        @Override
        public void onStart() {
            Logger.debug("TextToSpeechService", "Model loaded.");
            TextToSpeechService.setServiceStopped(true);
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onError(int code, String message) {
        }
    };
    /**
     * Every reading event refreshes the notification through refreshNotification.
     */
    public DocumentReader.ReadingListener readerListener = new DocumentReader.ReadingListener() {

        @Override
        public void onStop() {
            handleReaderEvent(TextToSpeechService.this);
        }

        @Override
        public void onPageChanged(int page, int total) {
            handleReaderEvent(TextToSpeechService.this);
        }

        @Override
        public void onPause() {
            Logger.info("TextToSpeechService", "Reading stopped.");
            handleReaderEvent(TextToSpeechService.this);
        }

        @Override
        public void onNextParagraph() {
            Logger.debug("TextToSpeechService", "Reading started.");
            handleReaderEvent(TextToSpeechService.this);
        }

        @Override
        public void onReadingError(String error) {
            Logger.info("TextToSpeechService", "Error reading ." + error);
            handleReaderEvent(TextToSpeechService.this);
        }
    };

    /**
     * Assigns the shared flag and returns the value just stored.
     */
    public static boolean setServiceStopped(boolean stopped) {
        return serviceStopped = stopped;
    }

    /**
     * Every reading event funnels through here, and the only thing it does is redraw the
     * notification.
     */
    public static void handleReaderEvent(TextToSpeechService service) {
        service.refreshNotification();
    }

    /**
     * Stops speech only when something is being spoken, so commands that start new reading can
     * call it in any state.
     */
    public final void pausePlayback() {
        if (TtsManager.isSpeaking())
            TtsManager.stopSpeaking();
    }

    /**
     * Redraws the notification with the current flag, then clears it, so only the first update
     * after the flag is set sees true. Needs notificationManager, which is created in onCreate.
     */
    public final void refreshNotification() {
        notificationManager.cancelNotification();
        notificationManager.updateNotification(this, serviceStopped);
        serviceStopped = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        Logger.info("TextToSpeechService", "Starting service.");
        super.onCreate();
        notificationManager = new TtsNotificationManager(this);
        // Foreground mode starts at once with the flag's current value, which is true in a fresh
        // process, and the flag is then cleared.
        notificationManager.startForegroundNotification(this, serviceStopped);
        serviceStopped = false;
        DocumentReader.addReadingListener(readerListener);
        DocumentReader.addStatusListener(modelListener);
    }

    @Override
    public void onDestroy() {
        Logger.info("TextToSpeechService", "Destroying service.");
        // Drops any pending two-minute stop message so it cannot fire after destruction.
        stopHandler.removeCallbacksAndMessages(null);
        notificationManager.stopForegroundNotification();
        serviceStopped = true;
        DocumentReader.removeReadingListener(readerListener);
        DocumentReader.removeStatusListener(modelListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service, and no command is
        // dispatched then.
        if (intent == null)
            return START_STICKY;

        String action = intent.getAction();
        // Any other action is ignored, but the service stays sticky.
        if (!"com.meltetro.speechit.ACTION_CMD".equals(action))
            return START_STICKY;

        String event = intent.getStringExtra("CMD_NAME");

        DocumentReader currentReader = ReaderController.getCurrentReader();
        DocumentHistory history = DocumentHistory.getInstance();
        boolean autoContinue = history.isAutoContinue();

        DocumentReader.addReadingListener(readerListener);
        DocumentReader.addStatusListener(modelListener);

        // The redraw happens before the command runs; the listener events then redraw it again as
        // reading changes.
        refreshNotification();

        if ("CMD_READ".equals(event)) {
            pausePlayback();
            currentReader.readAloud(this, autoContinue, false);
        } else if ("CMD_PAUSE".equals(event)) {
            // Removing earlier messages before posting means only the most recent pause starts the
            // two-minute countdown.
            TtsManager.stopSpeaking();
            stopHandler.removeCallbacksAndMessages(null);
            stopHandler.sendEmptyMessageDelayed(0, TimeUnit.MINUTES.toMillis(2));
        } else if ("CMD_REPLAY".equals(event)) {
            // Replay restarts at paragraph 0 of the current page, which stays unchanged.
            currentReader.setParagraph(0);
            currentReader.readAloud(this, autoContinue, false);
        } else {
            // Previous and next share this branch. Any other CMD_NAME value also lands here and
            // only stops speech.
            pausePlayback();
            int paragraph = currentReader.getCurrentParagraph();
            int sentenceCount = currentReader.getSentenceCount();
            int currentPage = currentReader.getCurrentPage();
            int totalPages = currentReader.getTotalPages();

            if ("CMD_PREV".equals(event)) {
                // At paragraph 0 the step crosses back a page. For example, paragraph 0 on page 3
                // moves to page 2 and to that page's last sentence, because getSentenceCount is
                // read again after the page change. On page 0 nothing is read.
                if (paragraph == 0) {
                    if (currentPage > 0) {
                        currentReader.setCurrentPage(currentPage - 1);
                        currentReader.setParagraph(currentReader.getSentenceCount() - 1);
                        currentReader.readAloud(this, autoContinue, false);
                    }
                } else {
                    currentReader.setParagraph(paragraph - 1);
                    currentReader.readAloud(this, autoContinue, false);
                }
            } else if ("CMD_NEXT".equals(event)) {
                // At or past the last sentence the step crosses forward a page. For example,
                // paragraph 4 of 5 on page 1 of 3 moves to page 2. The paragraph is not set here,
                // and on the last page nothing is read.
                if (paragraph >= sentenceCount - 1) {
                    if (currentPage < totalPages - 1) {
                        currentReader.setCurrentPage(currentPage + 1);
                        currentReader.readAloud(this, autoContinue, false);
                    }
                } else {
                    currentReader.setParagraph(paragraph + 1);
                    currentReader.readAloud(this, autoContinue, false);
                }
            }
        }
        // Every path returns START_STICKY, so the system recreates the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task also stops the service.
        stopSelf();
    }

    /**
     * Any message triggers the check, whatever its what value.
     */
    public static class StopHandler extends Handler {
        public final WeakReference<TextToSpeechService> serviceRef;

        public StopHandler(TextToSpeechService service) {
            super();
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info("TextToSpeechService", "Stopping service after stop time out.");
            TextToSpeechService service = serviceRef.get();

            // The service stops only if it still exists and nothing is being spoken when the timer
            // fires.
            if (service != null) {
                if (!TtsManager.isSpeaking())
                    service.stopSelf();
            }
        }
    }
}
