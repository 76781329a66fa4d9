/*
 * Sets up Google Mobile Ads banner and interstitial ads and Google Analytics screen tracking for
 * one Activity, using a timestamp kept in ConfigDB to space out interstitials. The constructor
 * builds the interstitial and a single AdRequest that both ad types reuse. It also stores a
 * timestamp when none exists. LoadAds preloads the interstitial. displayInterstitial shows it only
 * once it has loaded and more than five minutes have passed since the stored time; otherwise it
 * starts a load.
 */
package com.dorvivia.videosmule.utils;

import android.app.Activity;
import android.widget.LinearLayout;

import com.dorvivia.videosmule.db.ConfigDB;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleLib {
    
    //Ads
    public String bannerID ="ca-app-pub-0000000000000000/0000000000";
    public String interstitialID="ca-app-pub-0000000000000000/1111111111";
    /**
     * Static, so constructing another GoogleLib replaces the interstitial and request seen by
     * every existing instance.
     */
    public static InterstitialAd interstitial;
    public static AdRequest adRequest;
    public AdView mAdView;
    public Activity activity;
    
    //Analistycs
    private Tracker mTracker;
    
    private ConfigDB config;
    
    public GoogleLib(Activity activity){
        this.activity=activity;
        
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(interstitialID);
        
        config = new ConfigDB(activity);
        
        adRequest = new AdRequest.Builder().build();
        
        Long admobtime = config.get_admob();
        
        // Writes a timestamp when none is stored yet, so displayInterstitial has a stored value to
        // compare against.
        if(admobtime==null){
        	config.update_admob();
        }
        
    }
    
    public void googleadmob(LinearLayout adView){
        mAdView = new AdView(activity);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(bannerID);
        
        if(mAdView.getAdSize() != null || mAdView.getAdUnitId() != null){
            mAdView.loadAd(adRequest);
        }
        // The banner is added to the layout right away, before its ad has finished loading.
        adView.addView(mAdView);
    }

    public void analistycs(){
        // The cast requires the Application class to be MainApps; any other class throws
        // ClassCastException.
        MainApps application = (MainApps) activity.getApplication();
        mTracker  = application.getDefaultTracker();
        mTracker.setScreenName("com.dorvivia.videosmule");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    public void LoadAds(){
    	if(!interstitial.isLoaded()){
            interstitial.loadAd(adRequest);
        }
    }
    
    public void displayInterstitial(){    	
        if(interstitial.isLoaded()){
        	Long admobtime = config.get_admob();
        	// For example, with a stored time of 1,000,000 ms the ad shows only once now exceeds
        	// 1,300,000 ms, and showing rewrites the stored time to restart the window.
        	Long timenow = System.currentTimeMillis();
        	// show at most once every five minutes
        	if(timenow > admobtime + (5*60*1000)){
        	    interstitial.show();
        	    config.update_admob();
        	}
        } else {
            // A call made before loading finishes shows nothing but starts a load, so a later call
            // can show the ad.
            interstitial.loadAd(adRequest);
        }
    }
    
}
