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

    private final Context context;
    private final WebView webView;

    public AdsWebView(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Loads the ad into the WebView and shows it. A tapped link opens the store app, or the web
     * store page when no store app is installed.
     */
    public void adsview() {
        StartApp startApp = new StartApp(context);
        final String packageName = startApp.getPackageShared();
        String title = TextUtils.htmlEncode(startApp.getTitleShared());
        String desc = TextUtils.htmlEncode(startApp.getDescShared()).replace("\n", "<br>");
        String link = STORE_WEB_URL + packageName;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openStore(packageName);
                return true;
            }
        });
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{margin:0;padding:8px;font-family:sans-serif;font-size:13px;color:#424242;}"
                + "a{color:#1976D2;text-decoration:none;}b{font-size:15px;}</style></head><body>"
                + "<a href=\"" + link + "\"><b>" + title + "</b></a><br>"
                + desc + "<br>"
                + "<a href=\"" + link + "\">Install</a>"
                + "</body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        webView.setVisibility(View.VISIBLE);
    }

    private void openStore(String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_MARKET_URL + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_URL + packageName)));
        }
    }
}
