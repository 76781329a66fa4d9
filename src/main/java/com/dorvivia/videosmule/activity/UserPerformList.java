/*
 * Shows one account's profile header and a paged list of its performances, fetched from a web API
 * by chained AsyncTasks that each POST form fields and parse a JSON reply. onCreate checks
 * connectivity and the accountId and accountName extras, then starts the profile request. When
 * that succeeds it starts the avatar download and the blurb request, and when the blurb succeeds
 * it starts the first performance page. Later pages start when the NestedScrollView reaches its
 * end, gated by loadmore and by the previous page task having finished, and each request sends the
 * offset the server returned last time. Rows accumulate in performlistitems, with at most one
 * native ad row spliced into each page; failures on the first load offer a reload dialog that
 * restarts the activity.
 */
package com.dorvivia.videosmule.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.adapter.AdapterUserPerformList;
import com.dorvivia.videosmule.db.UserListDB;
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

public class UserPerformList extends MenuActivity  {

    /**
     * handle and picUrl are filled from the profile reply, accountName and accountId come from the
     * launching intent, and ua is the User-Agent header sent with every API request.
     */
    private String handle, picUrl, accountName, accountId, ua;
    private Context context;
    /**
     * One builder is reused by every reload() call, which sets its message and both buttons again
     * before creating a dialog.
     */
    private AlertDialog.Builder builder_reload;

    private RecyclerView recview;
    private LinearLayoutManager linear;

    private UserListDB userListDB;

    private GlobalFunction globalFunction;
    /**
     * Rows backing the list. Each map has a "dataType" of either "content" (performance fields) or
     * "adcontent" (only an "adIndex"). Rows are only ever appended, so the list grows page by
     * page.
     */
    private ArrayList<HashMap<String, String>> performlistitems;

    private TextView userName, userFollow, userFollowing, userBlurb, noperform;
    private ImageView imageprofile;
    private RelativeLayout relativeLayoutContent, layout_noperform;
    private LinearLayout info;
    private Button addusersbutton;
    /**
     * True only while the last page reported a nonzero next offset; the scroll listener reads it
     * before requesting another page.
     */
    private boolean loadmore = false;
    /**
     * Null until the blurb task starts the first page, which always happens before loadmore can
     * become true.
     */
    private AsyncTask<String, String, String> pageTask; // the next page waits for this one

    private TextView textinfo;
    /**
     * Counts every row appended so far, ad rows included. Together with offset == 0 it marks the
     * first load, the only case in which page errors and an empty result are shown to the user.
     */
    public int visibleThreshold = 0;
    /**
     * Offset sent with the next page request. It is replaced by the server's "offset" value when
     * that is nonzero, and otherwise left unchanged.
     */
    public int offset = 0;
    private Resources res;
    private RelativeLayout drawerLayout;

    private CollapsingToolbarLayout collapsing;

    /**
     * Index into nativeAdDetails of the next ad to place. It advances by one for each page that
     * picks an ad and never goes back.
     */
    private int intAd;
    /**
     * Ads that have a title, filled asynchronously once the ad request succeeds. The adapter
     * receives this same list and resolves "adIndex" rows against it.
     */
    private ArrayList<NativeAdDetails> nativeAdDetails;

