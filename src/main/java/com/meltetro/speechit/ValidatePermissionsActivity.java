/*
 * Gate activity that sends the user to PermissionsActivity until the required permissions are
 * granted, then opens TextToSpeechActivity and closes itself. The check runs on every resume, new
 * intent and permission result, so coming back from the permission screen re-tests and moves on.
 * While the activity exists it owns the default crash handler, which shares the error and finishes
 * before chaining to the handler captured by the application. onDestroy puts the application's
 * logging handler back only if this handler is still installed.
 */
package com.meltetro.speechit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.meltetro.commons.permissions.PermissionsActivity;

import app.core.GuiUtils;
import app.core.Logger;
import app.core.SdkVersion;

import app.permissions.PermissionHelper;

public class ValidatePermissionsActivity extends AppCompatActivity {

    // Permission ids understood by PermissionsActivity.
    public static int[] requiredPermissions =
            new int[]{
                    PermissionHelper.WORKING_DIRECTORY,
            };

    /**
     * These are passed to the permission screen but are not part of hasRequiredPermissions, so
     * denying them does not block entry.
     */
    public static int[] optionalPermissions =
            new int[]{
                    PermissionHelper.BATTERY_OPTIMIZATION,
                    PermissionHelper.NOTIFICATIONS
            };
    public Thread.UncaughtExceptionHandler crashHandler;

    public ValidatePermissionsActivity() {
        crashHandler = (thread, throwable) -> handleCrash(thread, throwable);
        // Installed in the constructor, so it replaces the application's logging handler for as
        // long as this activity exists.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    public static boolean hasRequiredPermissions(Context context) {
        return PermissionHelper.checkPermissions(context, requiredPermissions);
    }

    private void handleCrash(Thread thread, Throwable throwable) {
        Logger.errorWithThrowable("ValidatePermissionsActivity", "Uncaught exception in activity.", throwable);
        GuiUtils.shareError(this, throwable);
        finish();
        // Chains to the handler captured at class load rather than to the logging handler, so the
        // error is logged once, here.
        TextToSpeechApplication.defaultExceptionHandler.uncaughtException(thread, throwable);
    }

    public final void checkPermissionsAndProceed(Intent intent) {
        // Without the required permissions the permission screen opens and this activity stays, so
        // the check runs again on return.
        if (!hasRequiredPermissions(this))
            PermissionsActivity.startPermissionsActivity(this, requiredPermissions, optionalPermissions);
        else {
            GuiUtils.startActivityOfClass(this, TextToSpeechActivity.class, null);
            // When SdkVersion says so, the whole task is removed rather than only finishing this
            // activity.
            if (SdkVersion.shouldRemoveTask())
                finishAndRemoveTask();
            else
                finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Touches outside this window's bounds go on to the windows behind it.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        super.onCreate(savedInstanceState);
        this.setTitle("");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkPermissionsAndProceed(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        checkPermissionsAndProceed(this.getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        checkPermissionsAndProceed(this.getIntent());
    }

    @Override
    public void onDestroy() {
        // Restores the handler only when this activity's handler is still the default, so a
        // handler installed later by other code is kept.
        if (Thread.getDefaultUncaughtExceptionHandler() == crashHandler)
            Thread.setDefaultUncaughtExceptionHandler(TextToSpeechApplication.loggingExceptionHandler);
        super.onDestroy();
    }

}
