/*
 * Lets the user type or paste a link, posts it to a remote endpoint and, on a successful JSON
 * reply, opens ViewPerform with the returned performanceKey and title. onCreate builds the screen,
 * and only when online does it attach the text watcher that gates the submit button and the ripple
 * listener that starts checkUrl. The task reads the link, ua, res and context fields, which are
 * set in onCreate and in the ripple listener before execute is called. When offline, the content
 * panel stays hidden and the no-connection panel is shown instead.
 */
package com.dorvivia.videosmule.activity;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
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

public class AddUrl extends MenuActivity {

	/**
	 * link is filled from the text box at the moment of submitting; ua is the user-agent string
	 * sent as a request header by the task.
	 */
	private String link = null, ua;
	private Context context;
	/**
	 * Text of the clipboard's first item; stays null when there is no plain-text clip.
	 */
	private CharSequence pasteLink;
	private Resources res;
	private EditText editTextAddUrl;
	private RippleView ripple_buttonAddUrl;
	private Button buttonAddUrl;
	private GlobalFunction globalFunction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_url);
		// Held so the anonymous listeners and the inner task have a Context outside the activity's
		// own methods.
		context = AddUrl.this;

		Toolbar toolbar = (Toolbar) ((AppBarLayout) findViewById(R.id.toolbar_layout))
				.findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		res = getResources();
		if (actionBar != null) {
			actionBar.setTitle(res.getString(R.string.addurl_title));
		}

		globalFunction = new GlobalFunction();

		LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
		// Both panels start hidden so that exactly one of them is revealed by the online check
		// below.
		noinet.setVisibility(View.GONE);
		RelativeLayout addUrlContent = (RelativeLayout) findViewById(R.id.addUrlContent);
		addUrlContent.setVisibility(View.GONE);

		// Init Element
		editTextAddUrl = (EditText) findViewById(R.id.editTextAddUrl);
		buttonAddUrl = (Button) findViewById(R.id.buttonAddUrl);
		// Submit stays disabled until a pasted link is accepted or the watcher's length-and-space
		// rule passes.
		buttonAddUrl.setEnabled(false);

		ImageView clear_txt = (ImageView) findViewById(R.id.clear_txt);
		clear_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editTextAddUrl.setText("");
			}
		});

		ripple_buttonAddUrl = (RippleView) findViewById(R.id.ripple_buttonAddUrl);
		ripple_buttonAddUrl.setEnabled(false);

		LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
		ua = globalFunction.getDefaultUserAgentString(AddUrl.this);

		// Offline path: none of the listeners below are attached, so the disabled button can never
		// submit.
		if (!globalFunction.isOnline(AddUrl.this)) {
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

			addUrlContent.setVisibility(View.VISIBLE);

			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				if (clipboard.hasPrimaryClip()) {

					ClipDescription description = clipboard
							.getPrimaryClipDescription();
					boolean hasText = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
					if (hasText) {
						ClipData clip = clipboard.getPrimaryClip();
						// Only the first item is read; getText returns null for an item without
						// text, which leaves pasteLink null.
						ClipData.Item item = clip.getItemAt(0);
						pasteLink = item.getText();
					}
				}
			}
			// Prefill only when the clip contains the expected host substring, compared
			// case-insensitively. The button is enabled directly because the watcher is not
			// attached yet.
			if (pasteLink != null
					&& StringUtils.containsIgnoreCase(pasteLink, "smule.com/")) {
				editTextAddUrl.setText(pasteLink);
				buttonAddUrl.setEnabled(true);
				ripple_buttonAddUrl.setEnabled(true);
			}

			editTextAddUrl.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Example: "abcd" enables submit, while "abc" or "ab cd" disables it. The
					// check runs on every edit, so clearing the box through clear_txt disables it
					// again.
					if (s.length() > 3
							&& !StringUtils.containsIgnoreCase(s, " ")) {
						buttonAddUrl.setEnabled(true);
						ripple_buttonAddUrl.setEnabled(true);
					} else {
						buttonAddUrl.setEnabled(false);
						ripple_buttonAddUrl.setEnabled(false);
					}
				}

			});

			ripple_buttonAddUrl
					.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
						@Override
						public void onComplete(RippleView rippleView) {
							globalFunction.HideKeyboard(context, rippleView);
							link = editTextAddUrl.getText().toString();
							if (link != null) {
								new checkUrl().execute();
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
	 * Shows a cancelable spinner, POSTs the link as the form field addUrl, then interprets the
	 * JSON reply on the UI thread.
	 */
	class checkUrl extends AsyncTask<String, String, String> {
		private ProgressDialog dialog;
		private String content = null;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage(res.getString(R.string.addurl_validate));
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// cancel(true) interrupts the background work, and AsyncTask then calls
					// onCancelled instead of onPostExecute, so no result toast or navigation
					// follows.
					cancel(true);
				}
			});
			// Skipped while the activity is finishing, because the dialog cannot attach to a
			// window that is going away.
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
				// Times in milliseconds: up to 15 s to connect and 10 s of silence between reads.
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				// Uri.Builder percent-encodes the value, so the body is a form-encoded pair such
				// as addUrl=<encoded link>.
				Uri.Builder builder = new Uri.Builder().appendQueryParameter(
						"addUrl", link);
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
			// Null whenever any step throws, because content is only assigned after the whole body
			// has been read.
			return content;
		}

		/**
		 * A null reply and unparsable JSON both end in the server-error toast. A missing
		 * performanceKey or title also throws JSONException and ends the same way.
		 */
		protected void onPostExecute(String Content) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (Content != null) {
				try {
					JSONObject jsonObj = new JSONObject(Content);

					String error = jsonObj.getString("error");
					String msg = jsonObj.getString("msg");
					// Only the exact string "true" counts as failure; in that case the server's
					// own msg is shown.
					if ("true".equals(error)) {
						Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
					} else {
						String performanceKey = jsonObj
								.getString("performanceKey");
						String title = jsonObj.getString("title");
						Intent i = new Intent(context, ViewPerform.class);
						i.putExtra("performanceKey", performanceKey);
						i.putExtra("title", title);
						startActivity(i);
						overridePendingTransition(R.anim.slid_in,
								R.anim.slid_out);
					}
				} catch (JSONException e) {
					Toast.makeText(context,
							res.getString(R.string.error_server),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(context, res.getString(R.string.error_server),
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
