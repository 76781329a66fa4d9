/*
 * Shows song search results for the "query" intent extra, fetched page by page from a remote API
 * and listed in a RecyclerView. onCreate checks connectivity, sets up the list and a scroll
 * listener, then starts the first SearchSongs task. Each task POSTs the query and current offset
 * on a background thread; in onPostExecute it appends the returned songs to songlistitems and
 * rebuilds the adapter. The fields offset, visibleThreshold, loadmore and pageTask are shared by
 * the scroll listener and the task, and together decide whether another page is fetched. A failure
 * before any page has loaded shows a dialog that restarts the activity.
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
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.adapter.AdapterSearchSong;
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

public class SearchSong extends MenuActivity {
	
	private String                              query		  = null;
	private ProgressCircular                    progress;
	private TextView                            textinfo;
	private LinearLayout                        info;
	private RecyclerView                        recview;
	private LinearLayoutManager                 linear;
    private ArrayList<HashMap<String, String>>  songlistitems;
    private Context                             context;
    /**
     * Number of results loaded so far, summed from the server's "count" values. When this and
     * offset are both zero, no page has produced results yet.
     */
    public int 									visibleThreshold  = 0;
	/**
	 * Offset sent with the next request; after each non-empty page that reports a non-zero next
	 * offset, it is replaced by the server's "offset" value.
	 */
	public int 									offset  		  = 0;
	/**
	 * True while the server has reported a further page; the scroll listener fetches only while
	 * this is set.
	 */
	private boolean								loadmore		  = false;
	/**
	 * The last page request. The next one starts only once it has finished.
	 */
	private AsyncTask<String, String, String>	pageTask;
	private String								ua;
	private AlertDialog.Builder 				builder_reload;
	private Resources 							res;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_song);
		res = getResources();
		SearchSong.this.context = SearchSong.this;
		
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.toolbar_layout);
        Toolbar toolbar = (Toolbar) appBarLayout.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		
		progress = (ProgressCircular) findViewById(R.id.progress_view);
		progress.setIndeterminate(true);
		progress.startAnimation();
		// Hidden until a request runs; SearchSongs shows it in onPreExecute and hides it in
		// onPostExecute.
		progress.setVisibility(View.GONE);

		info = (LinearLayout) findViewById(R.id.info);
		info.setVisibility(View.GONE);
		
		textinfo = (TextView) findViewById(R.id.textinfo);
		
		LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
		noinet.setVisibility(View.GONE);

		recview = (RecyclerView) findViewById(R.id.recview_search_song);
		recview.setHasFixedSize(true);
		linear = new LinearLayoutManager(SearchSong.this, LinearLayoutManager.VERTICAL, false);
        recview.setLayoutManager(linear);
        recview.setVisibility(View.GONE);
		
		LinearLayout mAdView = (LinearLayout) findViewById(R.id.adView);
        GlobalFunction globalfunction = new GlobalFunction();
        // User agent string sent as the User-Agent header with every API request.
        ua = globalfunction.getDefaultUserAgentString(SearchSong.this);
        
        songlistitems = new ArrayList<>();
        builder_reload = new AlertDialog.Builder(SearchSong.this, R.style.AlertDialogStyle);
        
		// Offline, only the no-internet view is shown; no request is made and the scroll listener
		// is never added.
		if (!globalfunction.isOnline(SearchSong.this)){
			noinet.setVisibility(View.VISIBLE);
		} else {
			// Ads and analytics run only when the shared GoogleLib instance from Main exists, and
			// the ad view is passed to it only if the layout has one.
			GoogleLib googleLib = Main.googleLib;
			if(googleLib!=null){
				if(mAdView!=null){
					googleLib.googleadmob(mAdView);
				}
				googleLib.LoadAds();
				googleLib.analistycs();
				googleLib.displayInterstitial();
			}
        	Intent in= getIntent();
        	if(in!=null){
        		query = in.getStringExtra("query");
                // An absent or empty query shows the empty-query message instead of searching.
                if(query!=null && !TextUtils.isEmpty(query)){
                	if (ab != null) {
		                ab.setTitle(query);
		            }
                	
                	// load the next page once scrolling stops at the end of the list
        			recview.addOnScrollListener(new RecyclerView.OnScrollListener() {

        				@Override
        		        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                        }

        		        @Override
        		        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        		            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
        		                // Loads when the last visible row reaches the loaded count, e.g.
        		                // with 20 songs loaded, last visible index 19 gives 19 + 1 = 20 >=
        		                // 20. The status check lets only one page request run at a time.
        		                if(linear.findLastVisibleItemPosition() + 1 >= visibleThreshold && loadmore
        		                		&& pageTask.getStatus() == AsyncTask.Status.FINISHED){
        		                	pageTask = new SearchSongs().execute();
        		                }
        		            }
        		        }
        		    });
        			
        			// Paging starts at the first page.
        			loadmore = false;
        			offset = 0;
        			visibleThreshold = 0;
        			pageTask = new SearchSongs().execute();
        			
                } else {
					displayError(res.getString(R.string.searchsong_query_empty));
				}
        	} else {
        		displayError(res.getString(R.string.searchsong_query_empty));
        	}
		}
	}
	
	/**
	 * Background request for one page of results at the current offset; its result string stays
	 * null when the connection or read fails.
	 */
	class SearchSongs extends AsyncTask<String, String, String> {
		private String contents = null;
			
		@Override
		protected void onPreExecute(){
	    	progress.setVisibility(View.VISIBLE);
	    }
		
		@Override
		protected String doInBackground(String... strings) {
			HttpURLConnection conn = null;
			try {
				URL url = new URL("http://smuleclient.example/smule_client/smule_api_v1.1.php");
				conn = (HttpURLConnection) url.openConnection(); 
				conn.setRequestProperty("User-Agent", ua );
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				
				// The form body holds the search text and offset; the builder reads the query
				// field, since the local query declared below only shadows it from there on.
				Uri.Builder builder = new Uri.Builder()
				.appendQueryParameter("searchSong", query)
				.appendQueryParameter("offset", String.valueOf(offset));
				
				String query = builder.build().getEncodedQuery();
				
				// The encoded form is written as the POST body before the response is read.
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				
				conn.connect();
				
				InputStream is = conn.getInputStream();
				// The response is decoded as ISO-8859-1 and joined line by line, each line ending
				// with a newline.
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				String line = null;
				StringBuilder sb = new StringBuilder();
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				contents = sb.toString();
				
			} catch (MalformedURLException ex) { 
				
			} catch (IOException ex) {
				
			} finally {
				// The connection is closed whether or not the read succeeded; on failure contents
				// stays null, which onPostExecute treats as a server error.
				if (conn != null) {
					conn.disconnect();
				}
			}
			
			return contents;
		}
		
		@Override
		protected void onPostExecute(String result) {
			progress.setVisibility(View.GONE);
			if(result!=null){
				try {
					JSONObject jsonObj = new JSONObject(result);
					String error = jsonObj.getString("error");
					// Any "error" value other than the string "true" counts as success; a missing
					// key throws JSONException and goes to the catch below.
					if(!"true".equals(error)){
						recview.setVisibility(View.VISIBLE);
						int count = Integer.parseInt(jsonObj.getString("count"));
						if(count>0){
							int nextOffset = Integer.parseInt(jsonObj.getString("offset"));
			    			// The server's count is added rather than the array length, so the
			    			// scroll trigger compares against the reported total.
			    			visibleThreshold += count;
						    // A next offset of 0 marks the last page and stops further loading.
						    if(nextOffset!=0){
			                	loadmore = true;
			                	offset = nextOffset;
			                } else {
			                	loadmore = false;
			                }
						    
						    JSONArray jdata = jsonObj.getJSONArray("data");
							int jsoncount = jdata.length();
							for(int i=0; i<jsoncount;i++){
								JSONObject item = jdata.getJSONObject(i);
								HashMap<String, String> songlistmap = new HashMap<>();
								
								// Each song needs all four keys; a missing key throws and leaves
								// the rest of this page unadded, and because visibleThreshold was
								// already raised no dialog follows.
								String key 			= item.getString("key");
								String name		 	= item.getString("name");
								String artist 		= item.getString("artist");
								String coverUrl 	= item.getString("coverUrl");
								
								songlistmap.put("key", key);
								songlistmap.put("name", name);
								songlistmap.put("artist", artist);
								songlistmap.put("coverUrl", coverUrl);
								songlistitems.add(songlistmap);
							}
							
							// A new adapter over the whole list resets scrolling, so the first
							// visible row is saved here and restored below; e.g. reading row 12
							// when page two arrives keeps row 12 at the top.
							int firstVisiblePosition = linear.findFirstVisibleItemPosition();
							
				            AdapterSearchSong adapter = new AdapterSearchSong(context, songlistitems, res);
							recview.setAdapter(adapter);
							
							linear.scrollToPositionWithOffset(firstVisiblePosition, 0);
						} else {
				    		// Zero results with nothing loaded yet means the search found nothing;
				    		// otherwise the empty page just ends paging.
				    		if(visibleThreshold == 0 && offset == 0){
								displayError(res.getString(R.string.searchsong_not_found, query));
							} else {
								loadmore = false;
							}
						}
					} else {
						// Server errors are reported only before any page has loaded; a later
						// failure leaves loadmore and offset unchanged, so the next scroll to the
						// end retries the same page.
						if(visibleThreshold == 0 && offset == 0){
							reload(res.getString(R.string.error_server));
						}
					}
				} catch (JSONException ex) { 
					if(visibleThreshold == 0 && offset == 0){
						reload(res.getString(R.string.error_server));
					}
				}
			} else {
				if(visibleThreshold == 0 && offset == 0){
					reload(res.getString(R.string.error_server));
				}
			}
		}
	}
	
	/**
	 * The message is rendered as HTML with clickable links.
	 */
	private void displayError(String msg){
    	info.setVisibility(View.VISIBLE);
    	textinfo.setMovementMethod(LinkMovementMethod.getInstance());
		textinfo.setText(Html.fromHtml(msg));
	}
	
	/**
	 * Reload finishes this activity and starts it again from its own intent with the query, so all
	 * paging state begins from zero; Close only dismisses the dialog.
	 */
	private void reload(String msg){
		builder_reload.setMessage(msg);
		builder_reload.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
                Intent intent = getIntent();
                intent.putExtra("query", query);
                startActivity(intent);
            }
        });
        builder_reload.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        
        AlertDialog alert = builder_reload.create();
        // The dialog is skipped once the activity is finishing, since a task can complete after
        // the user has left.
        if (!isFinishing()){
			alert.show();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back closes this screen.
		finish();
	}
	
}
