/*
 * Base class for document readers: subclasses load bytes and supply page text and page navigation,
 * while this class splits the current page into sentences and speaks them one at a time through
 * TtsManager. The reading position is not kept on the reader but in DocumentHistory under the most
 * recent history URI, so setupPage, getCurrentParagraph and setParagraph all resolve through
 * getLastUri. Static StatusListener and ReadingListener lists receive load and playback events. A
 * lazily loaded JsonModel supplies configuration such as text replacements, history exclusions and
 * search settings. readAloud re-invokes itself from its playback callback to advance sentence by
 * sentence and, when continuous, page by page.
 */
package app.tts;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.meltetro.speechit.reader.DocumentInfo;

import app.core.AppEnvironment;
import app.core.Logger;
import app.json.JsonModel;
import app.tts.notification.TtsUiHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a readable document, such as a PDF, a web page or an EPUB.
 * Keeps the document info and its reading position and performs the
 * document's reading logic.
 *
 */
public abstract class DocumentReader {

    /**
     * Compiled patterns keyed by their regex source, filled by getPattern and shared by all
     * readers; entries are never removed.
     */
    public static Map<String, Pattern> patternCache = new ConcurrentHashMap<String, Pattern>();
    /**
     * Plain ArrayLists walked by the notify methods with iterators, so a listener must not add or
     * remove listeners from inside a callback; doing so throws ConcurrentModificationException.
     */
    public static List<StatusListener> statusListeners = new ArrayList<StatusListener>();
    public static List<ReadingListener> readingListeners = new ArrayList<ReadingListener>();
    /**
     * Set once by initModel. It stays null when loading fails, in which case getConfig returns a
     * new empty map and initModel retries on every call.
     */
    public static JsonModel model = null;

    public byte[] content;
    public View view;
    public DocumentInfo document;
    /**
     * Minimum gap between two ad prompts counted by shouldShowAd: 4 minutes, that is 240000 ms.
     */
    public long adInterval = TimeUnit.MINUTES.toMillis(4);
    /**
     * Once the stored ad counter reaches this value, readAloud refuses to read for non-pro users.
     */
    public long adLimit = 5;
    public DocumentHistory history = DocumentHistory.getInstance();
    /**
     * Sentences of the current page in reading order. The paragraph index stored in the history is
     * an index into this list.
     */
    public List<String> sentences = new ArrayList();

    public static void addReadingListener(ReadingListener listener) {
        if (!readingListeners.contains(listener)) {
            readingListeners.add(listener);
        }
    }

