/*
 * Lists downloaded files and offers playlist playback of the downloaded videos or audio. onCreate
 * hides the info, no-connection, list and playlist-button views, then reveals one outcome: the
 * no-connection notice when offline, the list when the download store has rows, or an empty
 * message otherwise. The playlist button opens a reusable dialog whose two buttons query the store
 * at click time. Each starts the matching player with the "playlist" marker, or toasts when that
 * playlist is empty.
 */
package com.dorvivia.videosmule.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.adapter.AdapterDownloadList;
import com.dorvivia.videosmule.db.DownloadDB;
import com.dorvivia.videosmule.utils.GlobalFunction;
import com.dorvivia.videosmule.utils.GoogleLib;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadList extends MenuActivity {
   
   private Context context;
   private Resources res;
   /**
    * Built once in onCreate and reused for every playlist-button press; back and destroy both
    * close it.
    */
   private Dialog menuDialog;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.download_list);
		context=this;
		
      res = this.getResources();      
      AppBarLayout toolbar_layout = (AppBarLayout) findViewById(R.id.toolbar_layout);
      Toolbar toolbar = (Toolbar) toolbar_layout.findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setTitle(res.getString(R.string.downloadlist_title));
      }     
      LinearLayout info = (LinearLayout)findViewById(R.id.info);
      // Every result view starts hidden so that only the branch chosen below makes one of them
      // visible.
      info.setVisibility(View.GONE);
      TextView textinfo = (TextView)findViewById(R.id.textinfo);
      
      LinearLayout noinet = (LinearLayout)findViewById(R.id.noinet);
	   noinet.setVisibility(View.GONE);
      
      RecyclerView recview = (RecyclerView)findViewById(R.id.recview_filelist); 
      recview.setHasFixedSize(true);
      LinearLayoutManager linear = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
      recview.setLayoutManager(linear);
      recview.setVisibility(View.GONE);
      
      FloatingActionButton buttonPlaylist = (FloatingActionButton)findViewById(R.id.buttonPlaylist);
      buttonPlaylist.setVisibility(View.GONE);
      
      /* dialog menu */
      menuDialog=new Dialog(DownloadList.this);
      // Title removal has to come before setContentView on the dialog window.
      menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      menuDialog.setContentView(R.layout.dialog_play_video_audio);
      FloatingActionButton buttonPlayVideo = (FloatingActionButton)menuDialog.findViewById(R.id.buttonPlayVideo);
      FloatingActionButton buttonPlayAudio = (FloatingActionButton)menuDialog.findViewById(R.id.buttonPlayAudio);

      LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
		
      GlobalFunction globalfunction = new GlobalFunction();
      
      final DownloadDB downloaddb = new DownloadDB(this);
      
      boolean isconnected = globalfunction.isOnline(this);
		// When offline nothing else is loaded, so the list stays hidden even if downloads exist.
		if(isconnected == false) {
		   noinet.setVisibility(View.VISIBLE);
		} else {
		   // Ads and analytics run only when the shared instance held by Main exists, and the
		   // banner is attached only if this layout has an adView.
		   GoogleLib googleLib = Main.googleLib;
         if (googleLib != null) {
            if (adView != null) {
               googleLib.googleadmob(adView);
            }
            googleLib.LoadAds();
            googleLib.analistycs();
            googleLib.displayInterstitial();
         }
		   // A zero count shows the empty message instead of the list and leaves the playlist
		   // button hidden with no click handler.
		   if(downloaddb.count()!=0) {
		      ArrayList<HashMap<String,String>> downloadList=downloaddb.downloadList();
            AdapterDownloadList adapter = new AdapterDownloadList(this,downloadList,downloaddb,globalfunction,res);
            recview.setVisibility(View.VISIBLE);
            recview.setAdapter(adapter);
            buttonPlaylist.setVisibility(View.VISIBLE);
            buttonPlaylist.setOnClickListener(new View.OnClickListener() {
               public void onClick(View arg0) {
                  menuDialog.show();
               }
            });
            // The dialog buttons get handlers only in this branch, and each press reads its
            // playlist from the store again, so it reflects the downloads present at that moment.
            buttonPlayVideo.setOnClickListener(new View.OnClickListener() {
               public void onClick(View arg0) {
                  menuDialog.dismiss();
                  ArrayList<HashMap<String,String>> playlistVideo=downloaddb.getPlayListVideo();
                  if(playlistVideo.size()>0) {
                     Intent livevideo = new Intent(DownloadList.this.context,MoviePlayer.class);
                     // The literal "playlist" goes in the URL extra in place of a file path;
                     // MusicPlayer gets the same marker under "audiourl" below.
                     livevideo.putExtra("videourl", "playlist");
                     startActivity(livevideo);
                     overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                  } else {
                     Toast.makeText(DownloadList.this.context,res.getString(R.string.downloadlist_no_video),Toast.LENGTH_LONG).show();
                  }
               }
            });
            buttonPlayAudio.setOnClickListener(new View.OnClickListener() {
               public void onClick(View arg0) {
                  menuDialog.dismiss();
                  ArrayList<HashMap<String,String>> playlistAudio=downloaddb.getPlayListAudio();
                  if(playlistAudio.size()>0) {
                     Intent liveAudio = new Intent(DownloadList.this.context,MusicPlayer.class);
                     liveAudio.putExtra("audiourl", "playlist");
                     startActivity(liveAudio);
                     overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                  } else {
                     Toast.makeText(DownloadList.this.context,res.getString(R.string.downloadlist_no_audio),Toast.LENGTH_LONG).show();
                  }
               }
            });
         } else {
            info.setVisibility(View.VISIBLE);
            textinfo.setText(res.getString(R.string.downloadlist_no_download));
         }		   
		}
	}
	
	@Override
   public void onBackPressed() {
      // Back first closes an open playlist dialog; only a press with no dialog showing finishes
      // the activity.
      if(menuDialog!=null && menuDialog.isShowing()) {
         menuDialog.dismiss();
      } else {
         finish();
      }
   }

   @Override
   protected void onDestroy() {
      // Dismissing before the activity is destroyed keeps the dialog from outliving its window.
      menuDialog.dismiss();
      super.onDestroy();
   }
}
