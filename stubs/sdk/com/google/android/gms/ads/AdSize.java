// Stand-in for the Google Mobile Ads SDK: a banner size token; no ad is ever shown.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
