package notification.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationBuilderWithBuilderAccessor;
import androidx.core.app.NotificationCompat;

/**
 * Notification style that sets a {@link android.app.Notification.MediaStyle} with the compact view actions
 * and the media session token.
 */
public class MediaStyleBuilder extends NotificationCompat.Style {

	public int[] compactViewActions = null;
	public MediaSessionCompat.Token sessionToken;
	public PendingIntent contentIntent;
	public PendingIntent cancelButtonIntent;

	@Override
	public void apply(NotificationBuilderWithBuilderAccessor builder) {
		Notification.MediaStyle style = new Notification.MediaStyle();
		fillMediaStyle(style);
		builder.getBuilder().setStyle(style);
	}

	@Override
	public RemoteViews makeContentView(NotificationBuilderWithBuilderAccessor builder) {
		return null;
	}

	@Override
	public RemoteViews makeBigContentView(NotificationBuilderWithBuilderAccessor builder) {
		return null;
	}

	/**
	 * Fills and returns the given style, so the same instance can be reused or chained.
	 */
	public Notification.MediaStyle fillMediaStyle(Notification.MediaStyle style) {
		// Null leaves the compact actions unset. A call with no arguments stores an empty array,
		// which is not null and is passed on.
		if (compactViewActions != null) {
			style.setShowActionsInCompactView(compactViewActions);
		}

		if (sessionToken != null) {
			// The cast assumes the compat token wraps a platform MediaSession.Token; any other
			// object throws ClassCastException.
			style.setMediaSession((android.media.session.MediaSession.Token) sessionToken.getToken());
		}
		return style;
	}


	/**
	 * Stores the content intent.
	 *
	 * @return this object for method chaining
	 */
	public MediaStyleBuilder setContentIntent(PendingIntent contentIntent) {
		this.contentIntent = contentIntent;
		return this;
	}

	/**
	 * Sets the indices of the actions shown in the compact view.
	 *
	 * @return The same object for chaining.
	 */
	public MediaStyleBuilder setShowActionsInCompactView(int... actions) {
		compactViewActions = actions;
		return this;
	}


	/**
	 * Has no effect.
	 *
	 * @return The same object for chaining.
	 */
	public MediaStyleBuilder setShowCancelButton(boolean show) {
		return this;
	}

	public MediaStyleBuilder setCancelButtonIntent(PendingIntent pendingIntent) {
		cancelButtonIntent = pendingIntent;
		return this;
	}

}
