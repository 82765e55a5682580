/*
 * Posts and maintains a media-style notification for the text-to-speech service, and receives the
 * broadcasts fired by its buttons, turning each into a command intent sent back to the service.
 * buildNotification creates one shared builder on first use; on each call it rebuilds the buttons
 * from the current reader and speaking state, refreshes the title and page text, and can load
 * artwork on a background task. startForegroundNotification registers this receiver and promotes
 * the service once. stopForegroundNotification reverses both and drops the builder, and
 * isForeground keeps repeated calls of either method from doing anything.
 */
package app.tts.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.meltetro.speechit.R;
import com.meltetro.speechit.TextToSpeechActivity;
import com.meltetro.speechit.TextToSpeechService;

import androidx.core.app.NotificationCompat;

import app.core.GuiUtils;
import app.core.Logger;
import app.core.SdkVersion;
import app.tts.DocumentReader;
import app.tts.ReaderController;
import app.tts.TtsManager;
import notification.media.MediaStyleBuilder;

public class TtsNotificationManager extends BroadcastReceiver {

    private static final String TAG = "TTSNotificationManager";

    /**
     * One fixed ID is shared by notify, cancel and startForeground, so every post replaces the
     * same notification.
     */
    private static final int NOTIFICATION_ID = 0x19D;

    private static final String CHANNEL_ID = "com.meltetro.speechit.MUSIC_CHANNEL_ID";

    /**
     * Broadcast actions carried by the button intents; onReceive maps each one to a CMD_ value.
     */
    private static final String ACTION_PAUSE = "com.meltetro.speechit.pause";
    private static final String ACTION_PLAY = "com.meltetro.speechit.play";
    private static final String ACTION_PREV = "com.meltetro.speechit.prev";
    private static final String ACTION_NEXT = "com.meltetro.speechit.next";
    private static final String ACTION_REPLAY = "com.meltetro.speechit.replay";

    /**
     * Action and extra key of the intent that sendCommand uses to start the service; the CMD_
     * values travel in that extra.
     */
    private static final String ACTION_COMMAND = "com.meltetro.speechit.ACTION_CMD";
    private static final String CMD_NAME = "CMD_NAME";

    private static final String CMD_READ = "CMD_READ";
    private static final String CMD_PAUSE = "CMD_PAUSE";
    private static final String CMD_PREV = "CMD_PREV";
    private static final String CMD_NEXT = "CMD_NEXT";
    private static final String CMD_REPLAY = "CMD_REPLAY";

    public final NotificationManager notificationManager;
    public final TextToSpeechService service;

    public final PendingIntent pauseIntent;
    public final PendingIntent playIntent;
    public final PendingIntent prevIntent;
    public final PendingIntent nextIntent;
    public final PendingIntent replayIntent;


    /**
     * The theme's colorPrimary, read once in the constructor and applied to the notification.
     */
    public final int color;
    /**
     * True between startForegroundNotification and stopForegroundNotification; it guards receiver
     * registration and foreground state.
     */
    public boolean isForeground = false;

    /**
     * Reused across updates; null until the first build and again after
     * stopForegroundNotification.
     */
    public NotificationCompat.Builder builder;

