package com.dorvivia.videosmule.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;

/**
 * Small helpers shared by the activities and adapters: network state, user agent, keyboard,
 * random numbers, size and time formatting, and installed-app checks.
 */
public class GlobalFunction {

    private static final Random RANDOM = new Random();

    /**
     * True when the active network is connected; no active network counts as offline.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * User agent sent with the HTTP requests: the WebView default from API 17, before that the
     * system "http.agent" property.
     */
    public String getDefaultUserAgentString(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return WebSettings.getDefaultUserAgent(context);
        }
        return System.getProperty("http.agent");
    }

    /**
     * Hides the soft keyboard shown for the window the view belongs to.
     */
    public void HideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Random number between min and max, both ends included: randInt(1, 2) gives 1 or 2.
     */
    public int randInt(int min, int max) {
        return RANDOM.nextInt((max - min) + 1) + min;
    }

    /**
     * Human readable size with 1024 steps, e.g. 1572864 gives "1.5 MB" and 500 gives "500 B".
     */
    public String readableFileSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = 0;
        double value = size;
        while (value >= 1024 && digitGroups < units.length - 1) {
            value = value / 1024;
            digitGroups++;
        }
        DecimalFormat format = new DecimalFormat("#,##0.#", new DecimalFormatSymbols(Locale.US));
        return format.format(value) + " " + units[digitGroups];
    }

    /**
     * Formats seconds as "mm:ss", or "hh:mm:ss" from one hour on: 215 gives "03:35" and 3725
     * gives "01:02:05".
     */
    public String ConvertSecondToHHMMString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /**
     * True when the package is installed on the device.
     */
    public boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks the user to install appName. The positive button opens the store page of the package,
     * falling back to the web store page when no store app handles the market scheme.
     */
    public void dialog_install_app(final Context context, final String packageName, String appName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Install " + appName);
        builder.setMessage(appName + " is not installed. Do you want to install it now?");
        builder.setCancelable(true);
        builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
