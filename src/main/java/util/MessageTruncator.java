/*
 * Cuts a message just before its n-th newline.
 */
package util;

/**
 * Keeps the first lines of a long message.
 */
public class MessageTruncator {
    public static int defaultLines = 3;

    public static String truncate(String message) {
        return truncate(message, defaultLines);
    }

    public static String truncate(String message, int lines) {
        if (message == null) return null;
        int end = -1;
        for (int i = 0; i < lines; i++) {
            end = message.indexOf('\n', end + 1);
            if (end < 0) return message;
        }
        return message.substring(0, end);
    }
}
