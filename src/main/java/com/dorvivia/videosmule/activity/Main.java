/*
 * Shows the list of saved users, or sends the user to the tutorial or the add-users screen, and
 * passes download broadcasts on to the progress views held in static fields. onCreate first builds
 * the database helpers and adds the notification and config rows if they are missing. It then
 * branches on the network, the firstTutorial preference, the storage permission and the number of
 * stored users. The receiver registered in onCreate sends update and remove events to whichever of
 * downloadProgress, adapterDownloadList and viewPerform are non-null at that moment.
 * onRequestPermissionsResult finishes the empty-list path once permission is granted.
 */
package com.dorvivia.videosmule.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.adapter.AdapterDownloadList;
import com.dorvivia.videosmule.adapter.AdapterUserList;
import com.dorvivia.videosmule.db.ConfigDB;
import com.dorvivia.videosmule.db.DownloadDB;
import com.dorvivia.videosmule.db.FavoriteDB;
import com.dorvivia.videosmule.db.HistoryDB;
import com.dorvivia.videosmule.db.NotificationDB;
import com.dorvivia.videosmule.db.UserListDB;
import com.dorvivia.videosmule.utils.GlobalFunction;
import com.dorvivia.videosmule.utils.GoogleLib;

import java.util.ArrayList;
import java.util.HashMap;

