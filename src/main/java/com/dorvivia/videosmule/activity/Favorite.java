/*
 * Shows the saved favorites in a vertical list. onCreate hides the info, no-connection and list
 * views, then reveals one of them. That is the no-connection notice when offline, the list built
 * from the favorite store when it has rows, or a no-favorites message otherwise. Ads and analytics
 * start only when online and Main holds a library instance.
 */
package com.dorvivia.videosmule.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.adapter.AdapterFavorite;
import com.dorvivia.videosmule.db.FavoriteDB;
import com.dorvivia.videosmule.utils.GlobalFunction;
import com.dorvivia.videosmule.utils.GoogleLib;

import java.util.ArrayList;
import java.util.HashMap;

public class Favorite extends MenuActivity {
   
	@Override
	protected void onCreate(Bundle savedInstanceState)  {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.favorite);
		Resources res = this.getResources();
		
		AppBarLayout toolbar_layout=(AppBarLayout) findViewById(R.id.toolbar_layout);
      Toolbar toolbar = (Toolbar)toolbar_layout.findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
         actionBar.setTitle(res.getString(R.string.favorite_title));
      }
      
		LinearLayout info = (LinearLayout)findViewById(R.id.info);
		// All three result views start hidden so that the branches below each show just one.
		info.setVisibility(View.GONE);
		
		TextView textinfo = (TextView)findViewById(R.id.textinfo);
		
		LinearLayout noinet = (LinearLayout)findViewById(R.id.noinet);
		noinet.setVisibility(View.GONE);
		
		RecyclerView recview = (RecyclerView)findViewById(R.id.recview_favorite_list); 
      recview.setHasFixedSize(true);
      LinearLayoutManager linear = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
      recview.setLayoutManager(linear);
      recview.setVisibility(View.GONE);
      
      GlobalFunction globalfunction=new GlobalFunction();
      
      LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
      
      FavoriteDB favoriteDB = new FavoriteDB(this);
      
      boolean isconnected = globalfunction.isOnline(this);
		// Offline stops here: the store is opened but not read, so favorites stay hidden without a
		// connection.
		if(isconnected == false) {
		   noinet.setVisibility(View.VISIBLE);
		} else {
		   GoogleLib googleLib = Main.googleLib;
         if (googleLib != null) {
            // The banner is attached only when this layout includes an adView; loading, analytics
            // and the interstitial run either way.
            if (adView != null) {
               googleLib.googleadmob(adView);
            }
            googleLib.LoadAds();
            googleLib.analistycs();
            googleLib.displayInterstitial();
         }
         
		   // A zero count shows the empty message; otherwise the list is made visible and filled
		   // from the rows, with the store handed to the adapter too.
		   if(favoriteDB.count()!=0) {
		      recview.setVisibility(View.VISIBLE);
		      ArrayList<HashMap<String,String>> favoriteitems=favoriteDB.favoriteList();
		      AdapterFavorite adapter=new AdapterFavorite(this,favoriteitems,favoriteDB,res);
		      recview.setAdapter(adapter);
		   } else {
		      info.setVisibility(View.VISIBLE);
            textinfo.setText(res.getString(R.string.favorite_zero));
		   }
		}
	}
	
	@Override
   public void onBackPressed() {
      // Back always finishes this activity directly.
      finish();
   }
}