    /**
     * Binds the views and hides the info, no-connection, content and empty-state panels. It then
     * takes one of three paths: no connection, missing account extras, or starting the profile
     * request together with ad loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_perform_list);
        context = this;
        res = getResources();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        globalFunction = new GlobalFunction();
        userListDB = new UserListDB(this);

        info = (LinearLayout)findViewById(R.id.info);
        info.setVisibility(View.GONE);
        textinfo = (TextView)findViewById(R.id.textinfo);

        getSupportActionBar();

        LinearLayout noinet = (LinearLayout)findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);

        relativeLayoutContent = (RelativeLayout)findViewById(R.id.relativeLayoutContent);
        relativeLayoutContent.setVisibility(View.GONE);

        imageprofile = (ImageView)findViewById(R.id.imageprofile);
        userName = (TextView)findViewById(R.id.userName);
        userFollow = (TextView)findViewById(R.id.userFollow);
        userFollowing = (TextView)findViewById(R.id.userFollowing);
        userBlurb = (TextView)findViewById(R.id.userBlurb);
        userBlurb.setShadowLayer(2, 1, 1, Color.BLACK);

        addusersbutton = (Button)findViewById(R.id.addusersbutton);

        layout_noperform = (RelativeLayout)findViewById(R.id.layout_noperform);
        layout_noperform.setVisibility(View.GONE);
        noperform = (TextView)findViewById(R.id.noperform);

        // Read once here, before any task that sends it is started.
        ua = globalFunction.getDefaultUserAgentString(this);
        recview = (RecyclerView) findViewById(R.id.recview_performList);
        linear = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        recview.setLayoutManager(linear);
        // Nested scrolling is off so the RecyclerView lays out inside the NestedScrollView and
        // scrolls with it; end-of-list detection therefore lives in the scroll view's listener
        // below.
        recview.setNestedScrollingEnabled(false);

        NestedScrollView nestedScroll = (NestedScrollView)findViewById(R.id.nestedScroll);
        LinearLayout adView = (LinearLayout)findViewById(R.id.adView);

        performlistitems = new ArrayList<HashMap<String, String>>();
        builder_reload = new AlertDialog.Builder(this, R.style.AlertDialogStyle);

        nativeAdDetails = new ArrayList<>();

        // On API 21 and later the status bar is made translucent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }


        drawerLayout = (RelativeLayout)findViewById(R.id.drawerLayout);
        collapsing = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);

        // Offline: only the no-connection panel shows, and no requests or ads are started.
        if (!globalFunction.isOnline(this)) {
            noinet.setVisibility(View.VISIBLE);
        } else {

            // The ad helper is taken from Main's static field; all banner, interstitial and
            // analytics calls are skipped when it is null.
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
            if (intent != null) {

                accountId = intent.getStringExtra("accountId");
                accountName = intent.getStringExtra("accountName");

                // Both extras must be non-null and non-empty. Otherwise the info panel explains
                // that the account is missing and nothing is fetched.
                if (accountId != null && !accountId.isEmpty() && accountName != null && !accountName.isEmpty()) {

                    collapsing.setTitle(accountName);
                    // A transparent expanded title makes the account name appear only once the
                    // toolbar has collapsed.
                    collapsing.setExpandedTitleColor(ContextCompat.getColor(this, android.R.color.transparent));



                    if (nestedScroll != null) {
                        nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

                            @Override
                            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                                // diff is the bottom of the last child minus the bottom of the
                                // visible window. For example, child bottom 3000, height 1800 and
                                // scrollY 1200 give 0, which means the end has been reached.
                                View view = v.getChildAt(v.getChildCount() - 1);
                                int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));

                                // Reached the bottom: load the next page
                                if (diff == 0) {

                                    // The FINISHED check keeps a second request from starting
                                    // while one runs. pageTask cannot be null here, because
                                    // loadmore only becomes true in a page task's onPostExecute,
                                    // which runs after pageTask was assigned.
                                    if(loadmore && pageTask.getStatus() == AsyncTask.Status.FINISHED) {
                                        pageTask = new getUsersPerform().execute();
                                    }
                                }
                            }
                        });
                    }

                    // Paging state is reset before the first request so that offset 0 and
                    // visibleThreshold 0 identify the first page.
                    visibleThreshold = 0;
                    loadmore = false;
                    offset = 0;

                    // The profile request heads the chain; the blurb and the first page follow
                    // only after it succeeds.
                    new getUsersProfile().execute();

                    StartApp startApp = new StartApp(context);

                    NativeAdPreferences nativeAdPreferences = startApp.setAds(10, 1, 1);

                    final StartAppNativeAd startAppNativeAd = startApp.startAppNativeAd();
                    // Ads load alongside the API requests, so a page that arrives before any ad
                    // has loaded gets no ad row.
                    intAd = 0;

                    startAppNativeAd.loadAd(nativeAdPreferences, new AdEventListener() {

                        @Override
                        public void onReceiveAd(Ad ad) {
                            // Only ads with a title are kept, appended to the shared list the
                            // adapter reads.
                            ArrayList<NativeAdDetails> ads = startAppNativeAd.getNativeAds();
                            for(int i = 0; i<ads.size(); i++){
                                NativeAdDetails nativeAd = ads.get(i);
                                if(nativeAd.getTitle() != null)
                                    nativeAdDetails.add(nativeAd);

                            }
                        }

                        @Override
                        public void onFailedToReceiveAd(Ad ad) {

                        }
                    });


                } else {
                    // Reached when either extra is null or empty.
                    info.setVisibility(View.VISIBLE);
                    textinfo.setText(res.getString(R.string.userperformlist_empty_userid));
                }

            } else {
                // Same message when there is no intent at all.
                info.setVisibility(View.VISIBLE);
                textinfo.setText(res.getString(R.string.userperformlist_empty_userid));
            }
        }
    }


    /**
     * Shows a dialog with two choices. Reload finishes this activity and relaunches its own intent
     * with the current accountId and accountName, which runs onCreate and the whole request chain
     * again from offset 0. Close only dismisses the dialog and leaves the screen as it is.
     */
    private void reload(String message) {

        builder_reload.setMessage(message);
        builder_reload.setPositiveButton(res.getString(R.string.reload),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                        startActivity(
                                getIntent()
                                        .putExtra("accountId",accountId)
                                        .putExtra("accountName",accountName)
                        );
                    }
                });
        builder_reload.setNeutralButton(res.getString(R.string.close),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder_reload.create();
        // The dialog is skipped while the activity is finishing, because a dialog cannot be
        // attached to a window that is going away.
        if ( !isFinishing() ) alert.show();
    }


    /**
     * Renders the message as HTML in the info panel, with LinkMovementMethod making any links in
     * it tappable. It is used when the profile reply marks the account as not the expected kind.
     */
    private void displayError(String message) {
        info.setVisibility(View.VISIBLE);

        textinfo.setMovementMethod(LinkMovementMethod.getInstance());
        textinfo.setText(Html.fromHtml(message));


    }


    /**
     * Get getUsersPerform
     */
    class getUsersPerform extends AsyncTask<String, String ,String> {

        /**
         * Spinner shown while one page loads. Cancelling it cancels this task, so onPostExecute
         * does not run and loadmore and offset keep their values.
         */
        private ProgressDialog dialog;
        /**
         * Stays null when the request fails; onPostExecute treats null as a server error.
         */
        private String content = null;

        /**
         * Runs on the UI thread before the request, and shows the spinner only if the activity is
         * not finishing.
         */
        @Override
        protected void onPreExecute(){

            dialog=new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(res.getString(R.string.userperformlist_getperform));
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogs) {
                    cancel(true);
                }
            });
            if(!isFinishing())dialog.show();

        }

        /**
         * Sends the account and the current offset as a form body and returns the whole reply,
         * with each line followed by a newline. Any I/O failure returns null. The accountId,
         * offset and ua fields are read here, on the background thread.
         */
        @Override
        protected String doInBackground(String... strings) {

            HttpURLConnection conn = null;
            try{

                URL url = new URL("http://videoclient.example/smule_client/smule_api_v1.1.php");

                conn = (HttpURLConnection) url.openConnection();

                /** Set User-Agent */
                conn.setRequestProperty("User-Agent", ua);

                /** Defined Timeout */
                conn.setReadTimeout(10000);
                // Allows up to 15 s to connect and 10 s between reads.
                conn.setConnectTimeout(15000);


                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("getUsersPerform", accountId)
                                .appendQueryParameter("offset", String.valueOf(offset));

                // getEncodedQuery gives the percent-encoded pairs without a leading "?", ready to
                // use as the POST body; for example, accountId 42 and offset 0 give
                // "getUsersPerform=42&offset=0".
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                // The body must be written and closed before getInputStream, which completes the
                // request and waits for the reply.
                os.close();

                conn.connect();

                InputStream is = conn.getInputStream();
                // The reply is decoded as ISO-8859-1 through a reader with an 8-character buffer.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                is.close();

                content = sb.toString();

            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } finally {
                if (conn != null) {
                    // Disconnects on both success and failure.
                    conn.disconnect();
                }
            }

            return content;
        }

        /**
         * Runs on the UI thread. The reply must be an object with "error". When that is not "true"
         * it also needs "count", and with a count above 0 it needs "offset" and "data"; any
         * missing key throws JSONException.
         */
        @Override
        protected void onPostExecute(String content) {

            if (dialog != null && dialog.isShowing()) dialog.dismiss();

            if (content != null) {

                try {

                    JSONObject jsonObj = new JSONObject(content);
                    String error = jsonObj.getString("error");

                    if ("true".equals(error)) {

                        // A server error is shown only on the first load. On later pages it is
                        // ignored and loadmore keeps its value, so scrolling to the end again
                        // retries the same offset.
                        if (visibleThreshold==0 && offset==0) {
                            reload(res.getString(R.string.error_server));
                        }

                    } else {

                        String strCount = jsonObj.getString("count");
                        int count = Integer.parseInt(strCount);

                        if (count>0) {

                            recview.setVisibility(View.VISIBLE);

                            String strOffset = jsonObj.getString("offset");
                            int offsetcount = Integer.parseInt(strOffset);

                            // A nonzero offset means another page exists and becomes the next
                            // request's offset. Zero ends paging but leaves offset as it was.
                            if (offsetcount!=0) {
                                loadmore = true;
                                offset = offsetcount;
                            } else {
                                loadmore = false;
                            }

                            JSONArray jdata = jsonObj.getJSONArray("data");
                            int jsoncount = jdata.length();

                            int countAd = nativeAdDetails.size();
                            NativeAdDetails nativeAdDetail = null;

                            int adIndex = 0;

                            // Rows present before this page, ad rows included; used to map randInt
                            // onto an index within this page.
                            int performcount = performlistitems.size();

                            // Random position within this page where a native ad is inserted
                            int randInt = globalFunction.randInt(performcount, performcount + 25);

                            // Picks at most one ad for this page: the next unused one, if the list
                            // already reaches index intAd. For example, with 3 ads loaded and
                            // intAd 1, ad 1 is chosen, adIndex is 1 and intAd becomes 2.
                            if (countAd != 0 && (countAd - 1) >= intAd) {
                                nativeAdDetail = nativeAdDetails.get(intAd);
                                adIndex = intAd;
                                intAd = intAd + 1;
                            }

                            for (int i = 0; i < jsoncount; i++) {

                                // Counts each content row; the ad row below is counted separately.
                                visibleThreshold++;

                                JSONObject item = jdata.getJSONObject(i);

                                HashMap<String, String> performlistmap = new HashMap<String, String>();

                                // Every field is read with getString. A missing key throws and
                                // stops processing of this page at that item.
                                final String dataType = "content";
                                final String performanceKey = item.getString("performanceKey");
                                // This local accountId shadows the field inside the loop, so the
                                // row gets the item's own account.
                                final String accountId = item.getString("accountId");
                                final String picUrl = item.getString("picUrl");
                                final String handle = item.getString("handle");
                                final String title = item.getString("title");
                                final String artist = item.getString("artist");
                                final String coverUrl = item.getString("coverUrl");
                                final String createdAt = item.getString("createdAt");
                                final String totalLoves = item.getString("totalLoves");
                                final String totalListens = item.getString("totalListens");
                                final String childCount = item.getString("childCount");
                                final String video = item.getString("video");

                                performlistmap.put("dataType", dataType);
                                performlistmap.put("performanceKey", performanceKey);
                                performlistmap.put("accountId", accountId);
                                performlistmap.put("picUrl", picUrl);
                                performlistmap.put("handle", handle);
                                performlistmap.put("title", title);
                                performlistmap.put("artist", artist);
                                performlistmap.put("coverUrl", coverUrl);
                                performlistmap.put("createdAt", createdAt);
                                performlistmap.put("totalLoves", totalLoves);
                                performlistmap.put("totalListens", totalListens);
                                performlistmap.put("childCount", childCount);
                                performlistmap.put("video", video);

                                performlistitems.add(performlistmap);

                                // The ad row goes right after the content item whose in-page index
                                // equals randInt - performcount. For example, with 20 rows so far
                                // and randInt 30, it goes after item 10 of this page (the 11th).
                                // If that index is not below this page's item count, no ad row is
                                // added, although intAd has already advanced.
                                if (i == (randInt - performcount) && nativeAdDetail != null) {

                                    // The impression is reported when the ad row is appended to
                                    // the list.
                                    nativeAdDetail.sendImpression(context);

                                    HashMap<String, String> adperformlistmap = new HashMap<String, String>();
                                    visibleThreshold++;

                                    adperformlistmap.put("dataType", "adcontent");
                                    adperformlistmap.put("adIndex", String.valueOf(adIndex));

                                    performlistitems.add(adperformlistmap);
                                }

                            }

                            // The whole list is handed to a new adapter on every page. The first
                            // visible position is read before the swap and reapplied after it, so
                            // the list keeps its place instead of jumping to the top.
                            int firstVisibleItem = linear.findFirstVisibleItemPosition();
                            AdapterUserPerformList adapter = new AdapterUserPerformList(context, performlistitems, res, nativeAdDetails);
                            recview.setAdapter(adapter);
                            linear.scrollToPositionWithOffset(firstVisibleItem,0);

                        } else {
                            // An empty result shows the empty-state panel on the first load; on
                            // later pages it only stops paging.
                            if (visibleThreshold==0 && offset==0) {
                                layout_noperform.setVisibility(View.VISIBLE);
                                noperform.setText(res.getString(R.string.userperformlist_not_have_perform));
                            } else {
                                loadmore = false;
                            }

                        }

                    }

                } catch (JSONException e) {

                    // A malformed reply is handled like a server error, and is shown on the first
                    // load only.
                    if (visibleThreshold==0 && offset==0) {
                        reload(res.getString(R.string.error_server));
                    }
                }

            } else {

                // A failed request (null content) is handled the same way.
                if (visibleThreshold==0 && offset==0) {
                    reload(res.getString(R.string.error_server));
                }

            }
        }
    }


    /**
     * Get getUsersBlurb
     */
    class getUsersBlurb extends AsyncTask<String, String ,String> {

        /**
         * Spinner for the blurb request. Cancelling it stops the chain, so no performance page is
         * loaded.
         */
        private ProgressDialog dialog;
        private String content = null;


        @Override
        protected void onPreExecute(){

            dialog=new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(res.getString(R.string.userperformlist_blurb));
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogs) {
                    cancel(true);
                }
            });
            if(!isFinishing())dialog.show();

        }

        /**
         * POSTs the single field getUsersBlurb with the account id and returns the reply, or null
         * on any I/O failure.
         */
        @Override
        protected String doInBackground(String... strings) {

            HttpURLConnection conn = null;
            try{

                URL url = new URL("http://videoclient.example/smule_client/smule_api_v1.1.php");

                conn = (HttpURLConnection) url.openConnection();

                /** Set User-Agent */
                conn.setRequestProperty("User-Agent", ua);

                /** Defined Timeout */
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder().appendQueryParameter("getUsersBlurb", accountId);

                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                is.close();

                content = sb.toString();

            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return content;
        }

        /**
         * Every failure here opens the reload dialog with no first-load check, since this request
         * always runs before the first page.
         */
        @Override
        protected void onPostExecute(String content) {

            if (dialog != null && dialog.isShowing()) dialog.dismiss();

            if (content != null) {

                try {

                    JSONObject jsonObj = new JSONObject(content);
                    String error = jsonObj.getString("error");

                    if ("true".equals(error)) {

                        reload(res.getString(R.string.error_server));

                    } else {

                        String blurb = jsonObj.getString("blurb");

                        // The blurb is hidden when it is empty or the literal string "null".
                        if (blurb != null && !blurb.isEmpty() && !"null".equals(blurb)) {

                            userBlurb.setText(blurb);
                        } else {
                            userBlurb.setVisibility(View.GONE);
                        }

                        // The first page starts only here, after the blurb. Its task is stored in
                        // pageTask so the scroll listener can check whether it has finished.
                        pageTask = new getUsersPerform().execute();
                    }

                } catch (JSONException e) {
                    reload(res.getString(R.string.error_server));
                }

            } else {
                reload(res.getString(R.string.error_server));
            }
        }
    }


    /**
     *
     * Get getImageProfile
     *
     */

    class getImageProfile extends AsyncTask<Bitmap, Void, Bitmap> {

        /**
         * Result holder; it stays null on any failure, which leaves the current image in place.
         */
        Bitmap bitmap = null;

        /**
         * Downloads the avatar from the picUrl field, which the profile task sets before starting
         * this task. Its Bitmap arguments are not used.
         */
        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {


            HttpURLConnection connection = null;
            try{
                URL url = new URL(picUrl);
                connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                // The image is decoded only on HTTP 200. Error statuses that make getInputStream
                // throw are caught and yield null.
                int status = connection.getResponseCode();

                InputStream in = connection.getInputStream();

                if(status == HttpURLConnection.HTTP_OK && in != null) {
                    bitmap = BitmapFactory.decodeStream(in);
                }

            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmaps)
        {
            // A null bitmap leaves the image view unchanged.
            if (bitmaps != null) {
                Drawable drawable = new BitmapDrawable(getResources(), bitmaps);
                imageprofile.setImageDrawable(drawable);
            }
        }
    }




    /**
     * Get User Profile
     */
    class getUsersProfile extends AsyncTask<String, String ,String> {

        /**
         * Spinner for the profile request. Cancelling it stops the whole chain, so the header,
         * blurb and list never load.
         */
        private ProgressDialog dialog;
        private String content = null;


        @Override
        protected void onPreExecute(){

            dialog=new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(res.getString(R.string.userperformlist_dialog_userprofile));
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogs) {
                    cancel(true);
                }
            });
            if(!isFinishing())dialog.show();

        }

        /**
         * POSTs the single field getUsersProfile with the account id and returns the reply, or
         * null on any I/O failure.
         */
        @Override
        protected String doInBackground(String... strings) {

            HttpURLConnection conn = null;
            try{

                URL url = new URL("http://videoclient.example/smule_client/smule_api_v1.1.php");

                conn = (HttpURLConnection) url.openConnection();

                /** Set User-Agent */
                conn.setRequestProperty("User-Agent", ua);

                /** Defined Timeout */
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder().appendQueryParameter("getUsersProfile", accountId);

                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                is.close();

                content = sb.toString();

            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return content;
        }

        /**
         * Needs "error" and an account-type flag. When that flag is "true" the reply must also
         * carry picUrl, handle, following and followers, or JSONException sends the user to the
         * reload dialog.
         */
        @Override
        protected void onPostExecute(String content) {


            if (dialog != null && dialog.isShowing()) dialog.dismiss();

            if (content != null) {

                try {

                    JSONObject jsonObj = new JSONObject(content);
                    String error = jsonObj.getString("error");

                    if ("true".equals(error)) {

                        reload(res.getString(R.string.error_server));

                    } else {

                        String isSmule = jsonObj.getString("isSmule");

                        // Only the string "true" fills the header and continues the chain. Any
                        // other value shows the HTML message and nothing else loads.
                        if ("true".equals(isSmule)) {

                            relativeLayoutContent.setVisibility(View.VISIBLE);

                            // Stored in fields because getImageProfile reads picUrl, and the click
                            // handlers and the add button read handle.
                            picUrl = jsonObj.getString("picUrl");
                            handle = jsonObj.getString("handle");
                            final String following = jsonObj.getString("following");
                            final String followers = jsonObj.getString("followers");

                            // Started after picUrl has been assigned, since its background thread
                            // reads that field.
                            new getImageProfile().execute();

                            userName.setText(handle);

                            // The counts are the server's strings, placed into formatted resource
                            // text.
                            userFollow.setText(res.getString(R.string.userperformlist_followers, followers));


                            // The follower list opens only when the count string is not exactly
                            // "0". UsersFollow receives the action, the activity's accountId and
                            // the handle as accountName.
                            if (!"0".equals(followers)) {

                                userFollow.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        Intent intent = new Intent(context, UsersFollow.class);
                                        intent.putExtra("action", "followers");
                                        intent.putExtra("accountId", accountId);
                                        intent.putExtra("accountName", handle);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);

                                    }
                                });

                            }

                            userFollowing.setText(res.getString(R.string.userperformlist_following, following));

                            // Same rule for the following list, with action "following".
                            if (!"0".equals(following)) {

                                userFollowing.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        Intent intent = new Intent(context, UsersFollow.class);
                                        intent.putExtra("action", "following");
                                        intent.putExtra("accountId", accountId);
                                        intent.putExtra("accountName", handle);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);

                                    }
                                });

                            }

                            // A check result above 0 means the account is already stored, so the
                            // add button is hidden. Otherwise a tap stores accountId, picUrl and
                            // handle and shows a toast naming the handle.
                            if (userListDB.check(accountId)>0) {

                                addusersbutton.setVisibility(View.GONE);

                            } else {
                                addusersbutton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        userListDB.add(accountId, picUrl, handle);

                                        Toast.makeText(context, res.getString(R.string.dialog_add_user_success, handle), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            // The blurb request is started last, and it in turn starts the first
                            // page.
                            new getUsersBlurb().execute();

                        } else {

                            displayError(res.getString(R.string.userperformlist_not_smule));
                        }

                    }

                } catch (JSONException e) {
                    // A malformed profile reply always opens the reload dialog.
                    reload(res.getString(R.string.error_server));
                }

            } else {
                reload(res.getString(R.string.error_server));
            }
        }
    }


    /**
     * Finishes the activity directly instead of calling the superclass method.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

}
