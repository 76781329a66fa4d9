// Stand-in for the StartApp SDK: initialisation does nothing; no ad is ever loaded or shown.
package com.startapp.android.publish;

import android.app.Activity;

public final class StartAppSDK {

    private StartAppSDK() {
    }

    public static void init(Activity activity, String appId, boolean returnAds) {
    }
}
