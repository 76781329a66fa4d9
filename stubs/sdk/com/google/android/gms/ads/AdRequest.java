// Stand-in for the Google Mobile Ads SDK: an empty ad request; nothing is ever requested.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
