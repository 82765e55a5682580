// Stand-in for the ad library's per-activity loader: shows no ad. A video loads, and a shown video
// rewards, only when a test calls simulateVideoLoaded / simulateVideoRewarded.
package com.meltetro.commons.adds;

import android.app.Activity;
import android.view.View;

public class ActivityAdsLoader {
    public Activity activity;
    public int bannerViewId;
    public String bannerId, interstitialId, videoId;
    public AdsStatusListener listener;
    public boolean videoLoaded, videoShown;

    public ActivityAdsLoader(Activity activity) {
        this.activity = activity;
    }

    public ActivityAdsLoader setBannerInfo(int viewId, String unitId) {
        bannerViewId = viewId;
        bannerId = unitId;
        return this;
    }

    public ActivityAdsLoader setInterstitialId(String unitId) {
        interstitialId = unitId;
        return this;
    }

    public ActivityAdsLoader setVideoId(String unitId) {
        videoId = unitId;
        return this;
    }

    public void setAdsStatusListener(AdsStatusListener listener) {
        this.listener = listener;
    }

    public void execute() {
    }

    public void checkAndShowBanner() {
    }

    public void checkAndShowInterstitial() {
    }

    /** A loaded video is shown (and used up); without one nothing happens. */
    public void checkAndShowVideoReward(String unitId) {
        if (videoLoaded) {
            videoLoaded = false;
            videoShown = true;
        }
    }

    public void hideBanner() {
        View banner = activity.findViewById(bannerViewId);
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    /** Test hook: the video ad has loaded. */
    public void simulateVideoLoaded() {
        videoLoaded = true;
        listener.onVideoLoadSuccess(activity, videoId, new Ads(videoId));
    }

    /** Test hook: the shown video was watched to the end; without a shown video nothing is rewarded. */
    public void simulateVideoRewarded() {
        if (videoShown) {
            videoShown = false;
            listener.onVideoRewarded();
        }
    }
}
