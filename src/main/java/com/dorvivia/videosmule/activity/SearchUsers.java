/*
 * Searches users by the "query" intent extra against a remote API and lists them page by page in a
 * RecyclerView. onCreate checks connectivity, then sets up the list, a scroll listener and the
 * first SearchUser task. Each task POSTs the term and current offset in the background; in
 * onPostExecute it appends the users to userlistitems and rebuilds AdapterSearchUsers, which also
 * receives a UserListDB. offset, visibleThreshold, loadmore and pageTask are shared by the
 * listener and the task, and decide when the next page loads. A failure before anything has loaded
 * shows a dialog whose reload runs the request again in place.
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
import com.dorvivia.videosmule.adapter.AdapterSearchUsers;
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

public class SearchUsers extends MenuActivity {
	
	private String                              query = null;
	private ProgressCircular                    progress;
	private TextView                            textinfo;
	private LinearLayout                        info;
    private RecyclerView                        recview;
    private LinearLayoutManager                 linear;
	private ArrayList<HashMap<String, String>>  userlistitems;
	/**
	 * Database handle given to each new adapter; this activity only creates and passes it.
	 */
	private UserListDB							userListDB;
	public Context 								context;
	/**
	 * True while the server reports a further page; the scroll listener fetches only while it is
	 * set.
	 */
	private boolean								loadmore	  = false;
	/**
	 * The last page request. The next one starts only once it has finished.
	 */
	private AsyncTask<String, String, String>	pageTask;
	private String								ua;
	private AlertDialog.Builder 				builder;
	/**
	 * Number of users loaded so far, raised once per received item. When this and offset are both
	 * zero, nothing has loaded yet.
	 */
	public int 									visibleThreshold  = 0;
	/**
	 * Offset sent with the next request; after each non-empty page it takes the server's "offset"
	 * value if that is non-zero.
	 */
	public int 									offset    = 0;
	private Resources 							res;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_users);
		res = getResources();

		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.toolbar_layout);
        Toolbar toolbar = (Toolbar) appBarLayout.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
			ab.setTitle(res.getString(R.string.searchuser_title));
		}
		
		SearchUsers.this.context = SearchUsers.this;
		
		progress = (ProgressCircular) findViewById(R.id.progress_view);
		progress.setIndeterminate(true);
		progress.startAnimation();
		progress.setVisibility(View.GONE);
		
        info = (LinearLayout) findViewById(R.id.info);
		info.setVisibility(View.GONE);
		
		textinfo = (TextView) findViewById(R.id.textinfo);
		
		LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
		noinet.setVisibility(View.GONE);
		
        recview = (RecyclerView) findViewById(R.id.recview_search_user);
		recview.setHasFixedSize(true);
		linear = new LinearLayoutManager(SearchUsers.this, LinearLayoutManager.VERTICAL, false);
		recview.setLayoutManager(linear);
        recview.setVisibility(View.GONE);
		
		GlobalFunction globalfunction = new GlobalFunction();
		userListDB = new UserListDB(SearchUsers.this);
		// User agent string sent as the User-Agent header with every API request.
		ua = globalfunction.getDefaultUserAgentString(SearchUsers.this);
		userlistitems = new ArrayList<>();
		
		builder = new AlertDialog.Builder(SearchUsers.this, R.style.AlertDialogStyle);
		
		LinearLayout mAdView = (LinearLayout) findViewById(R.id.adView);
		// Offline, only the no-internet view is shown; no request is made and no scroll listener
		// is added.
		if (!globalfunction.isOnline(SearchUsers.this)){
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
        		                // with 15 users loaded, last visible index 14 gives 14 + 1 = 15 >=
        		                // 15. The status check lets only one page request run at a time.
        		                if(linear.findLastVisibleItemPosition() + 1 >= visibleThreshold && loadmore
        		                		&& pageTask.getStatus() == AsyncTask.Status.FINISHED){
        		                	pageTask = new SearchUser().execute();
        		                }
        		            }
        		        }
        		    });
        			
        			// Paging starts at the first page.
        			visibleThreshold = 0;
        			loadmore = false;
        			offset = 0;
        			pageTask = new SearchUser().execute();
                } else {
                	info.setVisibility(View.VISIBLE);
					textinfo.setText(res.getString(R.string.searchuser_query_empty));
                }
            } else {
            	info.setVisibility(View.VISIBLE);
            	textinfo.setText(res.getString(R.string.searchuser_query_empty));
			}
		}
		
	}
	
	/**
	 * Background request for one page of users at the current offset; its result string stays null
	 * when the connection or read fails.
	 */
	class SearchUser extends AsyncTask<String, String, String> {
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
				conn.setRequestProperty("User-Agent", ua);
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				
				// The form body holds the search term and offset; the builder reads the query
				// field, since the local query declared below only shadows it from there on.
				Uri.Builder builder = new Uri.Builder()
				.appendQueryParameter("term", query)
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
						// Both the reported count and the data array must be non-empty; either
						// being empty on the first request shows not found, while on a later page
						// it leaves loadmore and offset as they were.
						if(count>0){
							JSONArray jdata = jsonObj.getJSONArray("data");
							int jsoncount = jdata.length();
							if(jsoncount!=0){
								int nextOffset = Integer.parseInt(jsonObj.getString("offset"));
			                    // A next offset of 0 marks the last page and stops further
			                    // loading.
			                    if(nextOffset!=0){
				                	loadmore = true;
				                	offset = nextOffset;
				                } else {
				                	loadmore = false;
				                }
								
								for(int i=0; i<jsoncount;i++){
									// Raised once per item before it is parsed, so the threshold
									// tracks rows added to the list.
									visibleThreshold++;
									JSONObject item = jdata.getJSONObject(i);
									HashMap<String, String> userlistmap = new HashMap<>();
									
									// Each user needs all three keys; a missing key throws,
									// keeping the items already added, and because
									// visibleThreshold was already raised no dialog follows.
									String accountId = item.getString("accountId");
									String picUrl 	 = item.getString("picUrl");
									String handle 	 = item.getString("handle");
									
									userlistmap.put("accountId", accountId);
									userlistmap.put("picUrl", picUrl);
									userlistmap.put("handle", handle);
									
									userlistitems.add(userlistmap);
								}
								
								// A new adapter over the whole list resets scrolling, so the first
								// visible row is saved here and restored below; e.g. reading row
								// 12 when page two arrives keeps row 12 at the top.
								int firstVisibleItem = linear.findFirstVisibleItemPosition();

								AdapterSearchUsers adapter = new AdapterSearchUsers(context, userlistitems, userListDB);
								recview.setAdapter(adapter);

								linear.scrollToPositionWithOffset(firstVisibleItem, 0);
							} else {
								if(visibleThreshold == 0 && offset == 0){
									displayError(res.getString(R.string.searchuser_notfound));
								}
							}
						} else {
							if(visibleThreshold == 0 && offset == 0){
								displayError(res.getString(R.string.searchuser_notfound));
							}
						}
					} else {
						// Server errors are reported only before any user has loaded; a later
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
	 * Reload runs the request again in place with the current query and offset, keeping the
	 * activity and its list; Close only dismisses the dialog.
	 */
	private void reload(String msg){
		builder.setMessage(msg);
		builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                new SearchUser().execute();
            }
        });
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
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