public class Main extends MenuActivity {
	private UserListDB userListDB;
	/**
	 * Assigned only on the online path of onCreate, so an offline launch leaves it null or holding
	 * an earlier instance's value.
	 */
	public static GoogleLib googleLib = null;
	public static Context context;
	/**
	 * Listeners for download events that other classes can set or leave null; the broadcast
	 * receiver checks each one for null before calling it.
	 */
	public static DownloadProgress downloadProgress = null;
	public static DownloadDB downloaddb;
	public static AdapterDownloadList adapterDownloadList = null;
	public static ViewPerform viewPerform = null;
	/**
	 * Request code that onRequestPermissionsResult matches; one request asks for write storage,
	 * read storage and phone state together under this code.
	 */
	private static final int REQUEST_WRITE_STORAGE = 112;
	private Resources res;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		res = getResources();
		AppBarLayout toolbar_layout = (AppBarLayout) findViewById(R.id.toolbar_layout);
		Toolbar toolbar = (Toolbar) toolbar_layout.findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(res.getString(R.string.userListTitle));
		}

		// Holds the most recently created Main instance so other classes can reach an activity
		// context, until that instance is destroyed.
		context = Main.this;
		initBroadcastReceiver();
		new DownloadDB(this);
		new FavoriteDB(this);
		new HistoryDB(this);
		new ConfigDB(this);
		new NotificationDB(this);

		ConfigDB config = new ConfigDB(this);
		NotificationDB notif = new NotificationDB(this);
		downloaddb = new DownloadDB(this);

		if (notif != null) {
			// Inserts a row only when get_rate_time returns null, so later reads find a row, and
			// repeated launches do not add more.
			if (notif.get_rate_time() == null) {
				notif.insert();
			}
		} else if (notif.get_rate_time() == null) {
			notif.insert();
		}

		// Same pattern for the config table: a null get_admob result triggers a single insert.
		if (config.get_admob() == null) {
			config.insert();
		}
		
		// The info panel, the offline panel and the list all start hidden, and each branch below
		// shows only what applies to it.
		LinearLayout info = (LinearLayout) findViewById(R.id.info);
		info.setVisibility(View.GONE);
		TextView textinfo = (TextView) findViewById(R.id.textinfo);
		
		LinearLayout noinet = (LinearLayout) findViewById(R.id.noinet);
		noinet.setVisibility(View.GONE);
		RecyclerView recview = (RecyclerView) findViewById(R.id.recview_user_list);
		recview.setHasFixedSize(true);
		LinearLayoutManager linear = new LinearLayoutManager(Main.this, LinearLayoutManager.VERTICAL, false);
		recview.setLayoutManager(linear);
		recview.setVisibility(View.GONE);

		LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
		GlobalFunction globalfunction = new GlobalFunction();
		userListDB = new UserListDB(this);

		// When offline, only the no-connection panel is shown, and ads, the tutorial, the
		// permission request and list loading are all skipped.
		if (!globalfunction.isOnline(this)) {
			noinet.setVisibility(View.VISIBLE);
		} else {
			googleLib = new GoogleLib(this);
			if (googleLib != null) {
				if (adView != null) {
					googleLib.googleadmob(adView);
				}
				googleLib.LoadAds();
				googleLib.analistycs();
				googleLib.displayInterstitial();
			}
			// A missing firstTutorial key counts as true, so a fresh install opens the tutorial
			// and does not load the list on that launch.
			SharedPreferences prefs = getSharedPreferences("configure", MODE_PRIVATE);
			boolean firstTutorial = true;
			if (prefs.contains("firstTutorial")) {
				firstTutorial = prefs.getBoolean("firstTutorial", true);
			}
			if (firstTutorial){
				Intent i = new Intent(Main.this, Tutorial.class);
				startActivity(i);
			} else {
				// Below API 23, hasPermission stays false but is never read, because every request
				// below also checks the API level.
				boolean hasPermission = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission(Main.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						hasPermission = true;
					} else {
						hasPermission = false;
					}
				}
				// When users are stored, the list is shown at once and permission is requested
				// while it is on screen.
				if (userListDB.count() != 0) {
					recview.setVisibility(View.VISIBLE);
					ArrayList<HashMap<String, String>> userlistitems = userListDB.list();
					AdapterUserList adapter = new AdapterUserList(this, userlistitems, userListDB);
					recview.setAdapter(adapter);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasPermission == false) {
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
								REQUEST_WRITE_STORAGE);
					}
				} else {
					// When no users are stored, the permission request comes first. AddUsers opens
					// here only if permission is already held and savedInstanceState is null, so
					// recreating the activity does not open it again. After a request,
					// onRequestPermissionsResult opens it on a grant.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasPermission == false) {
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
								REQUEST_WRITE_STORAGE);
					} else if (savedInstanceState == null) {
						Intent i = new Intent(Main.this, AddUsers.class);
						startActivity(i);
						overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
					}
					// The empty-list message is set in both cases, and if AddUsers was started it
					// sits underneath it.
					info.setVisibility(View.VISIBLE);
					textinfo.setText(res.getString(R.string.userlistempty));
				}
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would stay registered
		// after the activity is gone.
		unregisterReceiver(mBroadcastReceiver);
		// Clears the static context only if it still points at this instance, so a newer Main
		// created before this one is destroyed keeps its reference.
		if (context == this) {
			context = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back never finishes the activity directly; it opens the exit dialog from MenuActivity.
		ExitApps();
	}

	private void initBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		// Actions are plain strings, and onReceive compares them with equals.
		intentFilter.addAction("ACTION_UPDATE");
		intentFilter.addAction("ACTION_FINISH");
		intentFilter.addAction("ACTION_REMOVE_DOWNLOAD_RESULT");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ACTION_UPDATE".equals(intent.getAction())) {
				// Both listeners receive the same fileid for each progress update.
				String fileid = intent.getStringExtra("fileid");
				if (downloadProgress != null) {
					downloadProgress.setProgressUpdate(fileid);
				}
				if (adapterDownloadList != null) {
					adapterDownloadList.updateProgress(fileid);
				}
			}
			if("ACTION_REMOVE_DOWNLOAD_RESULT".equals(intent.getAction())){
				String fileid = intent.getStringExtra("fileid");
				// The removal result carries a fileid and an info string, and both are passed
				// unchanged to each listener that is present.
				String info = intent.getStringExtra("info");
				if (viewPerform != null) {
					viewPerform.reportRemove(fileid, info);
				}
				if (adapterDownloadList != null) {
					adapterDownloadList.reportRemove(fileid, info);
				}
			}
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE: {
				// Only the first result is checked, which is the one for WRITE_EXTERNAL_STORAGE,
				// the first entry in the requested array.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// On a grant, AddUsers opens only if no users are stored; otherwise the list
					// that is already shown stays on screen.
					if (userListDB.count() == 0) {
						Intent i = new Intent(Main.this, AddUsers.class);
						startActivity(i);
						overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
					}
				} else {
					// A denial asks again immediately and shows a toast, so the prompt repeats for
					// as long as the user keeps denying. Once the user has chosen never to be asked
					// again, the system denies at once, so the request is not repeated then.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
								REQUEST_WRITE_STORAGE);
					}
					Toast.makeText(Main.this, res.getString(R.string.m_permition_error),
							Toast.LENGTH_LONG).show();
				}
				break;
			}
			default:
				break;
		}
	}
}
