package com.meltetro.speechit.reader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.core.AppEnvironment;

/**
 * Collects information about a document.
 */
public class DocumentInfo {

    /**
     * Document information.
     */
    private String name;
    private String path;
    private String title;
    private String type;
    private String uri;
    /**
     * Page and paragraph are kept as strings. Null means never set and reads as 0.
     */
    private String lastPageString;
    private String lastPageParagraphString;

    /**
     * Empty constructor.
     */
    public DocumentInfo() {
    }

    /**
     * URI and requested paragraph constructor.
     */
    public DocumentInfo(String uri, int page, int paragraph) {
        this.setUri(uri);
        this.setLastPage(page);
        this.setLastPageParagraph(paragraph);

    }

    /**
     * Fills type and title from the content provider. Returns without changes when uri is null,
     * equals the tutorial URL, or the query throws or yields no cursor. Type is only filled if
     * still null. Title is overwritten, and cleared when the query returns no rows.
     */
    public static void calculate(Context context, DocumentInfo info) {
        if (info.uri == null)
            return;

        String pref = AppEnvironment.getInstance().getString("drawer_tutorial_url");
        if (info.uri.equals(pref))
            return;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse(info.uri), null, null, null, null);
        } catch (Exception e) {
        }
        if (cursor == null)
            return;
        if (cursor.moveToFirst()) {
            int i = cursor.getColumnIndex("mime_type");
            if (i >= 0 && info.type == null) {
                info.type = cursor.getString(i);
            }
            i = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (i >= 0) {
                info.title = cursor.getString(i);
            }
        } else {
            info.title = null;
        }
        cursor.close();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends on uri alone. Two null uris are equal.
        if (!(obj instanceof DocumentInfo))
            return false;

        String comp1 = ((DocumentInfo) obj).uri;
        String comp2 = uri;
        return comp1 == comp2 || (comp1 != null && comp1.equals(comp2));
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    /**
     * Gets the last requested page for read.
     */
    public int getLastPage() {
        // Throws NumberFormatException if setLastPageString stored a non-numeric value.
        return lastPageString == null ? 0 : Integer.parseInt(lastPageString);
    }

    /**
     * Sets the last requested page for read.
     */
    public void setLastPage(int page) {
        lastPageString = String.valueOf(page);
    }

    /**
     * Gets the last requested page paragraph for read.
     */
    public int getLastPageParagraph() {
        return lastPageParagraphString == null ? 0 : Integer.parseInt(lastPageParagraphString);
    }

    /**
     * Sets the last requested page paragraph for read.
     */
    public void setLastPageParagraph(int paragraph) {
        lastPageParagraphString = String.valueOf(paragraph);
    }

    /**
     * Gets the last requested page paragraph for read as string.
     */
    public String getLastPageParagraphString() {
        return lastPageParagraphString;
    }

    /**
     * Sets the last requested page paragraph for read as string.
     */
    public void setLastPageParagraphString(String lastPageParagraphString) {
        this.lastPageParagraphString = lastPageParagraphString;
    }

    /**
     * Gets the last requested page for read as string.
     */
    public String getLastPageString() {
        return lastPageString;
    }

    /**
     * Sets the last requested page for read.
     */
    public void setLastPageString(String lastPageString) {
        this.lastPageString = lastPageString;
    }

    /**
     * Gets the document name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the document name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the document path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets the document title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the document title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the document mime type
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the document mime type
     */
    public void setType(String mimeType) {
        this.type = mimeType;
    }

    /**
     * @return the document URI.
     */
    public String getUri() {
        return uri;
    }

    /**
     * Sets the document URI.
     */
    public void setUri(String uri) {
        this.uri = uri;

        // Null and the edit-text URI have no file name and are treated as plain text. The else
        // branch keeps whatever type was set before.
        if (uri == null || "speechit://edit_text".equals(uri)) {
            path = name = title = null;
            type = "text/plain";
        } else {
            int ind = uri.lastIndexOf("/");
            path = uri.substring(0, ind + 1);
            name = uri.substring(ind + 1);
            // Only the last extension is dropped: "a.b.txt" becomes "a.b".
            title = name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name;
        }
    }

}
