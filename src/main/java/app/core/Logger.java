/*
 * Static logging front end that sends messages to a pluggable LogBackend once one is set and
 * enabled, and to android.util.Log otherwise. setBackend accepts only the first backend. Each
 * level method builds its message with format and then checks isBackendReady.
 */
package app.core;

import android.util.Log;

public class Logger  {

    public static LogBackend backend;

    public static void setBackend(LogBackend cacheBackend) {
        // Later calls are ignored, so the first backend stays in place.
        if (backend != null) return;
        cacheBackend.isReady();
        backend = cacheBackend;
    }

    public interface LogBackend {
        boolean isEnabled();
        void setFlag(String flag, boolean value);
        boolean isReady();
        String getFileName();
        void info(String tag, String message);
        void error(String tag, String message);
        void warn(String tag, String message);
        void debug(String tag, String message);
        void errorWithThrowable(String tag, String message, Throwable throwable);
    }

    public static void info(String tag, Object ...args) {
        String message = format(args);
        if (isBackendReady()) backend.info(tag, message);
        else Log.i(tag, message);
    }

    public static boolean isBackendReady() {
        return backend !=null && backend.isEnabled();
    }

    public static void warn(String tag, Object... args) {
        String message = format(args);
        if (isBackendReady()) backend.warn(tag, message);
        else Log.w(tag, message);
    }

    public static void debug(String tag, Object... args) {
        String message = format(args);
        if (isBackendReady()) backend.debug(tag, message);
        else Log.d(tag, message);
    }

    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
        if (isBackendReady()) backend.errorWithThrowable(tag, message, throwable);
        else Log.e(tag, message, throwable);
    }

    public static void error(String tag, Object... args) {
        String message = format(args);
        if (isBackendReady()) backend.error(tag, message);
        else Log.e(tag, message);
    }

    public static String format(Object... args) {
        // A single argument is returned through toString; several are concatenated without
        // separators, so ("a", 1) gives a1. No arguments or null gives an empty string.
        if (args !=null && args.length==1) return args[0].toString();
        StringBuilder builder = new StringBuilder();
        if (args !=null) for (Object a: args) builder.append(a);
        return builder.toString();
    }

    public static String getLogFileName() {
        // Requires a backend set by setBackend.
        return backend.getFileName();
    }

    public static String startTiming(String tag, Object... args) {
        // Returns tag:message:startMillis for logTiming to parse.
        return tag + ":" + format(args) + ":" + System.currentTimeMillis();
    }

    public static void logTiming(String tag) {
        // The start time comes from the last segment and the message from the second, so the tag
        // must contain no colon. A message with colons is logged only up to its first colon.
        String[] parts = tag.split(":");
        long duration = System.currentTimeMillis() - Long.parseLong(parts[parts.length - 1]);
        info(parts[0], parts[1] + " time: " + duration + "ms");
    }

    public static void setFlag(String flag, boolean value) {
        backend.setFlag(flag, value);
    }
}
