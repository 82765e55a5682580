/*
 * Android UI helpers for saved theme choice, fullscreen handling, launching intents for URLs, the
 * store, sharing and activities, and building an error report from the log file. The theme flow
 * starts in setupThemePreference, which saves the chosen Theme name under used.theme and restarts
 * the activity. getSavedTheme and getThemeStyles then map that name to style ids for setTheme.
 * shareError and shareByEmail both end in shareText, which picks an email chooser or a plain text
 * share.
 */
package app.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.res.ColorIds;
import app.res.StringIds;

public class GuiUtils {

    public enum Theme {
        BLUE, BROWN, DARK
    }

    public static Set<String> enumNames(Enum[] values) {
        // LinkedHashSet keeps declaration order, so preference entries appear as BLUE, BROWN,
        // DARK.
        Set<String> names = new LinkedHashSet<>();
        for (Enum e : values) names.add(e.name());
        return names;
    }

    public static void applyTheme(Activity activity) {
        boolean isLandscape = isLandscape(activity);
        // Landscape turns fullscreen on, and portrait turns it off.
        setFullscreen(activity, isLandscape);
    }

    public static int getLauncherIcon() {
        // Prefers the round launcher icon and falls back to the plain one; the result is 0 if
        // neither exists as a drawable or mipmap.
        int id = AppEnvironment.getInstance().getResourceId("ic_launcher_round");
        if (id==0) id = AppEnvironment.getInstance().getResourceId("ic_launcher");
        return id;
    }

    public static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // An attribute that doesn't resolve to a resource falls back to black.
        int colorId = a.getResourceId(0, android.R.color.black);
        int color = context.getResources().getColor(colorId);
        a.recycle();
        return color;
    }

    public static int[] getThemeStyles() {
        // A missing or unknown saved value falls through to blue. Index 0 is the style with an
        // action bar, index 1 the one without; setTheme depends on that order.
        String theme = getSavedTheme(Theme.BLUE);
        if (Theme.BROWN.name().equals(theme)) return new int[]{ColorIds.brownTheme, ColorIds.brownThemeNoActionBar};
        if (Theme.DARK.name().equals(theme)) return new int[]{ColorIds.darkTheme, ColorIds.darkThemeNoActionBar};
        return new int[]{ColorIds.blueTheme, ColorIds.blueThemeNoActionBar};
    }

    public static String getSavedTheme(Theme defValue) {
        // The enum name is what gets stored, so saved values are compared against Theme.name().
        return AppPreferences.getInstance().getString("used.theme", defValue.name());
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager())!=null;
    }

    public static boolean isLandscape(Context context) {
        int o = context.getResources().getConfiguration().orientation;
        return o == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void openPlayStore(Context context, String pckg) {
        try {
            // Opens the store app through the market scheme; when no activity handles that, the
            // store web page is opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + pckg)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pckg)));
        }
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    public static Intent createViewIntent(Context context, Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        return intent;
    }

    public static void setupThemePreference(PreferenceFragment fragment, final Activity activity) {
        ListPreference listPreference = (ListPreference) fragment.findPreference("used.theme");
        // Values are the enum names, and the shown labels come from string resources with those
        // same names.
        CharSequence entryValues[] = enumNames(Theme.values()).toArray(new CharSequence[] {});
        List<String> entries = new ArrayList<String>();
        for (CharSequence value: entryValues) {
            entries.add(AppEnvironment.getInstance().getStringByName(value.toString()));
        }
        listPreference.setEntries(entries.toArray(new String[]{}));
        listPreference.setEntryValues(entryValues);
        listPreference.setValue(getSavedTheme(Theme.BLUE));
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The value is saved by hand and false is returned, so the preference doesn't
                // store it again itself. The activity is then finished and restarted with its own
                // intent so it is rebuilt with the new theme.
                AppPreferences.getInstance().setString("used.theme", (String) newValue);
                setTheme(activity, true);
                activity.finish();
                activity.startActivity(activity.getIntent());
                return false;
            }
        });
    }

    public static void setTheme(Activity activity, boolean withActionBar) {
        int[] themeIds = getThemeStyles();
        // The activity gets the variant asked for, while the application always gets the
        // action-bar style.
        activity.setTheme(themeIds[withActionBar?0:1]);
        activity.getApplication().setTheme(themeIds[0]);
    }

    public static void setFullscreen(Activity activity, boolean fullScreen) {
        applyFullscreen(activity, fullScreen, false);
    }

    public static void applyFullscreen(Activity activity, boolean fullScreen, boolean hideWithDelay) {
        Window window = activity.getWindow();
        if (fullScreen) {
            // With hideWithDelay, immersive sticky mode lets the bars reappear briefly after a
            // swipe and hide again. Without it, the bars stay hidden only until the user
            // interacts.
            int flags = hideWithDelay?
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY :
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            window.getDecorView().setSystemUiVisibility(flags);
            // Also sets the window fullscreen flag, which the else branch clears.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void shareText(Activity activity, String chooserTitle,
                                 String recipient, String subject, String content) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        // The email path needs both recipient and subject; it uses the rfc822 type and a chooser,
        // and a failure to launch is only logged. Otherwise a plain text intent is started
        // directly.
        if (recipient != null && subject != null) {
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.setType("message/rfc822");
            try {
                activity.startActivityForResult(Intent.createChooser(shareIntent, chooserTitle), 1);
            } catch (Exception e) {
                Logger.errorWithThrowable("GuiUtils", "Error sharing content.", e);
            }
        } else {
            shareIntent.setType("text/plain");
            activity.startActivity(shareIntent);
        }
    }

    public static void shareErrorLog(Activity activity, String chooserTitle, Throwable error) {
        String recipient = activity.getString(StringIds.errorLogRecipient);
        String subject = String.format(activity.getString(StringIds.errorLogSubject), AppEnvironment.getInstance().getAppName());
        try {
            Logger.info("GuiUtils", "Sharing error log for version " + AppPreferences.getInstance().getVersionName());
            // Reads the whole log file named by the Logger backend; any failure, including one
            // with no backend set, is only logged and nothing is shared.
            String content = new String(FileUtils.readAll(new FileInputStream(Logger.getLogFileName())));
            if (error != null) {
                StringWriter string = new StringWriter();
                PrintWriter writer = new PrintWriter(string);
                writer.println(error);
                StackTraceElement[] elements = error.getStackTrace();
                int count = 0;
                // Appends the error and at most its first 10 stack frames after the log content; a
                // 3-frame trace adds the error line plus 3 "at" lines.
                while (elements != null && count < Math.min(elements.length, 10)) {
                    writer.println("at\t" + elements[count]);
                    count++;
                }
                content += "\n" + string;
            }
            shareText(activity, chooserTitle, recipient, subject, content);
        }
        catch (Throwable e) {
            Logger.errorWithThrowable("GuiUtils", "Error sharing the error log file", e);
        }
    }

    public static void shareError(Activity activity, Throwable error) {
        shareErrorLog(activity, String.format(activity.getString(StringIds.errorLogChooserTitle), AppEnvironment.getInstance().getAppName()),
                error);
    }

    public static void shareByEmail(Activity activity, String recipient, String subject, String content) {
        shareText(activity, activity.getString(StringIds.emailChooserTitle), recipient, subject, content);
    }

    public static void startActivityOfClass(Context context, Class c, Bundle extra) {
        Intent intent = new Intent(context, c);
        if (extra!=null) intent.putExtras(extra);
        // These flags clear the current task, so the started activity becomes the root of a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void stopServiceOfClass(Context context, Class c) {
        context.stopService(new Intent(context, c));
    }
}
