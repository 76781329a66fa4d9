// Stand-in for the StartApp SDK: ad load callback; only onFailedToReceiveAd is ever called.
package com.startapp.android.publish;

public interface AdEventListener {

    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
