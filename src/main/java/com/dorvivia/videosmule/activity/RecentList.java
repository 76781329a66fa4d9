/*
 * Shows a list of recent performances fetched from a fixed web endpoint. onCreate sets up the
 * toolbar and the hidden progress, info and list views; online it loads ads and starts
 * getRecentList, offline it only shows the no-connection view. getRecentList posts one empty
 * lastview parameter, reads the whole reply, and onPostExecute parses the JSON into one map per
 * row for AdapterRecentList. A zero count shows an info message, while a server-flagged error, an
 * unparsable reply or a network failure opens a dialog whose reload button runs the task again.
 */
package com.dorvivia.videosmule.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.adapter.AdapterRecentList;
import com.dorvivia.videosmule.utils.GlobalFunction;
import com.dorvivia.videosmule.utils.GoogleLib;
import com.dorvivia.videosmule.utils.ProgressCircular;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentList extends MenuActivity {
    private Resources res;
    private Context context;
    private ProgressCircular progress;
    /**
     * User-Agent sent with every request, taken once from GlobalFunction in onCreate.
     */
    private String ua;
    /**
     * Rows built from the reply and handed to the adapter; the list object lives across reloads.
     */
    private ArrayList<HashMap<String, String>> songlistitems;
    private RecyclerView recview;
    private LinearLayout info;
    private TextView textinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recentlist);

        res = getResources();
        context = this;

        AppBarLayout appbar = (AppBarLayout) findViewById(R.id.toolbar_layout);
        final Toolbar toolbar = (Toolbar) appbar.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setTitle(res.getString(R.string.recentlist_title));
        }

        progress = (ProgressCircular)  findViewById(R.id.progress_view);
        // The indicator animates from the start but stays hidden until onPreExecute shows it.
        progress.setIndeterminate(true);
        progress.startAnimation();
        progress.setVisibility(View.GONE);

        info = (LinearLayout) findViewById(R.id.info);
        info.setVisibility(View.GONE);

        textinfo = (TextView) findViewById(R.id.textinfo);

        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);

        recview = (RecyclerView) findViewById(R.id.recview_recent_list);
        recview.setHasFixedSize(true);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recview.setLayoutManager(linear);
        recview.setVisibility(View.GONE);

        GlobalFunction globalfunction = new GlobalFunction();
        ua = globalfunction.getDefaultUserAgentString(this);
        songlistitems = new ArrayList<>();

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

        // Offline the task never runs, so no reload dialog appears; only the no-connection view
        // shows.
        if (!globalfunction.isOnline(this)){
            noinet.setVisibility(View.VISIBLE);
        }else {
            GoogleLib googleLib = Main.googleLib;
            if (googleLib != null){
                if (adView != null){
                    googleLib.googleadmob(adView);
                }
                googleLib.LoadAds();
                googleLib.analistycs();
                googleLib.displayInterstitial();
            }
            new getRecentList().execute();
        }
    }

    class getRecentList extends AsyncTask<String, String, String> {
        /**
         * Stays null unless the whole reply was read, which is how a network failure reaches
         * onPostExecute.
         */
        private String contents = null;
        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("http://recent-api.example/smule_client/smule_api_v1.1.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", ua);

                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The body is the form-encoded query with one empty parameter, "lastview=".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("lastview", "");
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // getOutputStream has already opened the connection, so this call adds nothing and
                // the request goes out once.
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedReader reader =  new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are rejoined with "\n", so the JSON text reaches the parser whole apart
                // from its line endings.
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                contents = sb.toString();

            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return contents;
        }

        @Override
        protected void onPostExecute(String result) {
            progress.setVisibility(View.GONE);
            // No reply, an "error" field of "true" and any JSONException, such as a missing field,
            // all end in the same reload dialog.
            if (result != null) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    String error = jsonObj.getString("error");
                    if ("true".equals(error)){
                        reload(res.getString(R.string.error_server));
                    }else {
                        // count is sent as a string and only chooses between the list and the
                        // empty message; the rows come from the length of "data", so a count of
                        // "3" with two entries builds two rows.
                        int count = Integer.parseInt(jsonObj.getString("count"));
                        if (count > 0){
                            JSONArray jdata = jsonObj.getJSONArray("data");
                            int jsoncount = jdata.length();
                            // Rows a failed earlier reply left behind give way to this one's.
                            songlistitems.clear();
                            // Every field is required: a missing one makes getString throw,
                            // abandoning the list for the reload dialog while the rows added so
                            // far wait in songlistitems for the next attempt.
                            for (int i=0; i < jsoncount; i++){
                                JSONObject item = jdata.getJSONObject(i);
                                HashMap<String, String> songlistmap = new HashMap<>();
                                String performanceKey = item.getString("performanceKey");
                                String title = item.getString("title");
                                String artist = item.getString("artist");
                                String handle = item.getString("handle");
                                String coverArt = item.getString("coverArt");
                                String childCount = item.getString("childCount");

                                songlistmap.put("performanceKey", performanceKey);
                                songlistmap.put("title", title);
                                songlistmap.put("artist", artist);
                                songlistmap.put("handle", handle);
                                songlistmap.put("coverArt", coverArt);
                                songlistmap.put("childCount", childCount);

                                songlistitems.add(songlistmap);
                            }

                            // A new adapter is set on each successful load instead of updating the
                            // one already shown.
                            AdapterRecentList adapter = new AdapterRecentList(context, songlistitems, res);
                            recview.setVisibility(View.VISIBLE);
                            recview.setAdapter(adapter);
                        }else {
                            // The empty message shows in the info view while the list stays
                            // hidden.
                            info.setVisibility(View.VISIBLE);
                            textinfo.setText(res.getString(R.string.recentlist_zero));
                        }
                    }

                } catch (final JSONException e) {
                    reload(res.getString(R.string.error_server));
                }
            }else {
                reload(res.getString(R.string.error_server));
            }
        }
    }

    /**
     * Reload dismisses the dialog and starts a fresh getRecentList, which shows the progress
     * again; Close only dismisses and leaves whatever view is already on screen.
     */
    private void reload(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(msg);
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                new getRecentList().execute();
            }
        });
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        // A reply that arrives after the activity has begun finishing opens no dialog.
        if (!isFinishing()){
            alert.show();
        }
    }
}
