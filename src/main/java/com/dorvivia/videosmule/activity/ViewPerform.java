/*
 * Shows one performance, identified by the "performanceKey" and "title" intent extras, and lets
 * the user play, download, share and bookmark its media. onCreate binds the views and the option
 * dialog. When the device is online and both extras are present, it starts getPerform, which POSTs
 * the key to the server and parses the JSON reply into the activity's string fields. onPostExecute
 * fills the header, performer slots and stats, attaches the option-dialog listeners, records
 * history and starts getAudioSize and getVideoSize, whose Content-Length results land in audioSize
 * and videoSize for the download handlers. Downloads are DownloadDB rows handed to
 * DownloadService, and deleteFile removes such a row and its file.
 */
package com.dorvivia.videosmule.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.db.ConfigDB;
import com.dorvivia.videosmule.db.DownloadDB;
import com.dorvivia.videosmule.db.FavoriteDB;
import com.dorvivia.videosmule.db.HistoryDB;
import com.dorvivia.videosmule.db.NotificationDB;
import com.dorvivia.videosmule.dm.DownloadService;
import com.dorvivia.videosmule.utils.AdsWebView;
import com.dorvivia.videosmule.utils.GlobalFunction;
import com.dorvivia.videosmule.utils.GoogleLib;
import com.dorvivia.videosmule.utils.ProgressCircular;
import com.dorvivia.videosmule.utils.RippleView;
import com.dorvivia.videosmule.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * The fields filled in getPerform.onPostExecute are null until a load succeeds. The dialog
 * listeners read them at click time instead of capturing copies, so they also see values written
 * later, such as the lengths set by getAudioSize and getVideoSize.
 */
public class ViewPerform extends MenuActivity {

    /**
     * Request code passed to requestPermissions by the menu button; onRequestPermissionsResult
     * acts only on this value, so the two uses must stay equal.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Public Downloads directory, resolved once when the class loads; it becomes savepath when
     * ConfigDB returns no stored path.
     */
    private static File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private Context contex;
    private Resources res;

    /**
     * Filled from the server reply in getPerform.onPostExecute. shortTermRenderedUrl and artist
     * can arrive as the text "null" and are converted there. audioSize and videoSize hold
     * Content-Length strings from the size tasks and stay null until those finish. legalFilename
     * is the title with file-name-breaking characters replaced, and it starts every download file
     * name.
     */
    private String performanceKey, savepath, ua, title, artist, coverUrl, shortTermRenderedUrl, videoRenderedMp4Url, mp3, m4a, audioSize, videoSize, coverArt, legalFilename;
    /**
     * Ids of the mp3 and m4a files, used as DownloadDB keys; the mp3 and m4a download actions
     * refuse to run while these are null or empty.
     */
    private String mp3_id = null, m4a_id = null;
    /**
     * Byte sizes parsed from "mp3_size" and "m4a_size"; an empty string in the reply leaves them
     * null, which disables both playing and downloading that format.
     */
    private Long mp3_size = null, m4a_size = null;
    /**
     * Title from the intent; reload passes it back unchanged so the restarted activity passes the
     * same non-empty check in onCreate.
     */
    private String intentTitle = "";

    private LinearLayout info, layout_users, layout_video;
    private TextView textinfo, performBy;
    private ProgressCircular progress;
    private RelativeLayout performContent;
    private Button joined;

    /**
     * Three fixed performer slots: entry i of the "perform" array fills slot i, and slots without
     * a performer stay GONE.
     */
    private RippleView rippleview0, rippleview1, rippleview2;
    private ImageView image_cover, profilepict0, profilepict1, profilepict2;
    private TextView xml_title, xml_artist, xml_totalLoves, xml_totalListens, xml_createdAt, xml_mp3, xml_m4a, xml_is_video;
    private TextView userid0, userid1, userid2;
    private WebView adsview;
    private FloatingActionButton menuOption;

    /**
     * Built once in onCreate and reused for every opening. Its item views are looked up there, but
     * their click listeners are attached only after getPerform succeeds, and menuOption, which
     * opens the dialog, stays hidden until then.
     */
    private Dialog menuDialog;
    private TextView menu_download_video, menu_play_video;
    private TextView menu_download_audio, menu_play_audio;
    private TextView menu_download_m4a, menu_play_m4a;
    private TextView menu_download_mp3, menu_play_mp3;
    private TextView menu_facebook, menu_youtube;
    private TextView menu_add_favorite;

    private GlobalFunction globalfunction;
    /**
     * Used by every download, play, share and delete path; its row key is the fileid that
     * DownloadService and the ACTION_UPDATE broadcast receive.
     */
    private DownloadDB downloaddb;
    private FavoriteDB favoritedb;
    private HistoryDB historydb;
    private NotificationDB notif;

