// Stand-in for the ad library's listener: only the video events the app handles.
package com.meltetro.commons.adds;

import android.app.Activity;

public interface AdsStatusListener {
    void onVideoLoadSuccess(Activity activity, String unitId, Ads ad);

    void onVideoRewarded();
}
