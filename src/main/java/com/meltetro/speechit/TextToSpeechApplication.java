/*
 * Sets up process-wide services when the app process starts. It installs a logging crash handler
 * that chains to the handler present at class load, then registers the export and pro features and
 * installs the Android platform and log backend. After that it starts text-to-speech and the ad
 * manager with rewarded ads off. onTerminate shuts text-to-speech down.
 */
package com.meltetro.speechit;

import android.app.Application;
import android.content.Context;

import com.meltetro.commons.adds.TimeManagedAds;

import app.core.Logger;

import app.features.FeatureManager;

import app.logging.AndroidLogBackend;

import app.platform.PlatformProvider;
import app.platform.android.AndroidPlatform;

import app.tts.DocumentHistory;
import app.tts.TtsManager;

import java.util.Collections;

/**
 * Main application class.
 */
public class TextToSpeechApplication
        extends Application {

    /**
     * Captured when the class loads, before onCreate replaces it, so it holds the handler that was
     * installed before this app's own; both crash handlers in this package end by forwarding to
     * it.
     */
    public static Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    public static Thread.UncaughtExceptionHandler loggingExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            Logger.errorWithThrowable("TextToSpeechApplication", "Uncaught exception in application.", throwable);
            // Forwarding after logging lets the previously installed handler still run its usual
            // crash handling.
            TextToSpeechApplication.defaultExceptionHandler.uncaughtException(thread, throwable);
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

        // Installed first so that failures in the remaining setup steps are logged as well.
        Thread.setDefaultUncaughtExceptionHandler(loggingExceptionHandler);


        final Context context = getApplicationContext();
        FeatureManager.exportFeature().register(context, Collections.singletonList("export"));
        FeatureManager.proFeature().register(context, Collections.singletonList("pro"));
        PlatformProvider.setPlatform(new AndroidPlatform(context));
        DocumentHistory history = DocumentHistory.getInstance();
        Logger.setBackend(new AndroidLogBackend());
        // Enables trace logging for this package name only when the document history reports trace
        // mode.
        Logger.setFlag(getApplicationInfo().packageName, history.isTraceMode());

        // Initialize TTS
        TtsManager.init(getApplicationContext());

        TimeManagedAds.initAdds(getApplicationContext());
        // Rewarded ads are switched off right after the ad manager is initialized.
        TimeManagedAds.setEnableAdsRewards(false);
    }

    @Override
    public void onTerminate() {
        TtsManager.shutdown();
        super.onTerminate();
    }
}
