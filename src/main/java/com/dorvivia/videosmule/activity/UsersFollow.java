/*
 * Shows either the followers of one account or the accounts it follows, chosen by the intent
 * extras action ("following", or anything else for followers), accountId and accountName. onCreate
 * checks the extras and starts getUserFollowers, which POSTs one form field to the API server in
 * the background and hands the JSON reply to onPostExecute. That method fills userfollowersitem
 * and binds an AdapterUserFollow to the RecyclerView. A missing id or zero results show an inline
 * message, while network or server errors open a reload dialog that restarts the activity with the
 * same extras.
 */
package com.dorvivia.videosmule.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.adapter.AdapterUserFollow;
import com.dorvivia.videosmule.db.UserListDB;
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

public class UsersFollow extends MenuActivity {
    private Context context;
    private Resources res;
    private RecyclerView recview;
    private LinearLayoutManager linear;
    private ProgressCircular progress;
    private LinearLayout info;
    private TextView textinfo;
    /**
     * Only accountName starts as ""; the others stay null until onCreate. post holds the form
     * field name sent to the server.
     */
    private String ua, post, action, accountId, accountName = "";
    /**
     * Created once in onCreate and filled by onPostExecute before it is handed to the adapter.
     */
    private ArrayList<HashMap<String, String>> userfollowersitem;
    /**
     * Reused by every call to reload, which sets its message and buttons each time.
     */
    private AlertDialog.Builder builder_reload;
    private UserListDB userListDB;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_follow);
        context = this;
        AppBarLayout appbar = (AppBarLayout)findViewById(R.id.toolbar_layout);
        Toolbar toolbar = (Toolbar) appbar.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        res = getResources();
        progress = (ProgressCircular) findViewById(R.id.progress_view);
        progress.setIndeterminate(true);
        progress.startAnimation();
        // The spinner is animated but hidden until onPreExecute shows it.
        progress.setVisibility(View.GONE);
        info = (LinearLayout) findViewById(R.id.info);
        info.setVisibility(View.GONE);
        textinfo = (TextView) findViewById(R.id.textinfo);
        final LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);
        recview = (RecyclerView) findViewById(R.id.recview_user_followers);
        recview.setHasFixedSize(true);
        linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recview.setLayoutManager(linear);
        recview.setVisibility(View.GONE);
        GlobalFunction globalfunction = new GlobalFunction();
        userListDB = new UserListDB(this);
        // Sent as the User-Agent header on the API request.
        ua = globalfunction.getDefaultUserAgentString(this);
        userfollowersitem = new ArrayList<>();
        builder_reload = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        LinearLayout adView              = (LinearLayout) findViewById(R.id.adView);
        // Cek Jaringan Tersedia
        if (!globalfunction.isOnline(this)) {
            noinet.setVisibility(View.VISIBLE);
        } else {
            GoogleLib googlelib = Main.googleLib;
            if (googlelib != null) {
                if(adView != null){ googlelib.googleadmob(adView); }
                googlelib.LoadAds();
                googlelib.analistycs();
                googlelib.displayInterstitial();
            }
            Intent i = getIntent();
            if (i != null) {
                action = i.getStringExtra("action");
                accountId = i.getStringExtra("accountId");
                // Any action other than "following", null included, selects the followers list; a
                // null or empty action is rejected just below anyway.
                if ("following".equals(action)) {
                    post = "ListFollowing";
                } else {
                    post = "ListFollowers";
                }
                // Both action and accountId must be non-empty before the request is sent;
                // accountName is optional and only affects the title.
                if ((action != null && !action.isEmpty()) && (accountId != null && !accountId.isEmpty())) {
                    accountName = i.getStringExtra("accountName");
                    if (accountName != null && !accountName.isEmpty()) {
                        if (ab != null) {
                            if ("following".equals(action)) {
                                ab.setTitle(accountName + " Follow");
                            } else {
                                ab.setTitle(accountName + " Followers");
                            }
                        }
                    }
                    new getUserFollowers().execute();
                } else {
                    displayError(res.getString(R.string.usersfollow_error_id));
                }

            } else {
                displayError(res.getString(R.string.usersfollow_error_id));
            }
        }
    }
    /**
     * Messages are rendered as HTML, with links made clickable.
     */
    private void displayError(String s){
        info.setVisibility(View.VISIBLE);
        textinfo.setMovementMethod(LinkMovementMethod.getInstance());
        textinfo.setText(Html.fromHtml(s));
    }
    private void reload(String message) {
        builder_reload.setMessage(message);
        builder_reload.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
                // Restarts the activity with the same extras, which runs the whole load again from
                // onCreate.
                startActivity(getIntent()
                        .putExtra("action", action)
                        .putExtra("accountId", accountId)
                        .putExtra("accountName",  accountName));
            }
        });

        builder_reload.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder_reload.create();
        // The task can finish after the user has left; showing a dialog on a finishing activity
        // can fail, so it is skipped then.
        if(!isFinishing()) {
            alert.show();
        }
    }
    @Override
    public void onBackPressed(){
        finish();
    }
    class getUserFollowers extends AsyncTask<String, String, String> {
        /**
         * Stays null unless the whole response is read, which signals failure to onPostExecute.
         */
        private String contents = null;

        @Override
        protected void onPreExecute()
        {
            progress.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("http://api.server.example/smule_client/smule_api_v1.1.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", ua);
                // Fails after 15 s without a connection or 10 s without data, and either case ends
                // in the reload dialog.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Example: a followers request for account 123 produces the body
                // "ListFollowers=123".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter(post, accountId);
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                InputStream is = conn.getInputStream();
                // The reply is decoded as ISO-8859-1, read through an 8-character buffer.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line breaks, so each line gets "\n" back.
                    sb.append(line + "\n");
                }
                is.close();
                contents = sb.toString();
            } catch (MalformedURLException e) {
                // Do nothing
            } catch (IOException e) {
                // Do nothing
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // null after any I/O failure, because the catches leave contents unset.
            return contents;
        }

        @Override
        protected void onPostExecute(String result) {
            progress.setVisibility(View.GONE);
            if (result != null) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // The error flag is compared as the string "true"; any other value counts as
                    // success.
                    String error = jsonObj.getString("error");
                    if (!"true".equals(error)) {
                        recview.setVisibility(View.VISIBLE);
                        int count = Integer.parseInt(jsonObj.getString("count"));
                        // A count of zero or less shows the empty message instead of a list, even
                        // though the RecyclerView was already made visible.
                        if(count > 0) {
                            JSONArray jdata = jsonObj.getJSONArray("data");
                            int jsoncount = jdata.length();
                            // The loop follows the actual length of the data array rather than
                            // count.
                            for (int i = 0; i < jsoncount; i++) {
                                JSONObject item = jdata.getJSONObject(i);
                                HashMap<String, String> followerslistmap = new HashMap<>();
                                String accountIds = item.getString("accountId");
                                String picUrl = item.getString("picUrl");
                                String handle = item.getString("handle");
                                followerslistmap.put("accountId", accountIds);
                                followerslistmap.put("picUrl", picUrl);
                                followerslistmap.put("handle", handle);
                                userfollowersitem.add(followerslistmap);
                            }
                            // The adapter receives userListDB together with the collected rows.
                            AdapterUserFollow adapter = new AdapterUserFollow(context, userfollowersitem, userListDB, res);
                            recview.setAdapter(adapter);
                        } else {
                            displayError(res.getString(R.string.usersfollow_zero));
                        }
                    } else{
                        reload(res.getString(R.string.error_server));
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON, or lacks a required key, is treated like a
                    // server error.
                    reload(res.getString(R.string.error_server));
                }
            } else{
                // A null result means the request itself failed.
                reload(res.getString(R.string.error_server));
            }
        }
    }

}
