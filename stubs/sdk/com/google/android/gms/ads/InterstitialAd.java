// Stand-in for the Google Mobile Ads SDK: an interstitial that never loads or shows an ad.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void loadAd(AdRequest adRequest) {
        // Never loads anything, so isLoaded() stays false.
    }

    public void show() {
        // Nothing to show.
    }
}
