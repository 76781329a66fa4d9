/*
 * Shows the locally stored viewing history as a vertical list. The info, no-internet and list
 * views all start hidden, and exactly one is shown later. When offline, only the no-internet panel
 * appears and the database is never read. When online, the ad and analytics calls run on the
 * shared Main.googleLib if it is set. Then HistoryDB.count() decides between filling the list
 * through AdapterHistory and showing the history_zero message.
 */
package com.dorvivia.videosmule.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.adapter.AdapterHistory;
import com.dorvivia.videosmule.db.HistoryDB;
import com.dorvivia.videosmule.utils.GlobalFunction;
import com.dorvivia.videosmule.utils.GoogleLib;

import java.util.ArrayList;
import java.util.HashMap;

public class History extends MenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        Resources res = getResources();

        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.toolbar_layout);
        Toolbar toolbar = (Toolbar) appBar.findViewById(R.id.toolbar);
        // setSupportActionBar must run before getSupportActionBar, or the action bar would be null
        // and the title would be skipped.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(res.getString(R.string.history_title));
        }

        LinearLayout info = (LinearLayout) findViewById(R.id.info);
        info.setVisibility(View.GONE);

        TextView textinfo = (TextView) findViewById(R.id.textinfo);

        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);

        RecyclerView recview = (RecyclerView) findViewById(R.id.recview_history_list);
        // Tells the RecyclerView that changes to its items never change its own size, so it can
        // skip relayout passes.
        recview.setHasFixedSize(true);

        LinearLayoutManager linear = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recview.setLayoutManager(linear);
        recview.setVisibility(View.GONE);

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

        GlobalFunction globalfunction = new GlobalFunction();

        HistoryDB historyDB = new HistoryDB(this);

        // History is shown only on the online branch, so the stored list does not appear offline
        // even though it is local.
        if (!globalfunction.isOnline(this)) {
            noinet.setVisibility(View.VISIBLE);
        } else {

            // Main.googleLib is a static field that may be null, and then every ad and analytics
            // call is skipped.
            GoogleLib googleLib = Main.googleLib;
            if (googleLib != null) {

                // findViewById returns null when the layout has no view with that id, so the
                // banner call is guarded.
                if (adView != null) {
                    googleLib.googleadmob(adView);
                }

                googleLib.LoadAds();

                googleLib.analistycs();

                googleLib.displayInterstitial();

            }

            // A zero count means the list stays hidden and no adapter is built.
            if (historyDB.count() != 0) {

                recview.setVisibility(View.VISIBLE);

                ArrayList<HashMap<String, String>> historyitems = historyDB
                        .historyList();

                AdapterHistory adapter = new AdapterHistory(this, historyitems,
                        res);
                recview.setAdapter(adapter);

            } else {
                info.setVisibility(View.VISIBLE);
                textinfo.setText(res.getString(R.string.history_zero));
            }
        }
    }

    /**
     * Back just finishes this screen instead of using the default back handling.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }
}