    public TtsNotificationManager(final TextToSpeechService service) {
        this.service = service;
        this.color = GuiUtils.getThemeColor(service, R.attr.colorPrimary);
        this.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        String pkg = service.getPackageName();
        // All five broadcasts share request code 101 but differ in action, so they are distinct
        // PendingIntents. FLAG_CANCEL_CURRENT replaces an earlier one with the same action, and
        // setPackage limits delivery to this app's package.
        pauseIntent = PendingIntent.getBroadcast(service, 101, new Intent(ACTION_PAUSE).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        playIntent = PendingIntent.getBroadcast(service, 101, new Intent(ACTION_PLAY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        prevIntent = PendingIntent.getBroadcast(service, 101, new Intent(ACTION_PREV).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        nextIntent = PendingIntent.getBroadcast(service, 101, new Intent(ACTION_NEXT).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        replayIntent = PendingIntent.getBroadcast(service, 101, new Intent(ACTION_REPLAY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        // Clears any notifications this app currently shows, so the manager starts with none
        // posted.
        notificationManager.cancelAll();
    }

    /**
     * Sends a command to the service through startService, with ACTION_COMMAND as the action and
     * the command in the CMD_NAME extra. onReceive uses it for every button press.
     */
    public static void sendCommand(Context context, final String command){
        Intent serviceIntent = new Intent(context, TextToSpeechService.class);
        serviceIntent.setAction(ACTION_COMMAND);
        serviceIntent.putExtra(CMD_NAME, command);
        context.startService(serviceIntent);
    }

    /**
     * Removes the notification.
     */
    public void cancelNotification() {
        // Any exception from cancel is swallowed, so this can be called whether or not the
        // notification is posted.
        try {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        catch(Exception ex){
            /*ignore*/
        }
    }

    /**
     * Builds the notification and posts it.
     */
    public synchronized void updateNotification(Context context, boolean updateArtwork) {
       // Rebuilds through the shared builder and reposts under the fixed ID, replacing what is
       // shown.
       Notification notification = buildNotification(context, updateArtwork).build();

       notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Tapping the notification opens TextToSpeechActivity; FLAG_ACTIVITY_SINGLE_TOP reuses an
     * instance already on top instead of stacking a new one.
     */
    public final PendingIntent createContentIntent() {
        Intent openUI = new Intent(service, TextToSpeechActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(service, 101, openUI, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public final void createChannel() {
        // The channel is created only when missing; an existing channel is left with its settings.
        // buildNotification calls this only on Oreo or later.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            // The user-visible name of the channel.
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

            // Configure the notification channel.
            notificationChannel.setDescription(service.getString(R.string.app_name));

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Loads the current document's thumbnail off the main thread, falling back to the launcher
     * icon when there is no reader or no thumbnail. It then sets that image as the large icon and
     * reposts. It writes into the builder passed in, which is the shared one, so later builds keep
     * that icon. Exceptions while setting or posting are logged, not thrown.
     */
    public final void updateArtwork(final NotificationCompat.Builder builder) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            public Void doInBackground(Void... voids) {
                DocumentReader currentReader = ReaderController.getCurrentReader();

                Bitmap art = currentReader == null ? null : currentReader.getThumbnail(service, 30);
                if (art == null) {
                    art = BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic_launcher);
                }

                try {

                    builder.setLargeIcon(art);

                    // Builds again from the builder's state at this moment, including any actions
                    // changed since the task started.
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                } catch (Exception e) {
                    Logger.error(TAG, "Error updating image in background. " + e);
                }

                return null;
            }
        }.execute();
    }

    public final NotificationCompat.Builder buildNotification(Context context, boolean updateArtwork) {
        // Only on the first build are the channel, style, colour, icon and content intent set;
        // they last until stopForegroundNotification clears builder.
        if (builder == null) {
            if (SdkVersion.isOreoOrLater()) {
                createChannel();
            }


            builder = new NotificationCompat.Builder(service, CHANNEL_ID);
            builder
                    .setStyle(new MediaStyleBuilder())
                    .setColor(color)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .setSmallIcon(R.drawable.ic_play_arrow)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(createContentIntent());
        }

        DocumentReader reader = ReaderController.getCurrentReader();

        // Actions are rebuilt before the style because the compact-view index refers to a position
        // in the new action list.
        int compactAction = updateActions(builder);
       // A value of -1 means there is no reader, so the style already on the builder stays.
       if(compactAction != -1) {
            // The cancel button sends the same pause broadcast as the pause button.
            builder.setStyle(
                    new MediaStyleBuilder()
                            .setShowActionsInCompactView(compactAction)
                            .setShowCancelButton(true)
                            .setCancelButtonIntent(pauseIntent)
            );
        }
        if (reader != null) {
            // The page is shown one-based: reader page 0 of 12 is formatted as 1 and 12 in the
            // current_page string.
            builder.setContentTitle(reader.getDocument().getTitle())
                    .setContentText(String.format(service.getString(R.string.current_page), reader.getCurrentPage() + 1, reader.getTotalPages()));
        }

        if (updateArtwork) {
            updateArtwork(builder);
        }

        boolean isSpeaking = TtsManager.isSpeaking();
        // The ongoing flag follows TtsManager.isSpeaking() on every build.
        return builder.setOngoing(isSpeaking);
    }


    /**
     * Rebuilds the actions; returns the index of the play/pause action, or -1 without a reader.
     */
    @SuppressLint("RestrictedApi")
    public final int updateActions(NotificationCompat.Builder builder) {
        Logger.debug(TAG, "updatePlayPauseAction");

        // Clears the builder's restricted mActions list, which is why RestrictedApi is suppressed,
        // so each call starts from no actions.
        builder.mActions.clear();

        DocumentReader reader = ReaderController.getCurrentReader();
        if (reader == null) {
            return -1;
        }
        // getSentenceCount serves as the paragraph total for the bound on the next button.
        int currentParagraph = reader.getCurrentParagraph();
        int totalParagraphs = reader.getSentenceCount();
        int currentPage = reader.getCurrentPage();
        int totalPages = reader.getTotalPages();

        boolean isSpeaking = TtsManager.isSpeaking();
        // Previous is offered only while speaking and when not at paragraph 0 of page 0.
        boolean showPrev = isSpeaking && (currentParagraph > 0 || currentPage > 0);

        if (showPrev) {
            builder.addAction(R.drawable.ic_skip_previous, service.getString(R.string.read_previous_paragraph), prevIntent);
        }

        PendingIntent playPauseIntent;
        String playPauseLabel;
        int playPauseIcon;

        if (isSpeaking) {
            playPauseLabel = service.getString(R.string.pause);
            playPauseIntent = pauseIntent;
            playPauseIcon = R.drawable.ic_pause;
        } else {
            playPauseLabel = service.getString(R.string.read);
            playPauseIntent = playIntent;
            playPauseIcon = R.drawable.ic_play_arrow;
        }

        builder.addAction(new NotificationCompat.Action(playPauseIcon, playPauseLabel, playPauseIntent));

        // Next is offered while speaking unless at the last paragraph of the last page. For
        // example, paragraph index 4 of 5 on page index 1 of 3 still shows it, because the page
        // check passes.
        if (isSpeaking && (currentParagraph < totalParagraphs - 1 || currentPage < totalPages - 1)) {
            builder.addAction(R.drawable.ic_skip_next, service.getString(R.string.read_next_paragraph), nextIntent);
        }

        // When not speaking, replay takes the place of the prev and next buttons, giving play and
        // replay.
        if (!isSpeaking) {
            builder.addAction(R.drawable.ic_replay, service.getString(R.string.read_replay), replayIntent);
        }

        // Play/pause sits at index 1 when previous precedes it, otherwise at index 0; that single
        // action is the one shown in compact view.
        return showPrev ? 1 : 0;
    }

    public void startForegroundNotification(Context context, boolean updateArtwork) {
        // The guard makes repeated calls do nothing, so the receiver is registered only once.
        if (!isForeground) {
            Notification notification = buildNotification(context,updateArtwork).build();

            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NEXT);
            filter.addAction(ACTION_PAUSE);
            filter.addAction(ACTION_PLAY);
            filter.addAction(ACTION_PREV);
            filter.addAction(ACTION_REPLAY);
            // From Android 13 the receiver is registered as not exported, so broadcasts from other
            // apps do not reach it; older versions use the plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                service.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                service.registerReceiver(this, filter);
            }
			// On Android 10 and later the foreground service type is declared as media playback.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);

            } else {
                service.startForeground(NOTIFICATION_ID, notification);
            }
            isForeground = true;
        }
    }

    public void stopForegroundNotification() {
        if (isForeground) {
            // The flag is cleared before cleanup, so a second call returns at once even if
            // unregistering fails.
            isForeground = false;

            try {
                notificationManager.cancel(NOTIFICATION_ID);
                // An IllegalArgumentException here is caught; cancel runs first, so the
                // notification is removed either way.
                service.unregisterReceiver(this);

            } catch (IllegalArgumentException e) {
                //ignore if not registered
            }
            // Dropping builder makes the next build recreate the channel check, style and content
            // intent.
            builder = null;
            // Passing true removes the notification as the service leaves the foreground.
            service.stopForeground(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        Logger.debug(TAG, "Received intent with action " + intentAction);

        // Maps each button action to its command; any other action is only logged.
        switch (intentAction) {
            case ACTION_PAUSE:
                sendCommand(context, CMD_PAUSE);
                break;

            case ACTION_PLAY:
                sendCommand(context, CMD_READ);
                break;

            case ACTION_REPLAY:
                sendCommand(context, CMD_REPLAY);
                break;

            case ACTION_NEXT:
                sendCommand(context, CMD_NEXT);
                break;

            case ACTION_PREV:
                sendCommand(context, CMD_PREV);
                break;

            default:
                Logger.warn(TAG, "Unknown intent ignored. Action=", intentAction);
        }
    }
}