    /**
     * Reused by each reload call, which overwrites its message and buttons before creating a new
     * dialog.
     */
    private android.support.v7.app.AlertDialog.Builder builder_reload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_perform);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // On Lollipop and later the status bar is made translucent, so the layout can extend
        // behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        contex = this;
        // Publishes this instance in a static field of Main, so code holding Main can call methods
        // such as reportRemove on it.
        Main.viewPerform = this;
        res = getResources();
        info = (LinearLayout) findViewById(R.id.info);
        info.setVisibility(View.GONE);
        textinfo = (TextView) findViewById(R.id.textinfo);
        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);
        progress = (ProgressCircular) findViewById(R.id.progress_view);
        // The spinner is started here but kept GONE; getPerform.onPreExecute makes it visible and
        // onPostExecute hides it again.
        progress.setIndeterminate(true);
        progress.startAnimation();
        progress.setVisibility(View.GONE);
        performContent = (RelativeLayout) findViewById(R.id.performContent);
        performContent.setVisibility(View.GONE);
        image_cover = (ImageView) findViewById(R.id.image_cover);
        xml_title = (TextView) findViewById(R.id.title);
        xml_title.setShadowLayer(2, 1, 1, Color.BLACK);
        performBy = (TextView) findViewById(R.id.performBy);
        xml_artist = (TextView) findViewById(R.id.artist);
        xml_totalLoves = (TextView) findViewById(R.id.totalLoves);
        xml_totalListens = (TextView) findViewById(R.id.totalListens);
        xml_createdAt = (TextView) findViewById(R.id.createdAt);
        xml_mp3 = (TextView) findViewById(R.id.mp3);
        xml_m4a = (TextView) findViewById(R.id.m4a);
        joined = (Button) findViewById(R.id.joined);
        xml_is_video = (TextView) findViewById(R.id.is_video);
        joined.setVisibility(View.GONE);
        layout_users = (LinearLayout) findViewById(R.id.layout_users);
        layout_users.setVisibility(View.GONE);
        adsview = (WebView) findViewById(R.id.adsview);
        rippleview0 = (RippleView) findViewById(R.id.rippleview0);
        rippleview0.setVisibility(View.GONE);
        profilepict0 = (ImageView) findViewById(R.id.profilepict0);
        userid0 = (TextView) findViewById(R.id.userid0);
        rippleview1 = (RippleView) findViewById(R.id.rippleview1);
        rippleview1.setVisibility(View.GONE);
        profilepict1 = (ImageView) findViewById(R.id.profilepict1);
        userid1 = (TextView) findViewById(R.id.userid1);
        rippleview2 = (RippleView) findViewById(R.id.rippleview2);
        rippleview2.setVisibility(View.GONE);
        profilepict2 = (ImageView) findViewById(R.id.profilepict2);
        userid2 = (TextView) findViewById(R.id.userid2);
        menuOption = (FloatingActionButton) findViewById(R.id.menuOption);
        menuOption.setVisibility(View.GONE);
        // No-title dialog holding the option list. setContentView must run before the findViewById
        // calls below, which search the dialog's own layout, not the activity's.
        menuDialog = new Dialog(this);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.setContentView(R.layout.option_menu_dialog);
        menu_download_video = (TextView) menuDialog.findViewById(R.id.menu_download_video);
        menu_play_video = (TextView) menuDialog.findViewById(R.id.menu_play_video);
        layout_video = (LinearLayout) menuDialog.findViewById(R.id.layout_video);
        menu_download_audio = (TextView) menuDialog.findViewById(R.id.menu_download_audio);
        menu_play_audio = (TextView) menuDialog.findViewById(R.id.menu_play_audio);
        menu_download_mp3 = (TextView) menuDialog.findViewById(R.id.menu_download_mp3);
        menu_play_mp3 = (TextView) menuDialog.findViewById(R.id.menu_play_mp3);
        menu_download_m4a = (TextView) menuDialog.findViewById(R.id.menu_download_m4a);
        menu_play_m4a = (TextView) menuDialog.findViewById(R.id.menu_play_m4a);
        menu_facebook = (TextView) menuDialog.findViewById(R.id.menu_facebook);
        menu_add_favorite = (TextView) menuDialog.findViewById(R.id.menu_add_favorite);
        menu_youtube = (TextView) menuDialog.findViewById(R.id.menu_youtube);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

        // Captures the activity because inside the anonymous listener "this" is the listener, and
        // requestPermissions needs an Activity.
        final Activity perform = this;
        menuOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From Marshmallow on, storage access is a runtime permission. Without it, the
                // three permissions are requested and the dialog is opened later by
                // onRequestPermissionsResult. When it is already granted, or on older releases,
                // the dialog opens at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean hasPermission = false;
                    if (ContextCompat.checkSelfPermission(contex, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        hasPermission = true;
                    }
                    if (!hasPermission) {
                        ActivityCompat.requestPermissions(perform,
                                new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE},
                                REQUEST_WRITE_STORAGE);
                    } else {
                        menuDialog.show();
                    }
                } else {
                    menuDialog.show();
                }
            }
        });

        // Receives the intent title only once both extras pass the check below.
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        globalfunction = new GlobalFunction();
        downloaddb = new DownloadDB(contex);
        favoritedb = new FavoriteDB(contex);
        historydb = new HistoryDB(contex);
        ConfigDB config = new ConfigDB(contex);
        notif = new NotificationDB(contex);

        // A folder stored in ConfigDB wins, and a null result falls back to the public Downloads
        // directory. New download rows and the existing-file checks use this folder.
        savepath = config.get_path();
        if (savepath == null) {
            savepath = path.getPath();
        }
        // User agent sent by getPerform and by both size requests.
        ua = globalfunction.getDefaultUserAgentString(this);
        builder_reload = new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);

        // When offline, only the no-connection panel is shown and no request or ads are started,
        // so the rest of the screen stays hidden.
        if (!globalfunction.isOnline(this)) {
            noinet.setVisibility(View.VISIBLE);
        } else {
            // Ads and analytics run only when Main holds a GoogleLib; the banner is attached only
            // if the layout contains the adView container.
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
                performanceKey = intent.getStringExtra("performanceKey");
                intentTitle = intent.getStringExtra("title");
                // Both extras must be non-null and non-empty. Otherwise the error text is shown
                // and the performance is not requested.
                if (performanceKey == null || performanceKey.isEmpty() || intentTitle == null || intentTitle.isEmpty()) {
                    displayError(res.getString(R.string.viewerform_id_error));
                } else {
                    collapsingToolbar.setTitle(intentTitle);
                    // A transparent expanded title hides the text while the header is open, and it
                    // appears as the toolbar collapses.
                    collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this, android.R.color.transparent));
                    // Starts the load; menuOption and performContent stay GONE until onPostExecute
                    // parses a successful reply.
                    new getPerform().execute();
                }
            } else {
                displayError(res.getString(R.string.viewerform_id_error));
            }
        }
    }

    /**
     * The message is parsed as HTML, and LinkMovementMethod makes any links in it clickable inside
     * textinfo.
     */
    private void displayError(String msg) {
        info.setVisibility(View.VISIBLE);
        textinfo.setMovementMethod(LinkMovementMethod.getInstance());
        textinfo.setText(Html.fromHtml(msg));
    }

    /**
     * Offers a retry after a failed load. Reload finishes this activity and starts it again from
     * its own intent with the same key and title, so onCreate repeats every step. Close only
     * dismisses the dialog and leaves the screen as it is. The isFinishing check keeps the dialog
     * off a window that is going away.
     */
    private void reload(String msg) {
        builder_reload.setMessage(msg);
        builder_reload.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                menuOption.setVisibility(View.GONE);
                finish();
                startActivity(getIntent().putExtra("performanceKey", performanceKey).putExtra("title", intentTitle));
            }
        });
        builder_reload.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        android.support.v7.app.AlertDialog alert = builder_reload.create();
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Loads the performance details. onPreExecute shows the spinner, doInBackground POSTs the key
     * and returns the raw body or null, and onPostExecute runs on the UI thread to parse the body
     * and build the screen.
     */
    class getPerform extends AsyncTask<String, String, String> {
        /**
         * Stays null whenever the request fails at any step, and onPostExecute treats that as a
         * server error.
         */
        private String content = null;

        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Declared outside the try so the finally block can disconnect it after success and
            // after failure alike.
            HttpURLConnection conn = null;
            try {
                URL url = new URL("http://api.example/smule_client/smule_api_v1.1.php");
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestProperty("User-Agent", ua);
                // Read timeout 10 s, connect timeout 15 s; a timeout raises an IOException and
                // ends with a null result.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is a form-encoded query with a single parameter. For the key
                // "1234_5678" it is "getPerform=1234_5678", and Uri.Builder percent-encodes any
                // reserved characters in a key.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("getPerform", performanceKey);
                String query = builder.build().getEncodedQuery();

                // The body must be written and its stream closed before the response is read.
                // Writing to getOutputStream already opens the connection, so the later connect()
                // call has no further effect.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                InputStream is = conn.getInputStream();
                // Each line is re-joined with "\n", so the body ends with one newline, which the
                // JSON parser skips as whitespace.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                content = sb.toString();
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } finally {
                // Runs after success and after either caught exception.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return content;
        }

        @Override
        protected void onPostExecute(String content) {
            progress.setVisibility(View.GONE);
            if (content == null) {
                reload(res.getString(R.string.error_server));
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(content);
                    String error = jsonObj.getString("error");
                    jsonObj.getString("msg");
                    // The server reports failure with the text "true" in "error"; any other value
                    // is handled as success.
                    if ("true".equals(error)) {
                        reload(res.getString(R.string.error_server));
                    } else {
                        // "video" is compared as text, so only the exact string "true" marks a
                        // video performance.
                        boolean isVideo = false;
                        String video = jsonObj.getString("video");
                        if ("true".equals(video)) {
                            isVideo = true;
                        }
                        // DownloadDB key for the rendered audio of this performance, kept apart
                        // from the video row keyed by performanceKey alone; for the key "k1" it is
                        // "k1audio".
                        final String audio_id = performanceKey + "audio";
                        // The menu button and content are revealed before the remaining keys are
                        // read, so a JSONException further down shows the reload prompt over a
                        // partly filled screen.
                        menuOption.setVisibility(View.VISIBLE);
                        performContent.setVisibility(View.VISIBLE);
                        // The raw title is used for display, favorites and history, while the
                        // file-name copy below turns, for example, "A/B: C?" into "A_B_ C_".
                        title = jsonObj.getString("title");
                        // Replace characters that are not allowed in file names
                        legalFilename = title.replaceAll("[|?*<\":>+\\[\\]/']", "_");
                        artist = jsonObj.getString("artist");
                        coverUrl = jsonObj.getString("coverUrl");
                        shortTermRenderedUrl = jsonObj.getString("shortTermRenderedUrl");
                        // The server sends the word "null" when there is no rendered audio.
                        // Turning it into a real null is what disables audio play, audio download
                        // and getAudioSize below.
                        if ("null".equals(shortTermRenderedUrl)) {
                            shortTermRenderedUrl = null;
                        }
                        // Only video performances read "videoRenderedMp4Url". For audio-only ones
                        // it stays null and the video row of the option dialog is hidden.
                        if (isVideo) {
                            videoRenderedMp4Url = jsonObj.getString("videoRenderedMp4Url");
                            xml_is_video.setText(res.getString(R.string.viewerform_is_video, "True"));
                        } else {
                            xml_is_video.setText(res.getString(R.string.viewerform_is_video, "False"));
                            layout_video.setVisibility(View.GONE);
                        }
                        String totalLoves = jsonObj.getString("totalLoves");
                        String totalListens = jsonObj.getString("totalListens");
                        String createdAt = jsonObj.getString("createdAt");
                        mp3 = jsonObj.getString("mp3");
                        String mp3size = jsonObj.getString("mp3_size");
                        // An empty size string leaves mp3_size null, which the mp3 menu actions
                        // treat as unavailable.
                        if (mp3size != null && !mp3size.isEmpty()) {
                            mp3_size = Long.valueOf(mp3size);
                        }
                        mp3_id = jsonObj.getString("mp3_id");
                        m4a = jsonObj.getString("m4a");
                        String m4asize = jsonObj.getString("m4a_size");
                        if (m4asize != null && !m4asize.isEmpty()) {
                            m4a_size = Long.valueOf(m4asize);
                        }
                        m4a_id = jsonObj.getString("m4a_id");
                        coverArt = jsonObj.getString("coverArt");
                        // "childCount" arrives as text and is parsed here; a non-zero count
                        // reveals the joined button below.
                        int childCount = Integer.parseInt(jsonObj.getString("childCount"));
                        JSONArray jdata = jsonObj.getJSONArray("perform");
                        int jsoncount = jdata.length();
                        String handlesave = "";
                        // Up to three performers fill the fixed slots, and the weight sum equals
                        // their count so the visible slots share the width evenly. For two
                        // performers "a" and "b", weightSum is 2, slots 0 and 1 show, and
                        // handlesave grows to "a, b, " before its trailing separator is cut to
                        // give "a, b".
                        if (jsoncount <= 3) {
                            layout_users.setVisibility(View.VISIBLE);
                            layout_users.setWeightSum(jsoncount);
                            performBy.setVisibility(View.GONE);
                            for (int i = 0; i < jsoncount; i++) {
                                JSONObject item = jdata.getJSONObject(i);
                                // Declared final so the slot's click listener can capture them;
                                // each slot's listener keeps its own performer.
                                final String perform_accountId = item.getString("perform_accountId");
                                String perform_picUrl = item.getString("perform_picUrl");
                                final String perform_handle = item.getString("perform_handle");
                                // Comma-separated handle list that is later saved with favorites
                                // and history.
                                handlesave = handlesave + perform_handle + ", ";
                                // i selects the slot; the blocks for 1 and 2 below repeat the same
                                // steps on the other two sets of views.
                                if (i == 0) {
                                    rippleview0.setVisibility(View.VISIBLE);
                                    // The avatar is resized to 48×48, center-cropped and rounded;
                                    // the default song icon shows while loading and when loading
                                    // fails.
                                    Picasso.with(contex).load(perform_picUrl).resize(48, 48).centerCrop().placeholder(R.drawable.ic_default_song).error(R.drawable.ic_default_song).transform(new RoundedTransformation(5, 0)).into(profilepict0);
                                    userid0.setText(perform_handle);
                                    // Once its ripple finishes, tapping the slot opens that
                                    // performer's list, passing the account id and handle.
                                    rippleview0.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                                        @Override
                                        public void onComplete(RippleView rippleView) {
                                            Intent i = new Intent(contex, UserPerformList.class);
                                            i.putExtra("accountId", perform_accountId);
                                            i.putExtra("accountName", perform_handle);
                                            startActivity(i);
                                            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                                        }
                                    });
                                }
                                if (i == 1) {
                                    rippleview1.setVisibility(View.VISIBLE);
                                    Picasso.with(contex).load(perform_picUrl).resize(48, 48).centerCrop().placeholder(R.drawable.ic_default_song).error(R.drawable.ic_default_song).transform(new RoundedTransformation(5, 0)).into(profilepict1);
                                    userid1.setText(perform_handle);
                                    rippleview1.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                                        @Override
                                        public void onComplete(RippleView rippleView) {
                                            Intent i = new Intent(contex, UserPerformList.class);
                                            i.putExtra("accountId", perform_accountId);
                                            i.putExtra("accountName", perform_handle);
                                            startActivity(i);
                                            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                                        }
                                    });
                                }
                                if (i == 2) {
                                    rippleview2.setVisibility(View.VISIBLE);
                                    Picasso.with(contex).load(perform_picUrl).resize(48, 48).centerCrop().placeholder(R.drawable.ic_default_song).error(R.drawable.ic_default_song).transform(new RoundedTransformation(5, 0)).into(profilepict2);
                                    userid2.setText(perform_handle);
                                    rippleview2.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                                        @Override
                                        public void onComplete(RippleView rippleView) {
                                            Intent i = new Intent(contex, UserPerformList.class);
                                            i.putExtra("accountId", perform_accountId);
                                            i.putExtra("accountName", perform_handle);
                                            startActivity(i);
                                            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                                        }
                                    });
                                }
                            }
                            // Strip the trailing ", " separator
                            if (!handlesave.isEmpty()) {
                                // With an empty "perform" array handlesave is still "", and the
                                // check keeps substring from receiving an end index of -2.
                                handlesave = handlesave.substring(0, handlesave.length() - 2);
                            }
                        } else {
                            // With more than three performers the slots stay hidden. Only the
                            // count is shown, and the saved handle becomes the fixed text "Various
                            // users".
                            performBy.setText(res.getString(R.string.viewerform_performby, jsoncount));
                            handlesave = handlesave + "Various users";
                        }
                        // Final copy for the favorite listener, which cannot capture the
                        // reassigned handlesave.
                        final String handle_save = handlesave;
                        // A zero count leaves the joined button hidden. Otherwise the button shows
                        // the count and opens JoinedList for this performance and title.
                        if (childCount != 0) {
                            joined.setVisibility(View.VISIBLE);
                            joined.setText(res.getString(R.string.viewerform_joined, childCount));
                            joined.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent i = new Intent(contex, JoinedList.class);
                                    i.putExtra("performanceKey", performanceKey);
                                    i.putExtra("title", title);
                                    startActivity(i);
                                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                                }
                            });

                        }
                        // Cover at 180×180, with the same placeholder, error image and rounding as
                        // the avatars.
                        Picasso.with(contex).load(coverUrl).resize(180, 180).centerCrop().placeholder(R.drawable.ic_default_song).error(R.drawable.ic_default_song).transform(new RoundedTransformation(5, 0)).into(image_cover);
                        xml_title.setText(title);
                        // A literal "null" artist hides the artist line and is replaced by the
                        // unknown-artist string, which the players, favorites and history then
                        // receive.
                        if (!"null".equals(artist)) {
                            xml_artist.setText(res.getString(R.string.viewerform_artis, artist));
                        } else {
                            xml_artist.setVisibility(View.GONE);
                            artist = res.getString(R.string.unknow);
                        }
                        xml_totalLoves.setText(res.getString(R.string.viewerform_totalloves, totalLoves));
                        xml_totalListens.setText(res.getString(R.string.viewerform_totalListens, totalListens));
                        xml_createdAt.setText(res.getString(R.string.viewerform_createdAt, createdAt));
                        // Availability is judged only by a non-empty URL; the shown size is the
                        // one parsed above, formatted by readableFileSize.
                        if (!mp3.isEmpty()) {
                            xml_mp3.setText(res.getString(R.string.viewerform_mp3_available, globalfunction.readableFileSize(mp3_size)));
                        } else {
                            xml_mp3.setText(res.getString(R.string.viewerform_mp3_unavailable));
                        }
                        if (!m4a.isEmpty()) {
                            xml_m4a.setText(res.getString(R.string.viewerform_m4a_available, globalfunction.readableFileSize(m4a_size)));
                        } else {
                            xml_m4a.setText(res.getString(R.string.viewerform_m4a_unavailable));
                        }
                        // Prefers a finished local copy over streaming. When DownloadDB has a row
                        // for performanceKey whose status is "FINISHED" and the file at
                        // path/filename exists, that path replaces the remote URL. A missing file,
                        // an unfinished status or an absent row all fall back to
                        // videoRenderedMp4Url. The thumbnail is coverUrl, or coverArt when
                        // coverUrl is empty.
                        menu_play_video.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (videoRenderedMp4Url != null && !videoRenderedMp4Url.isEmpty()) {
                                    menuDialog.dismiss();
                                    String videoUrl = videoRenderedMp4Url;
                                    int check = downloaddb.check_download(performanceKey);
                                    if (check != 0) {
                                        String state = downloaddb.get_status(performanceKey);
                                        if ("FINISHED".equals(state)) {
                                            HashMap<String, String> videoFilePath = downloaddb.get_filename_path(performanceKey);
                                            String videoFilePath_name = videoFilePath.get("filename");
                                            String videoFilePath_path = videoFilePath.get("path");
                                            File fs = new File(videoFilePath_path + "/" + videoFilePath_name);
                                            if (fs.exists()) videoUrl = videoFilePath_path + "/" + videoFilePath_name;
                                        }
                                    }
                                    Intent livevideo = new Intent(contex, MoviePlayer.class);
                                    livevideo.putExtra("videourl", videoUrl);
                                    if (!coverUrl.isEmpty()) {
                                        livevideo.putExtra("thumb", coverUrl);
                                    } else {
                                        livevideo.putExtra("thumb", coverArt);
                                    }
                                    livevideo.putExtra("name", title);
                                    livevideo.putExtra("info", "Artis : " + artist + "\nType : Video/Mp4");
                                    startActivity(livevideo);
                                } else {
                                    Toast.makeText(contex, res.getString(R.string.viewerform_video_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // Same local-copy preference as the video action, keyed by audio_id and
                        // opening MusicPlayer; it is enabled whenever shortTermRenderedUrl is not
                        // null.
                        menu_play_audio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (shortTermRenderedUrl != null) {
                                    menuDialog.dismiss();
                                    String audioUrl = shortTermRenderedUrl;
                                    int check = downloaddb.check_download(audio_id);
                                    if (check != 0) {
                                        String state = downloaddb.get_status(audio_id);
                                        if ("FINISHED".equals(state)) {
                                            HashMap<String, String> audioFilePath = downloaddb.get_filename_path(audio_id);
                                            String audioFilePath_name = audioFilePath.get("filename");
                                            String audioFilePath_path = audioFilePath.get("path");
                                            File fs = new File(audioFilePath_path + "/" + audioFilePath_name);
                                            if (fs.exists())
                                                audioUrl = audioFilePath_path + "/" + audioFilePath_name;
                                        }
                                    }
                                    Intent audioPlayer = new Intent(contex, MusicPlayer.class);
                                    audioPlayer.putExtra("audiourl", audioUrl);
                                    if (!coverUrl.isEmpty()) {
                                        audioPlayer.putExtra("thumb", coverUrl);
                                    } else {
                                        audioPlayer.putExtra("thumb", coverArt);
                                    }
                                    audioPlayer.putExtra("name", title);
                                    audioPlayer.putExtra("info", "Artis : " + artist + "\nType : Audio/Mp3");
                                    startActivity(audioPlayer);
                                } else {
                                    Toast.makeText(contex, res.getString(R.string.viewerform_audio_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // Requires a non-empty mp3 URL and a parsed size. The local-copy lookup
                        // uses mp3_id, and the thumbnail order is reversed here: coverArt first,
                        // with coverUrl as fallback.
                        menu_play_mp3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mp3 == null || mp3.isEmpty() || mp3_size == null) {
                                    Toast.makeText(contex, res.getString(R.string.viewerform_mp3_error), Toast.LENGTH_LONG).show();
                                } else {
                                    menuDialog.dismiss();
                                    String mp3Url = mp3;
                                    int check = downloaddb.check_download(mp3_id);
                                    if (check != 0) {
                                        String state = downloaddb.get_status(mp3_id);
                                        if ("FINISHED".equals(state)) {
                                            HashMap<String, String> mp3FilePath = downloaddb.get_filename_path(mp3_id);
                                            String mp3FilePath_name = mp3FilePath.get("filename");
                                            String mp3FilePath_path = mp3FilePath.get("path");
                                            File fs = new File(mp3FilePath_path + "/" + mp3FilePath_name);
                                            if (fs.exists())
                                                mp3Url = mp3FilePath_path + "/" + mp3FilePath_name;
                                        }
                                    }
                                    Intent audioPlayer = new Intent(contex, MusicPlayer.class);
                                    audioPlayer.putExtra("audiourl", mp3Url);
                                    if (!coverArt.isEmpty()) {
                                        audioPlayer.putExtra("thumb", coverArt);
                                    } else {
                                        audioPlayer.putExtra("thumb", coverUrl);
                                    }
                                    audioPlayer.putExtra("name", title);
                                    audioPlayer.putExtra("info", "Artis : " + artist + "\nType : Audio/Mp3");
                                    startActivity(audioPlayer);
                                }
                            }
                        });
                        // Mirrors the mp3 action for the m4a file and m4a_id, with the same
                        // coverArt-first thumbnail.
                        menu_play_m4a.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (m4a == null || m4a.isEmpty() || m4a_size == null) {
                                    Toast.makeText(contex, res.getString(R.string.viewerform_m4a_error), Toast.LENGTH_LONG).show();
                                } else {
                                    menuDialog.dismiss();
                                    String m4aUrl = m4a;
                                    int check = downloaddb.check_download(m4a_id);
                                    if (check != 0) {
                                        String state = downloaddb.get_status(m4a_id);
                                        if ("FINISHED".equals(state)) {
                                            HashMap<String, String> m4aFilePath = downloaddb.get_filename_path(m4a_id);
                                            String m4aFilePath_name = m4aFilePath.get("filename");
                                            String m4aFilePath_path = m4aFilePath.get("path");
                                            File fs = new File(m4aFilePath_path + "/" + m4aFilePath_name);
                                            if (fs.exists())
                                                m4aUrl = m4aFilePath_path + "/" + m4aFilePath_name;
                                        }
                                    }
                                    Intent audioPlayer = new Intent(contex, MusicPlayer.class);
                                    audioPlayer.putExtra("audiourl", m4aUrl);
                                    if (!coverArt.isEmpty()) {
                                        audioPlayer.putExtra("thumb", coverArt);
                                    } else {
                                        audioPlayer.putExtra("thumb", coverUrl);
                                    }
                                    audioPlayer.putExtra("name", title);
                                    audioPlayer.putExtra("info", "Artis : " + artist + "\nType : Audio/Mp3");
                                    startActivity(audioPlayer);
                                }
                            }
                        });
                        // The size lookups start only after parsing and finish later; a download
                        // started before they return records the size "0".
                        if (isVideo) {
                            if (videoRenderedMp4Url != null && !videoRenderedMp4Url.isEmpty()) {
                                new getVideoSize().execute(videoRenderedMp4Url);
                            }
                        }
                        if (shortTermRenderedUrl != null) {
                            new getAudioSize().execute(shortTermRenderedUrl);
                        }
                        // Creates a download only if DownloadDB has no row for performanceKey. The
                        // file is legalFilename + "_" + key + ".mp4" in savepath, so the title "My
                        // Song" with the key "k1" gives "My Song_k1.mp4". If that file exists with
                        // exactly videoSize bytes, the row is marked FINISHED and ACTION_UPDATE is
                        // broadcast; otherwise DownloadService gets ACTION_START with the key. An
                        // existing row is not queued again, and the progress dialog opens whether
                        // or not a row existed.
                        menu_download_video.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (videoRenderedMp4Url == null || videoRenderedMp4Url.isEmpty()) {
                                    Toast.makeText(contex, res.getString(R.string.viewerform_video_error), Toast.LENGTH_LONG).show();
                                } else {
                                    menuDialog.dismiss();
                                    // A null size is stored as "0" so that Long.parseLong below
                                    // gets a number; with "0", only an empty existing file counts
                                    // as complete.
                                    if (videoSize == null) videoSize = "0";
                                    int check = downloaddb.check_download(performanceKey);
                                    if (check == 0) {
                                        downloaddb.addDownload(performanceKey, videoRenderedMp4Url, legalFilename + "_" + performanceKey + ".mp4", coverUrl, videoSize, savepath, "video");
                                        File checkVideo = new File(savepath + "/" + legalFilename + "_" + performanceKey + ".mp4");
                                        if (checkVideo.exists() && checkVideo.length() == Long.parseLong(videoSize)) {
                                            downloaddb.updateState("FINISHED", performanceKey);
                                            Intent intent = new Intent("ACTION_UPDATE");
                                            intent.putExtra("fileid", performanceKey);
                                            sendBroadcast(intent);
                                        } else {
                                            Intent intent = new Intent(contex, DownloadService.class);
                                            intent.setAction("ACTION_START");
                                            intent.putExtra("fileid", performanceKey);
                                            startService(intent);
                                        }
                                    }
                                    DownloadProgress dialog = new DownloadProgress(contex, performanceKey);
                                    dialog.show();
                                }
                            }
                        });
                        // Same flow as the video download but keyed by audio_id. For the key "k1"
                        // the file is "My Song_k1audio.mp3" and the row type is "audio"; audioSize
                        // falls back to "0" when getAudioSize has not supplied a length.
                        menu_download_audio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (shortTermRenderedUrl == null) {
                                    Toast.makeText(contex, res.getString(R.string.viewerform_audio_error), Toast.LENGTH_LONG).show();
                                } else {
                                    if (audioSize == null) audioSize = "0";
                                    menuDialog.dismiss();
                                    int check = downloaddb.check_download(audio_id);
                                    if (check == 0) {
                                        downloaddb.addDownload(audio_id, shortTermRenderedUrl, legalFilename + "_" + audio_id + ".mp3", coverUrl, audioSize, savepath, "audio");
                                        File checkAudio = new File(savepath + "/" + legalFilename + "_" + audio_id + ".mp3");
                                        if (checkAudio.exists() && checkAudio.length() == Long.parseLong(audioSize)) {
                                            downloaddb.updateState("FINISHED", audio_id);
                                            Intent intent = new Intent("ACTION_UPDATE");
                                            intent.putExtra("fileid", audio_id);
                                            sendBroadcast(intent);
                                        } else {
                                            Intent intent = new Intent(contex, DownloadService.class);
                                            intent.setAction("ACTION_START");
                                            intent.putExtra("fileid", audio_id);
                                            startService(intent);
                                        }
                                    }
                                    DownloadProgress dialog = new DownloadProgress(contex, audio_id);
                                    dialog.show();
                                }
                            }
                        });

                        // Needs the URL, the size and the id. Unlike the rendered files, the
                        // expected size comes from the JSON reply, so the completeness check
                        // compares the file length with mp3_size directly. The row stores coverArt
                        // as its image and "mp3" as its type.
                        menu_download_mp3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mp3 == null || mp3.isEmpty() || mp3_size == null || mp3_id == null || mp3_id.isEmpty()) {
                                    menuDialog.dismiss();
                                    Toast.makeText(contex, res.getString(R.string.viewerform_mp3_error), Toast.LENGTH_LONG).show();
                                } else {
                                    menuDialog.dismiss();
                                    int check = downloaddb.check_download(mp3_id);
                                    if (check == 0) {
                                        downloaddb.addDownload(mp3_id, mp3, legalFilename + "_" + mp3_id + ".mp3", coverArt, String.valueOf(mp3_size), savepath, "mp3");
                                        File checkmp3 = new File(savepath + "/" + legalFilename + "_" + mp3_id + ".mp3");
                                        if (checkmp3.exists() && checkmp3.length() == mp3_size) {
                                            downloaddb.updateState("FINISHED", mp3_id);
                                            Intent intent = new Intent("ACTION_UPDATE");
                                            intent.putExtra("fileid", mp3_id);
                                            sendBroadcast(intent);
                                        } else {
                                            Intent intent = new Intent(contex, DownloadService.class);
                                            intent.setAction("ACTION_START");
                                            intent.putExtra("fileid", mp3_id);
                                            startService(intent);
                                        }
                                    }
                                    DownloadProgress dialog = new DownloadProgress(contex, mp3_id);
                                    dialog.show();
                                }
                            }
                        });
                        // Mirrors the mp3 download for the m4a file, naming it legalFilename + "_"
                        // + m4a_id + ".m4a" and storing the type "m4a".
                        menu_download_m4a.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (m4a == null || m4a.isEmpty() || m4a_size == null || m4a_id == null || m4a_id.isEmpty()) {
                                    menuDialog.dismiss();
                                    Toast.makeText(contex, res.getString(R.string.viewerform_m4a_error), Toast.LENGTH_LONG).show();
                                } else {
                                    menuDialog.dismiss();
                                    int check = downloaddb.check_download(m4a_id);
                                    if (check == 0) {
                                        downloaddb.addDownload(m4a_id, m4a, legalFilename + "_" + m4a_id + ".m4a", coverArt, String.valueOf(m4a_size), savepath, "m4a");
                                        File checkm4a = new File(savepath + "/" + legalFilename + "_" + m4a_id + ".m4a");
                                        if (checkm4a.exists() && checkm4a.length() == m4a_size) {
                                            downloaddb.updateState("FINISHED", m4a_id);
                                            Intent intent = new Intent("ACTION_UPDATE");
                                            intent.putExtra("fileid", m4a_id);
                                            sendBroadcast(intent);
                                        } else {
                                            Intent intent = new Intent(contex, DownloadService.class);
                                            intent.setAction("ACTION_START");
                                            intent.putExtra("fileid", m4a_id);
                                            startService(intent);
                                        }
                                    }
                                    DownloadProgress dialog = new DownloadProgress(contex, m4a_id);
                                    dialog.show();
                                }
                            }
                        });
                        menu_facebook.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String state = downloaddb.get_status(performanceKey);
                                if ("FINISHED".equals(state)) {
                                    HashMap<String, String> filePath = downloaddb.get_filename_path(performanceKey);
                                    String fb_filename = filePath.get("filename");
                                    String fb_path = filePath.get("path");
                                    File fs = new File(fb_path + "/" + fb_filename);
                                    if (fs.exists()) {
                                        if (globalfunction.isPackageInstalled("com.facebook.katana", contex)) {
                                            try {
                                                Intent fb = new Intent();
                                                fb.setClassName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
                                                fb.setAction(Intent.ACTION_SEND);
                                                fb.setType("video/*");
                                                fb.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fb_path + "/" + fb_filename));
                                                startActivity(fb);
                                            } catch (Exception e) {
                                                Toast.makeText(contex, res.getString(R.string.general_error), Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            globalfunction.dialog_install_app(contex, "com.facebook.katana", "Facebook");
                                        }
                                    } else {
                                        Toast.makeText(contex, res.getString(R.string.video_not_found), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(contex, res.getString(R.string.viewerform_video_need), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // Same checks and flow as the Facebook action, sending the finished video
                        // file to the YouTube app's upload component.
                        menu_youtube.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String state = downloaddb.get_status(performanceKey);
                                if ("FINISHED".equals(state)) {
                                    HashMap<String, String> filePath = downloaddb.get_filename_path(performanceKey);
                                    String yt_filename = filePath.get("filename");
                                    String yt_path = filePath.get("path");
                                    File fs = new File(yt_path + "/" + yt_filename);
                                    if (fs.exists()) {
                                        if (globalfunction.isPackageInstalled("com.google.android.youtube", contex)) {
                                            try {
                                                Intent yt = new Intent();
                                                yt.setClassName("com.google.android.youtube", "com.google.android.youtube.UploadIntentHandlingActivity");
                                                yt.setAction(Intent.ACTION_SEND);
                                                yt.setType("video/*");
                                                yt.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + yt_path + "/" + yt_filename));
                                                startActivity(yt);
                                            } catch (Exception e) {
                                                Toast.makeText(contex, res.getString(R.string.general_error), Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            globalfunction.dialog_install_app(contex, "com.google.android.youtube", "Youtube");
                                        }
                                    } else {
                                        Toast.makeText(contex, res.getString(R.string.video_not_found), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(contex, res.getString(R.string.viewerform_video_need), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // A non-zero check_favorite result means the key is already saved, so
                        // another tap only shows a notice instead of adding a duplicate.
                        menu_add_favorite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int check = favoritedb.check_favorite(performanceKey);
                                if (check != 0) {
                                    Toast.makeText(contex, res.getString(R.string.viewerform_favorite_ready), Toast.LENGTH_LONG).show();
                                } else {
                                    favoritedb.addFavorite(performanceKey, title, artist, handle_save, coverUrl);
                                    Toast.makeText(contex, res.getString(R.string.viewerform_favorite_success), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // A performance is added to history only when it has no history row yet.
                        // When the insert pushes the count above 20, deleteOld is called: 21 rows
                        // trigger it, 20 do not.
                        int history_exist = historydb.check_history(performanceKey);
                        if (history_exist == 0) {
                            historydb.addHistory(performanceKey, title, artist, handlesave, coverUrl);
                            int history_total = historydb.count();
                            if (history_total > 20) {
                                historydb.deleteOld();
                            }
                        }
                        // Runs after the screen is built: the rating prompt may appear, and then
                        // ads are loaded into the web view.
                        rateapp();
                        AdsWebView adswebview = new AdsWebView(contex, adsview);
                        adswebview.adsview();
                    }
                } catch (JSONException e) {
                    // Any missing key or malformed reply ends here with the retry prompt.
                    reload(res.getString(R.string.error_server));
                }
            }
        }
    }

    /**
     * Learns the rendered audio's byte size from the Content-Length header of a GET request. The
     * body is not read, and the connection is closed right after the header is fetched. Any
     * failure leaves the result null.
     */
    class getAudioSize extends AsyncTask<String, String, String> {
        String lenght = null;

        @Override
        protected String doInBackground(String... strings) {
            String link = strings[0];
            try {
                URL url = new URL(link);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", ua);
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.connect();
                lenght = conn.getHeaderField("content-length");
                conn.disconnect();
            } catch (MalformedURLException | ProtocolException e) {
            } catch (IOException e) {
            }
            return lenght;
        }

        @Override
        protected void onPostExecute(String content) {
            // audioSize changes only for a present, non-empty value other than "-1". Otherwise it
            // keeps its earlier value, null on first load, and the download handler falls back to
            // "0".
            if (content != null && !content.isEmpty() && !"-1".equals(content)) {
                audioSize = content;
            }
        }
    }

    /**
     * Same header lookup as getAudioSize, applied to the video URL; its result feeds videoSize.
     */
    class getVideoSize extends AsyncTask<String, String, String> {
        String lenght = null;

        @Override
        protected String doInBackground(String... strings) {
            String link = strings[0];
            try {
                URL url = new URL(link);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", ua);
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.connect();
                lenght = conn.getHeaderField("content-length");
                conn.disconnect();
            } catch (MalformedURLException | ProtocolException e) {
            } catch (IOException e) {
            }
            return lenght;
        }

        @Override
        protected void onPostExecute(String content) {
            // Same filter as getAudioSize: a missing, empty or "-1" length leaves videoSize
            // unchanged.
            if (content != null && !content.isEmpty() && !"-1".equals(content)) {
                videoSize = content;
            }
        }
    }

    /**
     * Shows the rating prompt when two conditions hold: get_rate parses to 0, and more than one
     * hour (60 * 60 * 1000 = 3,600,000 ms) has passed since the stored rate time. With a stored
     * time T, a call at T + 3,600,001 ms shows the prompt and a call at T + 3,600,000 does not.
     * Both stored values come back from NotificationDB as strings and are parsed here.
     */
    public void rateapp() {
        int rateshow = Integer.parseInt(notif.get_rate());
        if (rateshow == 0) {
            Long timenow = System.currentTimeMillis();
            Long ratetime = Long.valueOf(notif.get_rate_time());
            if (timenow > (ratetime + 60 * 60 * 1000)) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(contex, R.style.AlertDialogStyle);
                builder.setMessage(res.getString(R.string.viewerform_rate_info));
                builder.setPositiveButton(res.getString(R.string.viewerform_rate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        notif.update_rate();
                        try {
                            // Opens the store through the market: scheme; when no app handles that
                            // scheme, the web store page is opened instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorvivia.videosmule")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dorvivia.videosmule")));
                        }
                    }
                });
                builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                android.support.v7.app.AlertDialog alert = builder.create();
                if (!isFinishing()) {
                    alert.show();
                }
                // The stored time is refreshed whenever the hour has passed, even when the dialog
                // was skipped because the activity is finishing, so the next prompt is at least an
                // hour away.
                notif.update_rate_time();
            }
        }
    }

    /**
     * Public entry point that delegates to deleteFile with the caller's reason text.
     */
    public void reportRemove(String fileid, String info) {
        deleteFile(fileid, info);
    }

    /**
     * Builds one toast from parts: an optional reason, then the outcome. When a DownloadDB row
     * exists, the file at path/filename is deleted if present, and the toast reports success,
     * failure or absence; the row is deleted in all three cases. Without a row, only an unknown-id
     * message is added.
     */
    public void deleteFile(String fileid, String infoRemove) {
        String info = "";
        if (infoRemove != null) {
            info += res.getString(R.string.info_delete_file1, infoRemove);
        }
        int check = downloaddb.check_download(fileid);
        if (check != 0) {
            HashMap<String, String> filepath = downloaddb.get_filename_path(fileid);
            String filename = filepath.get("filename");
            String path = filepath.get("path");
            File file = new File(path + "/" + filename);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleted) {
                    info += res.getString(R.string.info_delete_file2, filename);
                } else {
                    info += res.getString(R.string.info_delete_file3, filename);
                }
            } else {
                info += res.getString(R.string.info_delete_file4, filename);
            }
            downloaddb.delete(fileid);
        } else {
            info += res.getString(R.string.info_delete_file5, fileid);
        }
        Toast.makeText(contex, info, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    menuDialog.show();
                } else {
                    Toast.makeText(this, res.getString(R.string.m_permition_error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
