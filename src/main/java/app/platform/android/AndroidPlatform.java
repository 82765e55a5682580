package app.platform.android;

import android.content.Context;

import app.core.AndroidEnvironment;
import app.core.AppEnvironment;
import app.core.AppPreferences;
import app.platform.PlatformProvider;

public class AndroidPlatform extends PlatformProvider {
    public Context context;

    public AndroidPlatform(Context context) {
        this.context = context;
    }

    @Override
    public AppEnvironment createEnvironment() {
        return new AndroidEnvironment(context);
    }

    @Override
    public AppPreferences createPreferences() {
        return new AppPreferences(context);
    }
}
