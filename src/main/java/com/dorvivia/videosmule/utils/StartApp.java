/*
 * Wraps StartApp native ads for one Activity: the constructor initialises the SDK, and setAds
 * builds the native ad object and its preferences. startAppNativeAd() exposes that object. getAds
 * then keeps the first ad from its list and reports an impression. The title, description, package
 * and image getters return the kept ad's values and fall back to fixed built-in text and a bundled
 * drawable when there is no ad or a value is null or empty. sendClick reports a click only after
 * getAds has kept an ad.
 */
package com.dorvivia.videosmule.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvivia.videosmule.R;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.util.ArrayList;

public class StartApp {
    
    private StartAppNativeAd startAppNativeAd;
    private NativeAdPreferences nativeAdPreferences;
    private NativeAdDetails nativeAd;
    private Context context;
    private Activity activity;
    
    public StartApp(Context context){
        
        this.context = context;
        // The cast means the context must be an Activity, or construction throws
        // ClassCastException.
        activity = (Activity)context;
        StartAppSDK.init(activity, "YOUR_STARTAPP_APP_ID", false);       
        
    }
    
    /**
     * Must run before getAds, which otherwise dereferences a null startAppNativeAd. Each call
     * replaces the ad object, but an ad already kept by getAds stays until getAds picks a new one.
     */
    public NativeAdPreferences setAds(int adsNumber,int PrimaryImageSize,int SecondaryImageSize){
        
        startAppNativeAd = new StartAppNativeAd(context);
        nativeAdPreferences = new NativeAdPreferences();
        nativeAdPreferences.setAdsNumber(adsNumber);
        // Auto-download lets getImageBitmap and getSecondaryImageBitmap return images instead of
        // null.
        nativeAdPreferences.setAutoBitmapDownload(true);
        nativeAdPreferences.setPrimaryImageSize(PrimaryImageSize);
        nativeAdPreferences.setSecondaryImageSize(SecondaryImageSize);
        
        return nativeAdPreferences;
        
    }
    
    public StartAppNativeAd startAppNativeAd(){
        return this.startAppNativeAd;        
    }
    
    public void getAds(){        

        ArrayList<NativeAdDetails> nativeAdsList = startAppNativeAd.getNativeAds();
        // On an empty list nativeAd keeps any earlier ad, so the impression below is sent again
        // for that ad.
        if(nativeAdsList.size()>0){
            nativeAd = nativeAdsList.get(0);
        }
        if (nativeAd != null){ 
            nativeAd.sendImpression(context); 
        }
    }
    
    public String getTitle(){
        
        String title = "";
        
        if(nativeAd!=null){
            title = nativeAd.getTitle(); 
            // An empty title counts as missing, so an ad with title "" yields the built-in
            // fallback title.
            if(title!=null && !title.isEmpty()){
                return title;
            }
        }    
        
        title = getTitleShared();
        
        return title;
    }
    
    public String getDesc(){
        
        String desc="";
        if(nativeAd!=null){
            desc = nativeAd.getDescription(); 
            if(desc!=null && !desc.isEmpty()){
                return desc;
            }
        }        
        
        desc = getDescShared();
        
        return desc;
    }
    
    public Bitmap getPrimaryImage(){
        
        Bitmap bmp=null;
        if(nativeAd!=null){
            bmp = nativeAd.getImageBitmap();
            if(bmp!=null){
                return bmp;
            }
        }        
                
        // Reached with no ad or no downloaded image; decodes the bundled drawable.
        bmp = getBitmapShared();
 
        return bmp;
    }
    
    public String getPackageName(){
        
        String packageName="";
        if(nativeAd!=null){
            packageName = nativeAd.getPackacgeName();
            if(packageName!=null && !packageName.isEmpty()){
                return packageName;
            }
        }        
        
        packageName = getPackageShared();
        
        return packageName;
    }
    
    public Bitmap getSecondaryImage(){
        
        Bitmap bmpSecondary=null;
        if(nativeAd != null){
            bmpSecondary = nativeAd.getSecondaryImageBitmap();
            if(bmpSecondary!=null){
                return bmpSecondary;
            }
        }        
        
        // Falls back to the same drawable as the primary image.
        bmpSecondary = getBitmapShared();
        
        return bmpSecondary;
    }
    
    public void sendClick(){
        if(nativeAd != null){
            nativeAd.sendClick(context);
        }
    }
    
    public Bitmap getBitmapShared(){  
        // Decodes the resource anew on every call, returning a separate Bitmap each time.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.smartshared);
    }
    
    public String getTitleShared(){
        return "Smart 4shared";
    }
    
    public String getDescShared(){
        return "Smart 4shared is best app 4shared.com client\n" +
                "No need Login, Unlimited Download, Support Pause Resume Download, Upload Video to Facebook and Youtube, and many more";
    }
    
    public String getPackageShared(){
        return "com.dorvivia.smartshared";
    }

}
