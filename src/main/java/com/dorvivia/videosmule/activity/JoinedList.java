/*
 * Shows a paged list of performances joined to the performanceKey passed in the launching intent,
 * with native ads mixed in. onCreate checks the key, starts the native ad load and runs the first
 * page task. It also attaches a scroll listener that starts the next page once scrolling stops
 * near the end. Each getJoinedList task POSTs joinedId and offset, parses the JSON reply and
 * appends rows to the shared joineditems list. It then updates offset, loadmore and
 * visibleThreshold, rebuilds the adapter and keeps the scroll position. Errors on the first page
 * show a reload dialog or an info message, while errors on later pages are mostly dropped.
 */
package com.dorvivia.videosmule.activity;

import android.app.ProgressDialog;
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
import com.dorvivia.videosmule.adapter.AdapterJoinedList;
import com.dorvivia.videosmule.utils.GlobalFunction;
import com.dorvivia.videosmule.utils.GoogleLib;
import com.dorvivia.videosmule.utils.StartApp;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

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

public class JoinedList extends MenuActivity {

    private Resources res;
    /**
     * Running count of rows appended so far, both content and ad rows. For example, a page of 20
     * items plus one ad gives 21, so the next page loads once the last visible position reaches
     * 20.
     */
    public int visibleThreshold = 0;
    /**
     * Next offset reported by the server, sent with the following request. When both this and
     * visibleThreshold are 0, the current response belongs to the first page.
     */
    public int offset = 0;
    private String joinedId = null;
    /**
     * True only when the last page returned a nonzero next offset, and the scroll listener needs
     * it before loading more.
     */
    private boolean loadmore = false;
    private AsyncTask<String, String, String> pageTask; // the next page waits for this one
    private GlobalFunction globalFunction;
    private LinearLayout info;
    private TextView textinfo;
    private Context context;
    private RecyclerView recview;
    /**
     * Created once and appended to by every page. Each map has dataType "content" or "adcontent".
     */
    private ArrayList<HashMap<String, String>> joineditems;
    private AlertDialog.Builder builder_reload;
    private LinearLayoutManager linear;
    private String ua;
    /**
     * Filled asynchronously by the ad listener, so it may still be empty when a page arrives, and
     * that page then gets no ad row.
     */
    private ArrayList<NativeAdDetails> nativeAdDetails;
    /**
     * Index of the next unused native ad. Each page takes at most one.
     */
    private int intAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.joined_list);

        res = getResources();

        context = this;

        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.toolbar_layout);
        Toolbar toolbar = (Toolbar) appBar.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        globalFunction = new GlobalFunction();

        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);

        info = (LinearLayout) findViewById(R.id.info);
        info.setVisibility(View.GONE);

        textinfo = (TextView) findViewById(R.id.textinfo);

        LinearLayout layout_container = (LinearLayout) findViewById(R.id.layout_container);

        // Sent as the User-Agent header on every page request.
        ua = globalFunction.getDefaultUserAgentString(this);

        recview = (RecyclerView) findViewById(R.id.recview_joinedList);
        recview.setHasFixedSize(true);

        linear = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recview.setLayoutManager(linear);

        joineditems = new ArrayList<>();

        // The same builder is reused by every reload call, which sets its message and buttons
        // again each time.
        builder_reload = new AlertDialog.Builder(this, R.style.AlertDialogStyle);

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        nativeAdDetails = new ArrayList<>();

        // Offline, only the no-internet panel is shown, with no fetch and no scroll listener.
        if (!globalFunction.isOnline(this)) {
            noinet.setVisibility(View.VISIBLE);
        } else {

            GoogleLib googleLib = Main.googleLib;
            if (googleLib != null) {

                if (adView != null) {
                    googleLib.googleadmob(adView);
                }

                googleLib.LoadAds();

                googleLib.analistycs();

                googleLib.displayInterstitial();

            }

            Intent intent = getIntent();
            if(intent != null){

                joinedId = intent.getStringExtra("performanceKey");

                // A missing or empty key shows the invalid-id message and no request is made.
                if(joinedId != null && !joinedId.isEmpty()){

                    String intentTitle = intent.getStringExtra("title");
                    if(intentTitle != null && !intentTitle.isEmpty() && actionBar != null){
                        actionBar.setTitle(intentTitle);
                    }

                    final StartApp startApp = new StartApp(context);
                    NativeAdPreferences nativeAdPreferences = startApp.setAds(10, 1, 1);
                    final StartAppNativeAd startAppNativeAd = startApp.startAppNativeAd();


                    intAd = 0;
                    // The ads load asynchronously, and onReceiveAd may run after the first page
                    // has already been shown.
                    startAppNativeAd.loadAd(nativeAdPreferences, new AdEventListener() {

                        @Override
                        public void onReceiveAd(Ad ad) {
                            ArrayList<NativeAdDetails> ads = startAppNativeAd.getNativeAds();    // get NativeAds list
                            for (int i =0; i < ads.size(); i++) {
                                NativeAdDetails nativeAd = ads.get(i);

                                // keep only ads that carry a title
                                if(nativeAd.getTitle() != null) {
                                    nativeAdDetails.add(nativeAd);
                                }
                            }
                        }

                        @Override
                        public void onFailedToReceiveAd(Ad ad) {
                        }

                    });

                    layout_container.setVisibility(View.VISIBLE);

                    // Paging state is reset before the first request so that the first-page checks
                    // in onPostExecute (visibleThreshold and offset both 0) hold.
                    visibleThreshold = 0;
                    loadmore = false;
                    offset = 0;

                    pageTask = new getJoinedList().execute();

                    recview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                        }

                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView,
                                                         int newState) {

                            // Checking only when scrolling goes idle, not on every onScrolled,
                            // gives one check per scroll gesture.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                int lastVisibleItemPosition = linear
                                        .findLastVisibleItemPosition();

                                // All three conditions must hold: the last visible row is at or
                                // past the rows loaded, the server reported more pages, and the
                                // previous task is finished. This stops two page requests from
                                // overlapping.
                                if (lastVisibleItemPosition + 1 >= visibleThreshold
                                        && loadmore && pageTask.getStatus() == AsyncTask.Status.FINISHED) {

                                    pageTask = new getJoinedList().execute();
                                }
                            }
                        }
                    });

                }else{

                    displayError(res.getString(R.string.joinedlist_invalid_id));

                }

            }else{

                displayError(res.getString(R.string.joinedlist_invalid_id));

            }

        }

    }

    /**
     * One page request, with its own progress dialog. It reads and writes the activity's paging
     * fields on the UI thread in onPostExecute.
     */
    class getJoinedList extends AsyncTask<String, String, String> {

        private ProgressDialog dialog;
        private String content = null;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(res.getString(R.string.joinedlist_get_data));
            dialog.setCancelable(true);
            // Cancelling the dialog cancels the task, so onPostExecute is not called and offset
            // stays the same. A later scroll then asks for the same page again.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            // Skips showing the dialog once the activity is finishing.
            if (!isFinishing()) {
                dialog.show();
            }

        }

        @Override
        protected String doInBackground(String... strings) {

            // URL and IO errors are swallowed and content stays null, which onPostExecute treats
            // as a server error.
            HttpURLConnection conn = null;
            try {
                URL url = new URL(
                        "http://api.example/smule_client/smule_api_v1.1.php");
                conn = (HttpURLConnection) url
                        .openConnection();
                conn.setRequestProperty("User-Agent", ua);
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is form-encoded as getChildPerform and offset pairs. getEncodedQuery
                // returns it percent-encoded, without a leading question mark.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("getChildPerform", joinedId)
                        .appendQueryParameter("offset", String.valueOf(offset));

                String query = builder.build().getEncodedQuery();

                // getOutputStream already opens the connection, so the later connect() has no
                // effect.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = null;
                writer = new BufferedWriter(new OutputStreamWriter(os,
                        "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                content = sb.toString();

            } catch (MalformedURLException e1) {
            } catch (IOException e) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return content;

        }

        @Override
        protected void onPostExecute(String content) {

            // The dialog is dismissed first, whatever the outcome.
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (content != null) {

                try {
                    // The reply needs error and msg keys even on success. A missing key throws
                    // JSONException and falls to the catch below.
                    JSONObject jsonObj = new JSONObject(content);
                    String error = jsonObj.getString("error");
                    String msg = jsonObj.getString("msg");
                    // Any error value other than the string "true" counts as success.
                    if (!"true".equals(error)) {
                        recview.setVisibility(View.VISIBLE);
                        int countData = Integer.parseInt(jsonObj.getString("count"));
                        if (countData > 0) {
                            int nextOffset = Integer.parseInt(jsonObj
                                    .getString("offset"));
                            // A next offset of 0 means there are no more pages, and offset keeps
                            // its last value. For example, a reply offset of 20 makes the next
                            // request send offset=20.
                            if (nextOffset != 0) {
                                loadmore = true;
                                offset = nextOffset;
                            } else {
                                loadmore = false;
                            }
                            JSONArray jdata = jsonObj.getJSONArray("data");

                            int jsoncount = jdata.length();

                            int countAd = nativeAdDetails.size();

                            // Row count before this page, including ad rows from earlier pages.
                            int performcount = joineditems.size();

                            NativeAdDetails nativeAd = null;
                            int adIndex = 0;

                            // position within this page where the native ad is inserted
                            int randInt = globalFunction.randInt(performcount, performcount + 15);

                            // Takes the next unused ad if one remains. intAd advances here even
                            // when randInt falls outside this page and no ad row is added.
                            if(countAd != 0 && (countAd-1) >= intAd) {
                                nativeAd = nativeAdDetails.get(intAd);
                                adIndex = intAd;
                                intAd++;
                            }

                            for (int i = 0; i < jsoncount; i++) {
                                JSONObject item_data = jdata.getJSONObject(i);

                                HashMap<String, String> performlistmap = new HashMap<>();

                                String performanceKey = item_data.getString("performanceKey");
                                String accountId = item_data.getString("accountId");
                                String picUrl = item_data.getString("picUrl");
                                String handle = item_data.getString("handle");
                                String title = item_data.getString("title");
                                String artist = item_data.getString("artist");
                                String coverUrl = item_data.getString("coverUrl");
                                String createdAt = item_data.getString("createdAt");
                                String totalLoves = item_data
                                        .getString("totalLoves");
                                String totalListens = item_data
                                        .getString("totalListens");
                                String video = item_data
                                        .getString("video");
                                String join_accountId = item_data.getString("join_accountId");
                                String join_picUrl = item_data
                                        .getString("join_picUrl");
                                String join_handle = item_data
                                        .getString("join_handle");

                                performlistmap.put("dataType", "content");
                                performlistmap.put("performanceKey",
                                        performanceKey);
                                performlistmap.put("accountId", accountId);
                                performlistmap.put("picUrl", picUrl);
                                performlistmap.put("handle", handle);
                                performlistmap.put("title", title);
                                performlistmap.put("artist", artist);
                                performlistmap.put("coverUrl", coverUrl);
                                performlistmap.put("createdAt", createdAt);
                                performlistmap.put("totalLoves", totalLoves);
                                performlistmap.put("totalListens", totalListens);
                                performlistmap.put("video", video);
                                performlistmap.put("join_accountId",
                                        join_accountId);
                                performlistmap.put("join_picUrl", join_picUrl);
                                performlistmap.put("join_handle", join_handle);

                                joineditems.add(performlistmap);

                                // The ad row goes right after the item at index randInt minus
                                // performcount. For example, with performcount 21 and randInt 30
                                // it follows item 9 of this page.
                                if(i == (randInt - performcount) && nativeAd != null) {
                                    nativeAd.sendImpression(context);
                                    HashMap<String, String> adperformlistmap = new HashMap<>();
                                    // Counts the ad row so the scroll threshold matches the real
                                    // row count.
                                    visibleThreshold++;
                                    adperformlistmap.put("dataType", "adcontent");
                                    // Stores the ad's position in nativeAdDetails, which is passed
                                    // to the adapter together with the rows.
                                    adperformlistmap.put("adIndex", String.valueOf(adIndex));
                                    joineditems.add(adperformlistmap);
                                }

                            }

                            // Adds this page's content rows to the threshold.
                            visibleThreshold = visibleThreshold + jsoncount;

                            // Setting a new adapter resets the scroll, so the first visible
                            // position is saved here and restored afterwards.
                            int firstVisibleItem = linear
                                    .findFirstVisibleItemPosition();

                            AdapterJoinedList adapter = new AdapterJoinedList(context,
                                    joineditems, res, nativeAdDetails);
                            recview.setAdapter(adapter);

                            linear.scrollToPositionWithOffset(firstVisibleItem, 0);

                        } else {
                            // An empty first page shows the joinedlist_zero message. An empty
                            // later page just stops further loading.
                            if (visibleThreshold == 0 && offset == 0) {
                                displayError(res.getString(R.string.joinedlist_zero));
                            } else {
                                loadmore = false;
                            }
                        }
                    } else {
                        // Server errors only get a reload dialog on the first page. On later pages
                        // loadmore stays as it was, so the next idle scroll tries again.
                        if (visibleThreshold == 0 && offset == 0) {
                            reload(msg);
                        }
                    }

                } catch (JSONException e) {
                    // Malformed JSON is handled like a failed request, and only the first page
                    // shows it.
                    if (visibleThreshold == 0 && offset == 0) {
                        reload(res.getString(R.string.error_server));
                    }
                }

            } else {
                if (visibleThreshold == 0 && offset == 0) {
                    reload(res.getString(R.string.error_server));
                }
            }

        }

    }

    /**
     * The message is parsed as HTML and LinkMovementMethod makes any links in it clickable.
     */
    private void displayError(String msg) {

        info.setVisibility(View.VISIBLE);
        textinfo.setMovementMethod(LinkMovementMethod.getInstance());
        textinfo.setText(Html.fromHtml(msg));

    }

    /**
     * Offers Reload and Close. Reload starts a new page task with the current offset, which is 0
     * on the first page.
     */
    private void reload(String msg) {

        builder_reload.setMessage(msg);
        builder_reload.setPositiveButton(res.getString(R.string.reload),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        new getJoinedList().execute();
                    }
                });
        builder_reload.setNeutralButton(res.getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder_reload.create();
        // Skips showing the dialog once the activity is finishing.
        if (!isFinishing()) {
            alert.show();
        }

    }

    /**
     * Back just finishes the activity.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }

}
