package app.logging;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import app.core.AppEnvironment;
import app.core.Logger;

/**
 * Logs to android.util.Log and appends each line to a log file in the app's files folder. Debug
 * lines are kept only while a flag (the app's package, for trace mode) is on.
 */
public class AndroidLogBackend implements Logger.LogBackend {
    public Set<String> flags = new HashSet<>();
    public String fileName = new File(AppEnvironment.getInstance().getExternalFilesDirPath(), "speechit.log").getAbsolutePath();

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setFlag(String flag, boolean value) {
        if (value) flags.add(flag);
        else flags.remove(flag);
    }

    @Override
    public boolean isReady() {
        return new File(fileName).getParentFile().exists();
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void info(String tag, String message) {
        Log.i(tag, message);
        write("I", tag, message, null);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, message);
        write("E", tag, message, null);
    }

    @Override
    public void warn(String tag, String message) {
        Log.w(tag, message);
        write("W", tag, message, null);
    }

    @Override
    public void debug(String tag, String message) {
        if (flags.isEmpty()) return;
        Log.d(tag, message);
        write("D", tag, message, null);
    }

    @Override
    public void errorWithThrowable(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        write("E", tag, message, throwable);
    }

    public synchronized void write(String level, String tag, String message, Throwable throwable) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(fileName, true))) {
            writer.println(new Date() + " " + level + "/" + tag + ": " + message);
            if (throwable != null) throwable.printStackTrace(writer);
        } catch (IOException e) {
            Log.e("AndroidLogBackend", "Cannot write the log file", e);
        }
    }
}
