/*
 * Static helpers for the text-to-speech screens. They provide one shared blinking animation,
 * strings looked up in the locale of the default reading voice, and play/pause icon and label
 * choices. They also provide messages that come back empty when the "pro" feature is present.
 */
package app.tts.notification;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.meltetro.speechit.R;

import app.core.AppEnvironment;
import app.tts.DocumentReader;
import app.tts.TtsManager;

import java.util.Locale;

import features.FeatureStore;

public class TtsUiHelper {
    /**
     * Created on first request and then shared by every caller.
     */
    public static Animation blinkAnimation;

    public static Animation getBlinkAnimation() {
        if (blinkAnimation == null) {
            // Fades from opaque to transparent over 500 ms and back again, repeating without end.
            blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
            blinkAnimation.setDuration(500);
            blinkAnimation.setInterpolator(new LinearInterpolator());
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
        }
        return blinkAnimation;
    }

    public static String getLocalizedString(Context context, int id) {
        // The locale comes from the voice TtsManager finds for the default document language, not
        // from the device setting.
        Locale locale = TtsManager.findVoice(DocumentReader.getDefaultLanguage(context)).getLocale();

        AppEnvironment env = AppEnvironment.getInstance();
        return env.getString(id, locale);
    }

    public static String getRecordingMessage(Context context) {
        if(isProVersion()) {
            return "";
        }

        // Both ends are wrapped in "\n.\n", and the two strings are joined with no separator
        // between them.
        return "\n.\n" + getLocalizedString(context, R.string.recording_using_message) + getLocalizedString(context, R.string.highlight_not_available) + "\n.\n";
    }

    public static int getPlayPauseIcon(boolean speaking) {
        return speaking ? R.drawable.ic_pause : R.drawable.ic_play_arrow;
    }

    public static int getPlayPauseLabel(boolean speaking) {
        return speaking ? R.string.pause : R.string.read;

    }


    public static String getVideoRewardMessage(Context context) {
        return isProVersion() ? "" : getLocalizedString(context, R.string.video_reward_message);
    }

    public static boolean isProVersion() {
        return FeatureStore.getInstance().hasFeature("pro");
    }
}
