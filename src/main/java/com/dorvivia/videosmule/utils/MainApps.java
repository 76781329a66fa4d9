/*
 * Application subclass that builds one Google Analytics tracker on the first getDefaultTracker
 * call and returns it afterwards; synchronized so concurrent first calls create only one.
 */
package com.dorvivia.videosmule.utils;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MainApps extends Application {

    private static final String TRACKING_ID = "UA-00000000-0";

    private Tracker mTracker;

    /**
     * Creates the tracker on first use and returns the same one afterwards.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
