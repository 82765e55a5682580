/*
 * Adapts an Android Context to the AppEnvironment interface. It covers the app label, cache and
 * external file directories, asset streams, resource ids looked up by name and strings in a chosen
 * locale. Name lookups all go through getResourceIdOfType and lookupResourceId, which first
 * replace unsupported characters. Localized strings come from a Resources object built for the
 * best matching available locale, with the default strings as fallback.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

public class AndroidEnvironment extends AppEnvironment {
    /**
     * Matches every character outside ASCII letters and digits, so lookupResourceId turns
     * "ic-launcher.round" into "ic_launcher_round".
     */
    public static Pattern invalidCharPattern = Pattern.compile("[^a-zA-Z0-9]");

    public Context context;
    public AndroidEnvironment(Context context) {
        this.context = context;
    }

    @Override
    public String getAppName() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used
        // instead of a string resource.
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    @Override
    public String getCacheDirPath() {
        return context.getCacheDir().getAbsolutePath();
    }

    @Override
    public int getResourceId(String resourceName) {
        // Drawables are tried before mipmaps; 0 from both means no resource of either type exists
        // under that name.
        int id = getDrawableId(resourceName);
        if (id != 0) return id;
        return getMipmapId(resourceName);
    }

    @Override
    public InputStream openAsset(String fileName) throws IOException {
        try {
            return context.getAssets().open(fileName);
        }
        catch (Exception e) {
            // If opening through the context's asset manager throws, the same name is retried
            // through the Resources' asset manager; a second failure propagates.
            return context.getResources().getAssets().open(fileName);
        }
    }

    @Override
    public int getMipmapId(String resourceName) {
        return getResourceIdOfType(resourceName, "mipmap");
    }

    @Override
    public Locale findAvailableLocale(Locale locale) {
        // Returns the first available locale whose three-letter language code matches, so any
        // English variant can stand in for English. Locales whose code can't be resolved throw and
        // are skipped, and with no match the argument comes back unchanged.
        for (Locale availableLocale : Locale.getAvailableLocales()) {
            try {
                if (availableLocale.getISO3Language().equals(locale.getISO3Language())) return availableLocale;
            } catch (Exception e) {}
        }
        return locale;
    }

    @Override
    public String getLocalizedString(int resourceId, Locale locale) {
        Resources localizedResources = getLocalizedResources(locale);
        try {
            return localizedResources.getString(resourceId);
        }
        catch (Exception e) {
            // If the localized lookup throws, the string from the context's default configuration
            // is returned.
            return context.getString(resourceId);
        }
    }

    @Override
    public String getString(int resourceId) {
        return context.getString(resourceId);
    }

    @Override
    public String getStringByName(String stringName) {
        int resourceId = getResourceIdOfType(stringName, "string");
        // A name that resolves to no resource is logged before getString is called with that id.
        if (resourceId == 0) Logger.debug("AndroidResourcesManager", "No resource found. " + stringName);
        return context.getString(resourceId);
    }

    @Override
    public String getExternalFilesDirPath() {
        // Tries the root external files directory, then Downloads, then Music; getExternalFilesDir
        // returns null when shared storage is unavailable, and then the internal files directory
        // is used.
        File filesDir = context.getExternalFilesDir(null);
        if (filesDir == null) {
            filesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (filesDir == null) filesDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            if (filesDir == null) filesDir = context.getFilesDir();
        }
        return filesDir.getAbsolutePath();
    }

    public int getDrawableId(String resourceName) {
        return getResourceIdOfType(resourceName, "drawable");
    }

    public final int getResourceIdOfType(String resourceName, String type) {
        return lookupResourceId(resourceName, type, context.getResources());
    }

    public final int lookupResourceId(String resourceName, String type, Resources resources) {
        String packageName = context.getPackageName();
        // Looks the sanitized name up in this app's own package.
        return resources.getIdentifier(invalidCharPattern.matcher(resourceName).replaceAll("_"), type, packageName);
    }

    public final Resources getLocalizedResources(Locale locale) {
        // Works on a copy, so the context's own configuration is never altered.
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        locale = findAvailableLocale(locale);
        // From API 17 the locale is applied through a configuration context; older versions build
        // a Resources object over the same assets with a fresh DisplayMetrics.
        if (SdkVersion.isAtLeastJellyBeanMr1()) {
            conf.setLocale(locale);
            Context localizedContext = context.createConfigurationContext(conf);
            return localizedContext.getResources();
        }

        conf.locale = locale;
        DisplayMetrics metrics = new DisplayMetrics();
        return new Resources(context.getAssets(), metrics, conf);
    }
}
