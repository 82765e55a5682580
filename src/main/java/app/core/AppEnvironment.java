package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The platform's names, strings, assets and folders. The platform registers one instance at start.
 */
public abstract class AppEnvironment {
    public static AppEnvironment instance;

    public static AppEnvironment getInstance() {
        return instance;
    }

    public abstract String getAppName();
    public abstract String getCacheDirPath();
    public abstract int getResourceId(String resourceName);
    public abstract InputStream openAsset(String fileName) throws IOException;
    public abstract int getMipmapId(String resourceName);
    public abstract Locale findAvailableLocale(Locale locale);
    public abstract String getLocalizedString(int resourceId, Locale locale);
    public abstract String getString(int resourceId);
    public abstract String getStringByName(String stringName);
    public abstract String getExternalFilesDirPath();

    /** A string resource by its name. */
    public String getString(String name) {
        return getStringByName(name);
    }

    public String getText(String name) {
        return getStringByName(name);
    }

    /** A string in the given language. */
    public String getString(int resourceId, Locale locale) {
        return getLocalizedString(resourceId, locale);
    }

    /** Where audio chunks are written. */
    public String getStoragePath() {
        return getExternalFilesDirPath();
    }

    /**
     * Language and country as three-letter codes, so "en_US" and "eng_USA" compare equal.
     */
    public Locale normalizeLocale(Locale locale) {
        try {
            return new Locale(locale.getISO3Language(), locale.getISO3Country());
        } catch (Exception e) {
            return new Locale(locale.getLanguage(), locale.getCountry());
        }
    }
}
