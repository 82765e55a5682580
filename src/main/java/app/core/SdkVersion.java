package app.core;

import android.os.Build;

public class SdkVersion {
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /** finishAndRemoveTask exists from Lollipop. */
    public static boolean shouldRemoveTask() {
        return isLollipopOrAbove();
    }

    /** WebView.findAllAsync exists from Jelly Bean. */
    public static boolean supportsFindAllAsync() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
