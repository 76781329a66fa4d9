/*
 * Shows a paged, vertically scrolling list of performances fetched by POSTing a list key and an
 * offset to a remote endpoint, appending each page's items to one shared list. onCreate sets up
 * the views, checks connectivity, reads the "arrKey" and "title" extras and starts the first
 * getVideoSong task. A scroll listener starts the next task when scrolling stops at or past the
 * number of items loaded so far. Each task posts form data in the background, then on the UI
 * thread parses the JSON, updates offset, visibleThreshold and loadmore, and rebuilds the adapter
 * over songlistitems. Failures before any items have loaded show a message or a reload dialog;
 * later failures show nothing.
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
import com.dorvivia.videosmule.adapter.AdapterVideoList;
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

public class VideoList extends MenuActivity {
	
	private Context context;
	private RecyclerView recview;
	private LinearLayoutManager linear;
	private Resources res;
	private String ua;
	private String arrKey;
	private ProgressCircular progress;
	private LinearLayout info;
	private TextView textinfo;
	/**
	 * Set true only while the last successful page reported a nonzero next offset; the scroll
	 * listener needs it true before requesting more.
	 */
	private boolean loadmore = false;
	private AsyncTask<String, String, String> pageTask; // the next page waits for this one
	/**
	 * Running total of the "count" values from every page; compared against the last visible
	 * position plus one, so after two pages of 20 it is 40 and the next load fires once position
	 * 39 is visible.
	 */
	public int visibleThreshold = 0;
	/**
	 * Offset sent with the next request; it is replaced only by a nonzero server offset, so it
	 * keeps its last value when paging ends.
	 */
	public int offset = 0;
	private AlertDialog.Builder builder_reload;
	/**
	 * Rows from every page in arrival order, each map keyed by the JSON field names; the whole
	 * list is handed to a new adapter after each page.
	 */
	private ArrayList<HashMap<String, String>> songlistitems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_list);
		
		res = getResources();
		context = this;
		
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.toolbar_layout);
    	Toolbar toolbar = (Toolbar) appBarLayout.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        
        progress = (ProgressCircular) findViewById(R.id.progress_view);
		// The indicator is animated from the start but stays hidden until a task's onPreExecute
		// shows it.
		progress.setIndeterminate(true);
		progress.startAnimation();
		progress.setVisibility(View.GONE);
        
		info = (LinearLayout) findViewById(R.id.info);
		info.setVisibility(View.GONE);
		textinfo = (TextView) findViewById(R.id.textinfo);
		
		LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
		noinet.setVisibility(View.GONE);
		
		recview = (RecyclerView) findViewById(R.id.recview_video_list);
		recview.setHasFixedSize(true);
		linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recview.setLayoutManager(linear);
		// The list stays hidden until a page returns at least one item.
		recview.setVisibility(View.GONE);
		
		GlobalFunction globalfunction = new GlobalFunction();
		ua = globalfunction.getDefaultUserAgentString(this);
		
		songlistitems = new ArrayList<HashMap<String, String>>();
		
		// Kept as a field so reload reuses it; each reload call replaces the message and both
		// buttons before creating the dialog.
		builder_reload = new AlertDialog.Builder(VideoList.this, R.style.AlertDialogStyle);
		
		LinearLayout Adsbotom = (LinearLayout) findViewById(R.id.adView);
		// Cek koneksi
		if (!globalfunction.isOnline(VideoList.this)) {
			// Offline, only the no-connection view is shown: no request starts and no scroll
			// listener is added.
			noinet.setVisibility(View.VISIBLE);
		} else {
			// A static shared instance that may be null, in which case ads and analytics are
			// skipped and loading still proceeds.
			GoogleLib googleLib = Main.googleLib;
			if (googleLib != null) {
				//Bottom
				if (Adsbotom != null) {
					googleLib.googleadmob(Adsbotom);
				}
				googleLib.LoadAds();
				googleLib.analistycs();
				googleLib.displayInterstitial();
			}
			
			
			final Intent intent = getIntent();
			if (intent != null) {
				// Without a nonempty "arrKey" extra no request is made and the empty-list message
				// is shown instead.
				arrKey = intent.getStringExtra("arrKey");
				if (arrKey != null && !arrKey.isEmpty()) {
					String title = intent.getStringExtra("title");
					if (title != null && !title.isEmpty()) {
						if (actionBar != null) {
							actionBar.setTitle(title);
						}
					}
					// Load the next page once scrolling stops at the end of the list
					recview.addOnScrollListener(new RecyclerView.OnScrollListener() {
					    @Override
					    public void onScrolled(RecyclerView recyclerView, int dx,int dy) {
					        super.onScrolled(recyclerView, dx, dy);
					    }
					 
					    @Override
					    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					    	if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					    		// Adding one turns the zero-based index into a count of items
					    		// seen, so it can be compared with visibleThreshold.
					    		int pastVisiblesItems = linear.findLastVisibleItemPosition() + 1;
					    		if (pastVisiblesItems >= visibleThreshold) {
					    			// Requiring the previous task to be FINISHED keeps the
					    			// listener from starting overlapping page requests, and
					    			// loadmore stops requests after the last page.
					    			if (loadmore && pageTask.getStatus() == AsyncTask.Status.FINISHED) {
					    				pageTask = new getVideoSong().execute();
					    			}
					    		}
					    	}
					    }
					});
					// Paging state is reset before the first request so that zero threshold and
					// zero offset mark it as the first page in onPostExecute.
					loadmore = false;
					offset = 0;
					visibleThreshold = 0;
					pageTask = new getVideoSong().execute();
				} else {
					displayError(res.getString(R.string.videolist_arr_empty));
				}
			} else {
				displayError(res.getString(R.string.videolist_arr_empty));
			}
		}
	}
	
	/**
	 * The message is rendered as HTML with link movement enabled, so links inside it can be
	 * tapped.
	 */
	private void displayError(String msg) {
		info.setVisibility(View.VISIBLE);
		textinfo.setMovementMethod(LinkMovementMethod.getInstance());
		textinfo.setText(Html.fromHtml(msg));
	}
	
	private void reload(String msg) {
		builder_reload.setMessage(msg);
		
		builder_reload.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener()  {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
				// The retry uses whatever offset and arrKey are current, so it repeats the request
				// that failed.
				new getVideoSong().execute();
			}
		});
		
		builder_reload.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener()  {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});
		
		// Show Alert
		AlertDialog alert = builder_reload.create();
		// Skips showing the dialog while the activity is finishing, when its window may already be
		// going away.
		if (!isFinishing()){
			alert.show();
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Returns the raw response body, or null when the request could not complete.
	 */
	class getVideoSong extends AsyncTask<String, String, String> {
		/**
		 * Stays null if the connection or read throws, which onPostExecute treats as a server
		 * error.
		 */
		private String contents = null;
		@Override
		protected void onPreExecute(){
			progress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(String... strings) {
			HttpURLConnection conn = null;
			try {
				URL url = new URL("http://api-server.example/smule_client/smule_api_v1.1.php");
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("User-Agent", ua);
				// Read timeout is 10 seconds and connect timeout 15 seconds; exceeding either
				// throws an IOException caught below.
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// The body is URL-encoded form data such as GetVideoList=<key>&offset=0;
				// getEncodedQuery gives it without a leading question mark.
				Uri.Builder builder = new Uri.Builder().appendQueryParameter("GetVideoList", arrKey).appendQueryParameter("offset", String.valueOf(offset));
				String query = builder.build().getEncodedQuery();
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				conn.connect();
				InputStream is = conn.getInputStream();
				// The body is decoded as ISO-8859-1 and a newline is appended after each line
				// read.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				contents = sb.toString();
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			} finally {
				if (conn != null) {
					// Disconnecting in finally releases the connection on both the success and
					// exception paths.
					conn.disconnect();
				}
			}
			return contents;
		}
		
		@Override
		protected void onPostExecute(String result) {
			progress.setVisibility(View.GONE);
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// A missing "error" or "msg" key throws JSONException and lands in the catch
					// below.
					String error = jsonObj.getString("error");
					String msg = jsonObj.getString("msg");
					
					// Any value other than the exact string "true" is treated as success.
					if (!"true".equals(error)) {
						// Jumlah data yang di dapatkan
						
						int count = Integer.parseInt(jsonObj.getString("count"));
						if (count > 0) {
							recview.setVisibility(View.VISIBLE);
							// A next offset of 0 means no further pages, so loadmore turns false
							// and offset keeps its previous value.
							int nextOffset = Integer.parseInt(jsonObj.getString("offset"));
							// The threshold grows by the server's "count", not by the number of
							// entries in "data".
							visibleThreshold = visibleThreshold + count;
							if (nextOffset != 0) {
								loadmore = true;
								offset = nextOffset;
							} else {
								loadmore = false;
							}
							JSONArray jdata = jsonObj.getJSONArray("data");
							int jsoncount = jdata.length();
							for (int i = 0; i < jsoncount; i++) {
								JSONObject item = jdata.getJSONObject(i);
								HashMap<String, String> songlistmap = new HashMap<String, String>();
								String performanceKey = item.getString("performanceKey");
								String accountId = item.getString("accountId");
								String picUrl = item.getString("picUrl");
								String handle = item.getString("handle");
								String title = item.getString("title");
								String artist = item.getString("artist");
								String coverUrl = item.getString("coverUrl");
								String createdAt = item.getString("createdAt");
								String totalLoves = item.getString("totalLoves");
								String totalListens = item.getString("totalListens");
								String childCount = item.getString("childCount");
								
								songlistmap.put("performanceKey", performanceKey);
								songlistmap.put("accountId", accountId);
								songlistmap.put("picUrl", picUrl);
								songlistmap.put("handle", handle);
								songlistmap.put("title", title);
								songlistmap.put("artist", artist);
								songlistmap.put("coverUrl", coverUrl);
								songlistmap.put("createdAt", createdAt);
								songlistmap.put("totalLoves", totalLoves);
								songlistmap.put("totalListens", totalListens);
								songlistmap.put("childCount", childCount);
								songlistitems.add(songlistmap);
							}

							// The adapter is rebuilt over the whole list for every page, so the
							// first visible position is saved and restored to keep the view from
							// jumping back to the top.
							int firstVisibleItem = linear.findFirstVisibleItemPosition();
							// set the adapter object to the Recyclerview
							AdapterVideoList adapter = new AdapterVideoList(context, songlistitems, res);
							recview.setAdapter(adapter);
							linear.scrollToPositionWithOffset(firstVisibleItem, 0);
							
						} else {
							// An empty first page shows a message formatted with the count; an
							// empty later page just stops paging.
							if (visibleThreshold == 0 && offset == 0) {
								displayError(res.getString(R.string.videolist_perform_empty, count));
							} else {
								loadmore = false;
							}
						}
					} else {
						// A server-reported error only opens the retry dialog while nothing has
						// been loaded yet.
						if (visibleThreshold == 0 && offset == 0) {
							reload(msg);
						}
					}
				} catch (JSONException e) {
					// Malformed JSON or a non-numeric "count" or "offset" reaches this handler;
					// the latter because NumberFormatException is not caught here.
					if (visibleThreshold == 0 && offset == 0) {
						reload(res.getString(R.string.error_server));
					}
				}
			} else {
				// Content Kosong
				if (visibleThreshold == 0 && offset == 0) {
					reload(res.getString(R.string.error_server));
				}
			}
		}
	}
}
