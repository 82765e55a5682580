package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes files into a folder: a plain path or file: URI, or a content tree URI the user picked
 * through the system folder picker (written through DocumentsContract).
 */
public class MediaStoreUtils {

    public static class SavedFile {
        public String uri;

        public SavedFile(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }
    }

    public static boolean isTree(String folder) {
        return folder.startsWith(ContentResolver.SCHEME_CONTENT + ":");
    }

    public static void ensureFolder(Context context, String parent, String name) {
        new File(parent, name).mkdirs();
    }

    public static SavedFile saveFile(Context context, String folder, String fileName, String mimeType, byte[] data) throws IOException {
        return uploadFile(context, folder, fileName, mimeType, new ByteArrayInputStream(data));
    }

    public static SavedFile uploadFile(Context context, String folder, String fileName, String mimeType, InputStream input) throws IOException {
        Uri uri;
        OutputStream output;
        if (isTree(folder)) {
            Uri tree = Uri.parse(folder);
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            uri = DocumentsContract.createDocument(context.getContentResolver(), parent, mimeType, fileName);
            if (uri == null) throw new IOException("Cannot create " + fileName + " in " + folder);
            output = context.getContentResolver().openOutputStream(uri);
        } else {
            File file = new File(Uri.parse(folder).getPath(), fileName);
            file.getParentFile().mkdirs();
            uri = Uri.fromFile(file);
            output = new FileOutputStream(file);
        }
        FileUtils.copyStream(output, input);
        return new SavedFile(uri.toString());
    }

    /** A readable form of a folder: its path, or the path inside the picked tree. */
    public static String getDisplayPath(String folder) {
        if (folder == null) return "";
        if (!isTree(folder)) return Uri.parse(folder).getPath();
        String id = DocumentsContract.getTreeDocumentId(Uri.parse(folder));
        return "/" + id.substring(id.indexOf(':') + 1);
    }

    /** File and web URIs need no grant; a content URI needs a persisted one. */
    public static boolean hasUriPermission(Context context, String uri) {
        if (!uri.startsWith(ContentResolver.SCHEME_CONTENT + ":")) return true;
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().toString().equals(uri) && permission.isReadPermission()) return true;
        }
        return false;
    }
}
