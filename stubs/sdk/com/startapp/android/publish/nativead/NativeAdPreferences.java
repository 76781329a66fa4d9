// Stand-in for the StartApp SDK: native ad preferences are accepted and ignored.
package com.startapp.android.publish.nativead;

public class NativeAdPreferences {

    public NativeAdPreferences setAdsNumber(int adsNumber) {
        return this;
    }

    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        return this;
    }

    public NativeAdPreferences setPrimaryImageSize(int primaryImageSize) {
        return this;
    }

    public NativeAdPreferences setSecondaryImageSize(int secondaryImageSize) {
        return this;
    }
}
