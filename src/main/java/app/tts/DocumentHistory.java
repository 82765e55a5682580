/*
 * Persists reading state in AppPreferences: a history list of DocumentInfo entries stored as one
 * JSON string, plus speech rate, last voice, ad timing and counters, and assorted flags. The list
 * is loaded lazily by getDocuments and cached in the documents field. The per-document page and
 * paragraph setters change the cached entry and then write the whole list back through
 * saveDocuments. The most recent document is the last list element, which getLastUri relies on,
 * and callers share one object through getInstance.
 */
package app.tts;

import com.meltetro.speechit.reader.DocumentInfo;

import app.core.AppEnvironment;
import app.core.AppPreferences;
import app.json.JsonModel;
import app.tts.notification.TtsUiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocumentHistory {

    /**
     * Cache of the stored history. It is null until the first getDocuments or saveDocuments call,
     * and afterwards it is returned as-is without rereading preferences.
     */
    public List<DocumentInfo> documents;
    public static DocumentHistory instance;

    /**
     * Creates the shared object on the first call and returns that same object on every later
     * call.
     */
    public static DocumentHistory getInstance() {
        if (instance == null) {
            instance = new DocumentHistory();
        }
        return instance;
    }

    public int getAdCounter() {
        AppPreferences pref = AppPreferences.getInstance();
        return pref.getInt("ads.counter", 0);
    }

    /**
     * saveToHistory in DocumentReader removes and re-appends an entry, so the last element is the
     * most recently saved document. An empty history gives null.
     */
    public String getLastUri() {
        List<DocumentInfo> documents = getDocuments();
        return documents.size() == 0 ? null : documents.get(documents.size() - 1).getUri();
    }

    public float getRate() {
        AppPreferences pref = AppPreferences.getInstance();
        float defaultRate = 1.7f;
        return pref.getFloat("current.rate", defaultRate);
    }

    /**
     * Linear search by exact URI string. No match gives null, which getLastPage and
     * getLastParagraph turn into 0 and the setters turn into a no-op.
     */
    public DocumentInfo findDocument(String uri) {
        for (DocumentInfo document : getDocuments()) {
            if (document.getUri().equals(uri)) {
                return document;
            }
        }
        return null;
    }

    public int getLastPage(String uri) {
        DocumentInfo document = findDocument(uri);
        return document == null ? 0 : document.getLastPage();
    }

    public int getLastParagraph(String uri) {
        DocumentInfo document = findDocument(uri);
        return document == null ? 0 : document.getLastPageParagraph();
    }

    /**
     * Parses the stored JSON only while the cache is empty. A missing key or a null parse result
     * yields a new empty list, and that list is cached too, so later callers share and mutate the
     * same list object.
     */
    public List<DocumentInfo> getDocuments() {
        if (documents != null) {
            return documents;
        }
        AppPreferences pref = AppPreferences.getInstance();
        String raw = pref.getString("documents.history", null);

        List<DocumentInfo> list = raw == null ? null : (List<DocumentInfo>) JsonModel.fromJson(raw);
        if (list == null) {
            list = new ArrayList();
        }
        documents = list;
        return list;
    }

    public String getStoragePath() {
        String path = AppEnvironment.getInstance().getStoragePath();
        return new File(path).getAbsolutePath();
    }

    /**
     * The size is stored as a string. A missing value makes parseInt throw, as does a non-numeric
     * one; either falls back to 10 when TtsUiHelper.isProVersion() is true and 5 otherwise.
     */
    public int getHistorySize() {
        AppPreferences pref = AppPreferences.getInstance();
        String value = pref.getString("history.size", null);
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return TtsUiHelper.isProVersion() ? 10 : 5;
        }
    }

    /**
     * A stored 0 means no time has been recorded yet. The current time is written, so the ad
     * interval counts from this first call rather than from the epoch.
     */
    public long getAdTime() {
        long value = AppPreferences.getInstance().getLong("ads.time", 0);
        if (value == 0) {
            value = System.currentTimeMillis();
            setAdTime(value);
        }
        return value;
    }

    public String getLastVoice() {
        AppPreferences pref = AppPreferences.getInstance();
        return pref.getString("last.voice", null);
    }

    public int getSentencePause() {
        return Integer.parseInt(AppPreferences.getInstance().getString("sentence.pause", "500"));
    }

    public String getStreamName() {
        return AppPreferences.getInstance().getString("stream.name", TtsManager.getDefaultStreamName());
    }

    public boolean isAutoContinue() {
        return AppPreferences.getInstance().getBoolean("auto.continue.reading", true);
    }

    /**
     * Milliseconds are divided down to whole days since the epoch. The first call stores today as
     * "created", because the default equals the current day, so it returns true on that same day;
     * for example, current 19000 with stored 19000 gives true. On later days a non-pro install
     * returns false and a pro install returns the highlight.enabled preference, which defaults to
     * true.
     */
    public boolean isFreshInstall() {
        AppPreferences pref = AppPreferences.getInstance();
        long current = System.currentTimeMillis() / 1000 / 60 / 60 / 24;
        long created = pref.getLong("created", current);
        pref.putLong("created", created);
        if (current == created) {
            return true;
        }
        if (!TtsUiHelper.isProVersion()) {
            return false;
        }
        return pref.getBoolean("highlight.enabled", TtsUiHelper.isProVersion());
    }

    public boolean isTraceMode() {
        return AppPreferences.getInstance().getBoolean("trace.mode.enabled", false);
    }

    public void setAdCounter(int counter) {
        AppPreferences.getInstance().putInt("ads.counter", counter);
    }

    public void setAdTime(long time) {
        AppPreferences.getInstance().putLong("ads.time", time);
    }

    public void setRate(float speed) {
        AppPreferences.getInstance().putFloat("current.rate", speed);
    }

    /**
     * Changes the cached entry in place, then rewrites the entire list. A URI with no entry is
     * ignored and nothing is saved.
     */
    public void setLastPage(String uri, int page) {
        DocumentInfo document = findDocument(uri);
        if (document != null) {
            document.setLastPage(page);
            saveDocuments(getDocuments());
        }
    }

    public void setLastParagraph(String uri, int position) {
        DocumentInfo document = findDocument(uri);
        if (document != null) {
            document.setLastPageParagraph(position);
            saveDocuments(getDocuments());
        }
    }

    /**
     * Replaces the cache with the given list before serializing, so the in-memory state follows
     * the argument even when serialization fails.
     */
    public void saveDocuments(List<DocumentInfo> documents) {
        this.documents = documents;
        String raw = null;
        try {
            raw = JsonModel.toJson(documents);
        } catch (Exception e) {
            // a failed serialization clears the stored history
        }

        AppPreferences.getInstance().putString("documents.history", raw);
    }

    public void setLastVoice(String value) {
        AppPreferences.getInstance().putString("last.voice", value);
    }

}
