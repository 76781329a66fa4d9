package com.dorvivia.videosmule.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a house ad in a WebView: the same built-in app that StartApp falls back to (title,
 * description and a link to its store page). The HTML is built locally; nothing is fetched.
 */
public class AdsWebView {

    private static final String STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";
    private static final String STORE_MARKET_URL = "market://details?id=";

    // Same values as StartApp.getTitleShared(), getDescShared() and getPackageShared().
    private static final String ADS_TITLE = "Smart 4shared";
    private static final String ADS_DESC = "Smart 4shared is best app 4shared.com client\n" +
            "No need Login, Unlimited Download, Support Pause Resume Download, Upload Video to Facebook and Youtube, and many more";
    private static final String ADS_PACKAGE = "com.dorvivia.smartshared";

    private final Context context;
    private final WebView webView;

    public AdsWebView(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Loads the ad into the WebView and shows it. A tapped link opens the store app, or the web
     * store page when no store app is installed. Does nothing without a WebView.
     */
    public void adsview() {
        if (webView == null) return;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openStore(ADS_PACKAGE);
                return true;
            }
        });
        webView.loadDataWithBaseURL(null, buildHtml(), "text/html", "utf-8", null);
        webView.setVisibility(View.VISIBLE);
    }

    private String buildHtml() {
        String title = TextUtils.htmlEncode(ADS_TITLE);
        String desc = TextUtils.htmlEncode(ADS_DESC).replace("\n", "<br>");
        String link = STORE_WEB_URL + ADS_PACKAGE;
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{margin:0;padding:8px;font-family:sans-serif;font-size:13px;color:#424242;}"
                + "a{color:#1976D2;text-decoration:none;}b{font-size:15px;}</style></head><body>"
                + "<a href=\"" + link + "\"><b>" + title + "</b></a><br>"
                + desc + "<br>"
                + "<a href=\"" + link + "\">Install</a>"
                + "</body></html>";
    }

    private void openStore(String packageName) {
        if (context == null) return;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_MARKET_URL + packageName))
                    .addFlags(flagsFor(context)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_URL + packageName))
                        .addFlags(flagsFor(context)));
            } catch (ActivityNotFoundException ignored) {
                // no store and no browser
            }
        }
    }

    private static int flagsFor(Context context) {
        return context instanceof android.app.Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK;
    }
}
