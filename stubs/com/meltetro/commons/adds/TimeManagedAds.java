// Stand-in for the ad library's ad timing: keeps the settings it is given and shows no ads.
package com.meltetro.commons.adds;

import android.content.Context;

public class TimeManagedAds {
    public static boolean adsRewardsEnabled, interstitialAllowed;
    public static AdsSettings adsSettings = new AdsSettings();

    public static void initAdds(Context context) {
    }

    public static void setEnableAdsRewards(boolean enable) {
        adsRewardsEnabled = enable;
    }

    public static void allowShowingInterstitial() {
        interstitialAllowed = true;
    }

    public static AdsSettings getAdsSettings() {
        return adsSettings;
    }

    public static class AdsSettings {
        public boolean paidOptionsEnabled;

        public void setPaidOptionsEnabled(boolean enabled) {
            paidOptionsEnabled = enabled;
        }
    }
}
