package app.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.meltetro.speechit.R;

import app.core.AppPreferences;

/**
 * The app's permissions by id: 6 battery optimisation exemption, 7 the working directory, 8
 * notifications. A permission that does not apply on this device counts as granted.
 */
public class PermissionHelper {
    public static final int BATTERY_OPTIMIZATION = 6;
    public static final int WORKING_DIRECTORY = 7;
    public static final int NOTIFICATIONS = 8;
    /** Request code of the folder picker; PermissionsActivity stores its result. */
    public static final int WORKING_DIRECTORY_REQUEST = 2000;

    public static boolean checkPermissions(Context context, int[] permissions) {
        return !isMissingPermissions(context, permissions);
    }

    public static boolean hasPermissions(Context context, int[] permissions) {
        return checkPermissions(context, permissions);
    }

    public static boolean isMissingPermissions(Context context, int[] permissions) {
        for (int permission : permissions) {
            if (!isGranted(context, permission)) return true;
        }
        return false;
    }

    public static boolean isPermissionApplicable(Context context, int permission) {
        switch (permission) {
            case BATTERY_OPTIMIZATION: return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            case NOTIFICATIONS: return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
            default: return true;
        }
    }

    public static boolean isGranted(Context context, int permission) {
        if (!isPermissionApplicable(context, permission)) return true;
        switch (permission) {
            case BATTERY_OPTIMIZATION:
                PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                return power.isIgnoringBatteryOptimizations(context.getPackageName());
            case WORKING_DIRECTORY:
                return AppPreferences.getInstance().getWorkingDirectory() != null;
            default:
                return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static String getTitle(Context context, int permission) {
        switch (permission) {
            case BATTERY_OPTIMIZATION: return context.getString(R.string.permission_battery_title);
            case WORKING_DIRECTORY: return context.getString(R.string.permission_directory_title);
            default: return context.getString(R.string.permission_notifications_title);
        }
    }

    public static String getDescription(Context context, int permission) {
        switch (permission) {
            case BATTERY_OPTIMIZATION: return context.getString(R.string.permission_battery_description);
            case WORKING_DIRECTORY: return context.getString(R.string.permission_directory_description);
            default: return context.getString(R.string.permission_notifications_description);
        }
    }

    /** Asks for each permission that is still missing. */
    public static void request(Activity activity, int[] permissions, boolean explain) {
        for (int permission : permissions) {
            if (!isGranted(activity, permission)) requestPermission(activity, permission, explain);
        }
    }

    /**
     * Opens the battery settings screen, the system folder picker or the system permission
     * dialog. explain is kept for the callers' form; nothing is shown before the request.
     */
    public static void requestPermission(Activity activity, int permission, boolean explain) {
        switch (permission) {
            case BATTERY_OPTIMIZATION:
                activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + activity.getPackageName())));
                break;
            case WORKING_DIRECTORY:
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), WORKING_DIRECTORY_REQUEST);
                break;
            default:
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS);
        }
    }
}
