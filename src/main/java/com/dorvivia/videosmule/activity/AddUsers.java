/*
 * Takes a user id, asks the remote endpoint how many accounts match it, and routes by the returned
 * count. No match gives a toast, one match is stored in UserListDB if it is new and then Main
 * opens, and several matches open SearchUsers with the typed text as the query. onCreate builds
 * the views and, only when online, attaches the tutorial, contact and submit listeners and the
 * watcher that enables submit. checkUserID reads userId, ua, res, context and userListDB, all of
 * which are set before it is executed.
 */
package com.dorvivia.videosmule.activity;

import android.app.Activity;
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
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.db.UserListDB;
import com.dorvivia.videosmule.utils.GlobalFunction;
import com.dorvivia.videosmule.utils.GoogleLib;
import com.dorvivia.videosmule.utils.RippleView;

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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddUsers extends MenuActivity {

    /**
     * userId holds the text captured when submit is tapped; ua is the user-agent header value for
     * the request.
     */
    private String userId = null, ua;
    private Activity activity;
    /**
     * This screen, as the listeners and the task read it.
     */
    public Context context;
    private Resources res;
    private EditText editTextAddUsers;
    private Button buttonAddUsers;
    private GlobalFunction globalFunction;
    private UserListDB userListDB;
    private RippleView ripple_buttonTutorial;
    private RippleView ripple_buttonAddUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_users);
        globalFunction = new GlobalFunction();
        res = getResources();
        Toolbar toolbar = (Toolbar) ((AppBarLayout) findViewById(R.id.toolbar_layout)).findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(res.getString(R.string.adduser_title));
        }
        context = AddUsers.this;
        activity = (Activity) context;

        LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);
        RelativeLayout addUserContent = (RelativeLayout) findViewById(R.id.addUserContent);
        addUserContent.setVisibility(View.GONE);

        // Init Element
        editTextAddUsers = (EditText) findViewById(R.id.editTextAddUsers);
        buttonAddUsers = (Button) findViewById(R.id.buttonAddUsers);
        // The Button and its wrapping RippleView are disabled together, and the watcher toggles
        // them as a pair. The ripple's completion listener is what actually submits.
        buttonAddUsers.setEnabled(false);
        ripple_buttonAddUsers = (RippleView) findViewById(R.id.ripple_buttonAddUsers);
        ripple_buttonAddUsers.setEnabled(false);

        ua = globalFunction.getDefaultUserAgentString(AddUsers.this);
        ImageView clear_txt = (ImageView) findViewById(R.id.clear_txt);
        clear_txt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                editTextAddUsers.setText("");
            }
        });

        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        // Created once here so the task's onPostExecute can look up and insert accounts.
        userListDB = new UserListDB(this);

        ripple_buttonTutorial = (RippleView) findViewById(R.id.ripple_buttonTutorial);
        // Kept local and null-checked below before a listener is attached.
        RippleView ripple_buttonContact = (RippleView) findViewById(R.id.ripple_buttonContact);

        // Offline path: the listeners are never attached, so neither the tutorial, the contact
        // button nor submit responds.
        if (!globalFunction.isOnline(AddUsers.this)) {
            noinet.setVisibility(View.VISIBLE);
        } else {

            // Google Admob, Analytics, GoogleTrack
            GoogleLib googleLib = Main.googleLib;
            if (googleLib != null) {
                if (adView != null)
                    googleLib.googleadmob(adView);
                googleLib.LoadAds();
                googleLib.analistycs();
                googleLib.displayInterstitial();
            }

            ripple_buttonTutorial.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

                @Override
                public void onComplete(RippleView rippleView) {

                    Intent intentTutorial = new Intent(context, Tutorial.class);
                    startActivity(intentTutorial);
                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);

                }
            });

            // ContactUs
            if (ripple_buttonContact != null) {
                ripple_buttonContact.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

                    @Override
                    public void onComplete(RippleView rippleView) {

                        // A new fragment is built on each tap, so it is not yet added, and show
                        // attaches it to the fragment manager under the tag "CONTACT US".
                        DialogBeforeContact dialogBeforeContact = new DialogBeforeContact();

                        if (dialogBeforeContact != null && !dialogBeforeContact.isAdded()) {
                            dialogBeforeContact.show(getFragmentManager(), "CONTACT US");
                        } else {
                            Toast.makeText(context, getResources().getString(R.string.general_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            addUserContent.setVisibility(View.VISIBLE);

            editTextAddUsers.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Same rule as the link screen: more than three characters and no space.
                    // "john" enables submit, while "jo" or "jo hn" disables it.
                    if (s.length() > 3 && !StringUtils.containsIgnoreCase(s, " ")) {
                        buttonAddUsers.setEnabled(true);
                        ripple_buttonAddUsers.setEnabled(true);

                    } else {
                        buttonAddUsers.setEnabled(false);
                        ripple_buttonAddUsers.setEnabled(false);
                    }
                }

            });


            ripple_buttonAddUsers
                    .setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                        @Override
                        public void onComplete(RippleView rippleView) {
                            globalFunction.HideKeyboard(context, rippleView);
                            userId = editTextAddUsers.getText().toString();
                            // The watcher's rule makes an empty value unlikely here, but an empty
                            // value still gets the general error toast instead of a request.
                            if (userId != null && !userId.isEmpty()) {
                                new checkUserID().execute();
                            } else {
                                Toast.makeText(
                                        context,
                                        res.getString(R.string.general_error),
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    });
        } // if isOnline
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Shows a cancelable spinner, POSTs userId as the form field getUserListForAdd, and routes on
     * the count in the JSON reply.
     */
    class checkUserID extends AsyncTask<String, String, String> {
        private ProgressDialog dialog;
        private String content = null;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(res.getString(R.string.check_user_id_info));
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                    // Cancelling interrupts the request, and AsyncTask then skips onPostExecute,
                    // so the user stays on this screen.
                    cancel(true);
                }
            });
            // The dialog is not shown while the activity is finishing, since it would have no live
            // window to attach to.
            if (!isFinishing()) {
                dialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection conn = null;
            try {
                String link_main = "http://api.example/smule_client/smule_api_v1.1.php";
                URL url = new URL(link_main);
                conn = (HttpURLConnection) url
                        .openConnection();
                conn.setRequestProperty("User-Agent", ua);
                conn.setReadTimeout(10000);
                // Times in milliseconds: 15 s to connect and 10 s between reads.
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder().appendQueryParameter(
                        "getUserListForAdd", userId);
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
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

            } catch (MalformedURLException e) {
            } catch (IOException e) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Null when any I/O step throws, because content is set only after a full read.
            return content;
        }

        /**
         * On success the reply must hold error and count; a count of exactly one also needs
         * accountId, picUrl and handle. A missing key raises JSONException and leads to the "#1"
         * toast below.
         */
        protected void onPostExecute(String Content) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (Content != null) {
                try {
                    JSONObject jsonObj = new JSONObject(Content);

                    String error = jsonObj.getString("error");
                    // Unlike the link screen, a reported failure shows the generic server-error
                    // text, not a message from the reply.
                    if ("true".equals(error)) {
                        Toast.makeText(context,
                                res.getString(R.string.error_server),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The count arrives as a string. A non-numeric value raises
                        // NumberFormatException, which the JSONException handler below does not
                        // catch.
                        int count = Integer.parseInt(jsonObj.getString("count"));

                        // Zero or a negative count means no account matched.
                        if (count < 1) {
                            Toast.makeText(
                                    context,
                                    res.getString(R.string.user_id_not_found),
                                    Toast.LENGTH_LONG).show();
                        } else if (count == 1) {
                            String accountId = jsonObj.getString("accountId");
                            String picUrl = jsonObj.getString("picUrl");
                            String handle = jsonObj.getString("handle");
                            // add runs only when check(accountId) returns 0, so looking up an
                            // already stored account does not insert it a second time. Main is
                            // opened either way.
                            if (userListDB.check(accountId) == 0) {
                                userListDB.add(accountId, picUrl, handle);
                            }
                            Intent intent = new Intent(context, Main.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                        } else {
                            // For two or more matches, the raw typed text is passed on as "query"
                            // so SearchUsers can list the candidates.
                            Intent intent = new Intent(context,
                                    SearchUsers.class);
                            intent.putExtra("query", userId);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);

                        }

                    }
                } catch (JSONException e) {
                    // The "#1" marker, the raw reply and the exception text separate a parse
                    // failure from the null-reply case marked "#2".
                    Toast.makeText(
                            context,
                            res.getString(R.string.general_error_with_info,
                                    "#1 " + Content + "\n" + e.toString()),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        context,
                        res.getString(R.string.general_error_with_info,
                                "#2 Content NULL"), Toast.LENGTH_LONG).show();
            }
        }
    }

}