    public static void addStatusListener(StatusListener listener) {
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    /**
     * A URI without a scheme separator never enters the history. Each configured exclusion is a
     * regex that must match the whole URI, because String.matches anchors at both ends.
     */
    public static boolean isHistoryEligible(final String uri) {
        if (!uri.contains("://")) {
            return false;
        }
        List<String> exclusions = (List) DocumentReader.getConfig().get("history-exclusions");
        if (exclusions == null) {
            return true;
        }
        for (String exclusion : exclusions) {
            if (uri.matches(exclusion)) {
                return false;
            }
        }
        return true;
    }

    public static void removeReadingListener(ReadingListener listener) {
        readingListeners.remove(listener);
    }

    public static void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public static void notifyPageChanged(int current, int total) {
        for (ReadingListener listener : readingListeners) {
            listener.onPageChanged(current, total);
        }
    }

    public static void notifyDone() {
        for (StatusListener listener : statusListeners) {
            listener.onDone();
        }
    }

    public static void notifyError(int type, String message) {
        for (StatusListener listener : statusListeners) {
            listener.onError(type, message);
        }
    }

    public static void notifyNextParagraph() {
        for (ReadingListener listener : readingListeners) {
            listener.onNextParagraph();
        }
    }

    public static void notifyPause() {
        for (ReadingListener listener : readingListeners) {
            listener.onPause();
        }
    }

    public static void notifyReadingError(String error) {
        for (ReadingListener listener : readingListeners) {
            listener.onReadingError(error);
        }
    }

    public static void notifyStart() {
        for (StatusListener listener : statusListeners) {
            listener.onStart();
        }
    }

    public static void notifyStop() {
        for (ReadingListener listener : readingListeners) {
            listener.onStop();
        }
    }

    /**
     * Loads the configuration only while model is null. A failure is logged and leaves model null,
     * so the next call tries again.
     */
    public static void initModel() {
        if (model == null) {
            try {
                model = new JsonModel("pdfreader", "pdf-reader-model-2.json");
            } catch (Exception e) {
                // the model stays unavailable and an empty configuration is used
                Logger.error("Reader", "Error loading the model. " + e);
            }
        }
    }

    /**
     * Removing before appending puts the entry last. That makes it the document whose position
     * getCurrentParagraph and setupPage read and write, and it avoids a second copy whenever
     * remove finds an equal entry.
     */
    public static void saveToHistory(DocumentInfo document) {
        if (!isHistoryEligible(document.getUri())) {
            return;
        }
        DocumentHistory history = DocumentHistory.getInstance();
        List<DocumentInfo> documents = history.getDocuments();
        documents.remove(document);
        documents.add(document);
        history.saveDocuments(documents);
    }

    /**
     * Uses the voice currently selected in TtsManager. Only when none is selected does it take the
     * label of a voice found for the device locale.
     */
    public static String getDefaultLanguage(Context context) {
        String lastVoice = TtsManager.getSelectedVoiceName();
        if (lastVoice == null) {
            lastVoice = TtsManager.getVoiceLabel(TtsManager.findVoiceForLocale(context.getResources().getConfiguration().locale));
        }
        return lastVoice;
    }

    /**
     * A URI with no history entry gets a new entry at page 0 and paragraph 0, which is not added
     * to the history here.
     */
    public static DocumentInfo getDocumentInfo(String uri) {
        DocumentInfo document = DocumentHistory.getInstance().findDocument(uri);
        if (document == null) {
            document = new DocumentInfo(uri, 0, 0);
        }
        return document;
    }

    /**
     * The script is stored as a list of string fragments joined with no separator. A missing
     * search configuration or script key throws NullPointerException.
     */
    public static String getLoadTextScript() {
        List<String> parts = (List<String>) getSearchConfiguration().get("load-text-javascript");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * The lookup and the insert are separate steps, so two threads may compile the same regex at
     * once; the later put replaces an equal pattern.
     */
    public static Pattern getPattern(String regex) {
        Pattern pattern = patternCache.get(regex);
        if (pattern == null) {
            pattern = Pattern.compile(regex);
            patternCache.put(regex, pattern);
        }
        return pattern;
    }

    public static String getEmptyQuery() {
        return (String) getSearchConfiguration().get("query-empty");
    }

    public static String getPdfQuery() {
        return (String) getSearchConfiguration().get("query-pdf");
    }

    public static Map<String, Object> getConfig() {
        initModel();
        return model == null ? new HashMap<String, Object>() : (Map<String, Object>) model.getData();
    }

    public static Map<String, String> getReplacements() {
        return (Map<String, String>) getConfig().get("pdf-replacements");
    }

    public static Map<String, Object> getSearchConfiguration() {
        return (Map<String, Object>) getConfig().get("search-configuration");
    }

    public static String getSearchUrl() {
        return (String) getSearchConfiguration().get("url");
    }

    /**
     * When more than adInterval has passed since the stored time, it stores the current time,
     * increments the counter and returns true. For example, with the stored time at 0 and the
     * clock at 250000 ms, it returns true; a call at 300000 ms then returns false. Because
     * getAdTime stores the current time on first use, the very first call returns false.
     */
    public final boolean shouldShowAd() {
        long last = history.getAdTime();
        long current = System.currentTimeMillis();
        if (current > last + adInterval) {
            history.setAdTime(current);
            history.setAdCounter(history.getAdCounter() + 1);
            return true;
        }
        return false;
    }

    /**
     * For example, a counter of 5 with adLimit 5 counts as reached.
     */
    public boolean isAdLimitReached() {
        return history.getAdCounter() >= adLimit;
    }

    public abstract void load(byte[] data) throws IOException;

    public abstract void highlightCurrentSentence();

    public void goBack() {

    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * Each line break becomes a space plus a placeholder word, and the placeholder is turned back
     * into a newline inside each match, so line breaks survive in the sentences. A sentence starts
     * at a character that is neither a terminator nor whitespace and ends at . ! or ?, optionally
     * followed by a quote, when whitespace or the end follows. Example: "Hi there. Bye" gives "Hi
     * there." and "Bye", while "3.5 ok." stays one sentence because its first dot is followed by a
     * digit.
     */
    public List<String> splitSentences(String text) {
        final String NEW_LINE_PH = "NEW_PARAGRAPH_STRING",
                sentenceRegex = "[^.!?\\s][^.!?]*(?:[.!?](?!['\"]?\\s|$)[^.!?]*)*[.!?]?['\"]?(?=\\s|$)";
        List<String> sentences = new ArrayList();
        if (text == null || text.length() == 0) {
            return sentences;
        }
        text = text.replace("\n", " " + NEW_LINE_PH);
        Pattern sentencePattern = Pattern.compile(sentenceRegex, Pattern.MULTILINE | Pattern.COMMENTS);
        Matcher matcher = sentencePattern.matcher(text);
        while (matcher.find()) {
            String sentence = matcher.group();
            sentence = sentence.replace(NEW_LINE_PH, "\n");
            // A match made only of the placeholder becomes a bare newline and is dropped here.
            if (sentence.trim().length() > 0) {
                sentences.add(sentence);
            }
        }
        return sentences;
    }

    /**
     * Each configuration entry maps a regex to a replacement string. Entries are applied in map
     * iteration order, each on the result of the previous one. An entry that fails to compile or
     * to replace is logged and skipped. Replacement strings follow Matcher.replaceAll rules, so $1
     * refers to a captured group.
     */
    public String applyReplacements(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        Map<String, String> replacements = getReplacements();
        Logger.debug("Reader", "Replacements: \"" + replacements + "\"");
        if (replacements == null) {
            return text;
        }
        for (Map.Entry<String, String> pair : replacements.entrySet()) {
            try {
                text = getPattern(pair.getKey()).matcher(text).replaceAll(pair.getValue());
            } catch (Exception e) {
                Logger.error("Reader", "Error processing replacement: \"" + pair.getKey() + "\" -> \"" + pair.getValue() + "\"");
            }
        }
        Logger.debug("Reader", "Changed Text: \"" + text + "\"");
        return text;
    }

    /**
     * Speaks only the sentence at the current paragraph. When it finishes, onChunkDone advances
     * the paragraph and calls readAloud again, or, on the page's last sentence, moves to the next
     * page if continuous is set and this is not the last page. The chain goes on until the
     * document ends, the limit check refuses, or the engine stops reporting done.
     */
    public void readAloud(final Context context, final boolean continuous, boolean replace) {
        if (sentences.size() == 0) {
            notifyReadingError("ERROR_NO_CONTENT");
            return;
        }
        TtsManager.PlaybackCallback callback = new TtsManager.PlaybackCallback() {
            @Override
            public void onChunkDone() {
                int paragraph = getCurrentParagraph();
                // For example, with 3 sentences, paragraph 2 is the end.
                boolean end = paragraph >= sentences.size() - 1;
                if (end) {
                    boolean continueNextPage = !isLastPage() && continuous;
                    Logger.info("Reader", "Reading done. Continue next page? " + continueNextPage);
                    if (continueNextPage) {
                        setCurrentPage(getCurrentPage() + 1);
                        readAloud(context, continuous, true);
                    } else {
                        notifyStop();
                    }
                } else {
                    setParagraph(paragraph + 1);
                    readAloud(context, continuous, true);
                }
            }

            @Override
            public void onChunkError(String error) {
                notifyReadingError(error);
            }

            @Override
            public void onChunkStart() {
                notifyNextParagraph();
            }

            @Override
            public void onChunkStop() {
                notifyPause();
            }
        };
        // shouldShowAd runs before the limit check, so the ad timer and counter advance for pro
        // users and for calls that are then refused.
        boolean showAdMessage = shouldShowAd();
        // A non-pro user at the limit hears the reward message, with no callback, so the sentence
        // chain ends here after listeners receive ERROR_ENABLE_READING.
        if (!TtsUiHelper.isProVersion() && isAdLimitReached()) {
            callback.onChunkError("ERROR_ENABLE_READING");
            TtsManager.read(TtsUiHelper.getVideoRewardMessage(context), "", false, null);
            return;
        }
        int paragraph = getCurrentParagraph();
        // When an ad is due, the recording message is passed alongside the sentence; otherwise an
        // empty string is passed.
        TtsManager.read(sentences.get(paragraph), showAdMessage ? TtsUiHelper.getRecordingMessage(context) : "", replace, callback);
    }

    public abstract void setupView(View view);

    public abstract String getPageText(int start, int end);

    public abstract int getTotalPages();

    public abstract void setCurrentPage(int page);

    public abstract int getCurrentPage();

    public abstract Bitmap getThumbnail(Context context, int page);

    /**
     * Empty page text reports the "empty_page" string and skips saving. Otherwise the file name is
     * built from the title, page range and current millis; for example, title "Book" with pages 2
     * to 4 gives "Book-2to4-" followed by the time. Save events are forwarded to the listener,
     * with onChunkCount mapped to onPartReady and onStopped to onFinish.
     */
    public void exportPage(final int start, final int end, String suffix, final ExportListener listener) {
        String text = getPageText(start, end);
        if (text.length() == 0) {
            listener.onError(AppEnvironment.getInstance().getString("empty_page"));
            return;
        }
        TtsManager.saveToFiles(text, suffix, getDocument().getTitle() + "-" + start + "to" + end + "-" + System.currentTimeMillis(), new TtsManager.FileSaveCallback() {
            @Override
            public void onSaved(Uri uri) {
                listener.onSuccess(uri);
            }

            @Override
            public void onFailed(String message) {
                listener.onError(message);
            }

            @Override
            public void onProgress(int progress) {
                listener.onProgress(progress);
            }

            @Override
            public void onChunkCount(int chunks) {
                listener.onPartReady(chunks);
            }

            @Override
            public void onStopped() {
                listener.onFinish();
            }
        });
    }

    public boolean canGoBack() {
        return false;
    }

    /**
     * Returns null when the stored index is past the end of the sentence list, for example after
     * the list is cleared.
     */
    public String getCurrentSentence() {
        int index = getCurrentParagraph();
        return sentences == null || index >= sentences.size() ? null : sentences.get(index);
    }

    /**
     * The position comes from the most recent history entry, not from the document field, and is 0
     * if that URI has no entry.
     */
    public int getCurrentParagraph() {
        return history.getLastParagraph(history.getLastUri());
    }

    public DocumentInfo getDocument() {
        return document;
    }

    public int getSentenceCount() {
        return sentences.size();
    }

    /**
     * Pages are zero-based here: with 10 pages, page 9 is the last.
     */
    public boolean isLastPage() {
        return getCurrentPage() >= getTotalPages() - 1;
    }

    public void setParagraph(int paragraph) {
        history.setLastParagraph(history.getLastUri(), paragraph);
    }

    public void setDocument(DocumentInfo info) {
        this.document = info;
    }

    /**
     * Rebuilds the sentences only when the page differs from the stored one or the list is empty,
     * so revisiting the same page keeps the current paragraph. A rebuild stores the page, splits
     * the page text, stops any speech in progress and resets the paragraph to 0. If getting the
     * text fails, it reports through notifyError and returns without any page-change notification.
     * Otherwise onPageChanged is sent in both the rebuild and the same-page cases.
     */
    public void setupPage(int current, int total) {
        String uri = history.getLastUri();
        int lastPage = history.getLastPage(uri);
        Logger.info("Reader", "Setting up and notifying page change " + current + "/" + total + " for document " + uri + ". Was " + lastPage);
        if (lastPage != current || sentences.size() == 0) {
            history.setLastPage(uri, current);
            sentences.clear();
            try {
                String text = getPageText(current, current);
                List<String> otherSentences = splitSentences(text);
                sentences.addAll(otherSentences);
            } catch (Exception e) {
                notifyError(0, e.getMessage());
                return;
            }
            if (TtsManager.isSpeaking()) {
                TtsManager.stopSpeaking();
            }
            setParagraph(0);
        } else {
            Logger.info("Reader", "It's the same current page "+current);
        }
        notifyPageChanged(current, total);
    }

    public interface ExportListener {

        void onError(String message);

        void onSuccess(Uri uri);

        void onProgress(int progress);

        void onPartReady(int total);

        void onFinish();
    }

    public interface ReadingListener {

        void onReadingError(String error);

        void onNextParagraph();

        void onPause();

        void onStop();

        void onPageChanged(int current, int total);
    }

    public interface StatusListener {

        void onDone();

        void onError(int number, String description);

        void onStart();
    }

}
