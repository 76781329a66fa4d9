/*
 * Binds a mixed list of performance rows and native ad rows into RecyclerView items, choosing the
 * kind for each row by the map's dataType value. Ad rows take their title, description, package
 * and bitmap from the NativeAdDetails list at the row's adIndex, report the click and open the
 * store page for the package. Performance rows show title, creation info and cover art, and open
 * ViewPerform on tap. When a performance row has duets, a second control opens JoinedList. The map
 * list and the ad list must be built together so that every adIndex points into the ad list.
 */
package com.dorvivia.videosmule.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.activity.JoinedList;
import com.dorvivia.videosmule.activity.ViewPerform;
import com.dorvivia.videosmule.utils.RippleView;
import com.dorvivia.videosmule.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.nativead.NativeAdDetails;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterUserPerformList  extends RecyclerView.Adapter<AdapterUserPerformList.ViewHolder>{

	
	private final Context context;
	private final ArrayList<HashMap<String, String>> performlistitems;
	private final Activity activity;
	private final Resources res;
	private final ArrayList<NativeAdDetails> nativeAdDetails;
	
	/**
	 * The context is cast to Activity for the transitions and for starting JoinedList; a
	 * non-Activity context throws ClassCastException.
	 */
	public AdapterUserPerformList(Context context,ArrayList<HashMap<String, String>> performlistitems,Resources res,ArrayList<NativeAdDetails> nativeAdDetails) {
		this.context = context;
		this.performlistitems = performlistitems;
		this.res = res;
		this.nativeAdDetails = nativeAdDetails;
		activity = (Activity) context;
	}
	
	@Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
		View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_user_perform_list, parent, false);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		private final TextView name,performInfo;
		private final ImageView thumb;
		private final RippleView rippleview_duet,rippleview;
		
		public ViewHolder(View itemView) {
            super(itemView);
			name		= (TextView) itemView.findViewById(R.id.name);
			thumb 		= (ImageView) itemView.findViewById(R.id.thumb);
			performInfo = (TextView) itemView.findViewById(R.id.performInfo);
			rippleview_duet = (RippleView) itemView.findViewById(R.id.rippleview_duet);
			rippleview 		= (RippleView) itemView.findViewById(R.id.rippleview);
        }

    }

	@Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
		HashMap<String, String> performmap = performlistitems.get(position);
		String dataType = performmap.get("dataType");
		
		if("adcontent".equals(dataType)){
			// adIndex must be a parseable integer within the bounds of nativeAdDetails. Otherwise
			// parseInt throws NumberFormatException or get throws IndexOutOfBoundsException.
			final int adIndex = Integer.parseInt(performmap.get("adIndex"));
			final NativeAdDetails nativeAd = nativeAdDetails.get(adIndex);
			final String adTitle = nativeAd.getTitle();
			final String adDesc = nativeAd.getDescription();
			final String adPackage = nativeAd.getPackacgeName();
			final Bitmap adBitmap = nativeAd.getImageBitmap();
			// The duet control is hidden for ads. Because holders are recycled, the performance
			// branch sets its visibility explicitly in both directions.
			holder.rippleview_duet.setVisibility(View.GONE);
			holder.thumb.setImageBitmap(adBitmap);
			holder.name.setText(adTitle);
			holder.performInfo.setText(adDesc);
			
			holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

	            @Override
	            public void onComplete(RippleView rippleView) {
	            	
					// The click is reported to the ad SDK before the store is opened.
					nativeAd.sendClick(context);
					// Open the store app, falling back to the web store page
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
						        Uri.parse("market://details?id=" + adPackage)));
						} catch (ActivityNotFoundException anfe) {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
						        Uri.parse("https://play.google.com/store/apps/details?id=" + adPackage)));
						}
	        		
	            }
	     });
			
		}
		else{
			final String title = performmap.get("title");
			final String artist = performmap.get("artist");
			final String coverUrl = performmap.get("coverUrl");
			final String createdAt = performmap.get("createdAt");
			final String totalLoves = performmap.get("totalLoves");
			final String totalListens = performmap.get("totalListens");
			final String childCount = performmap.get("childCount");
			// A null or empty childCount leaves duetCount at 0, and a non-numeric value makes
			// parseInt throw. For example, "3" shows the duet control and "0" hides it.
			int duetCount = 0 ;
			if (childCount != null && !childCount.isEmpty()) {
				duetCount = Integer.parseInt(childCount);
			}
			final String performanceKey = performmap.get("performanceKey");
			
			if(duetCount <= 0){
				holder.rippleview_duet.setVisibility(View.GONE);
			}else{
				holder.rippleview_duet.setVisibility(View.VISIBLE);
			}
			
			String myArtist = "";
			if("null".equals(artist)){
				myArtist = res.getString(R.string.unknow);
			}
			
			// The row's info text is a string resource formatted with createdAt.
			holder.performInfo.setText(res.getString(R.string.userperformlist_info_perform,createdAt));
			
			// Loads the cover art asynchronously at 54x54 through RoundedTransformation. The
			// default song drawable shows while loading or on failure.
			Picasso.with(context)
				.load(coverUrl)
				.resize(54, 54)
				.centerCrop()
				.placeholder(R.drawable.ic_default_song)
				.error(R.drawable.ic_default_song)
				.transform(new RoundedTransformation(5, 0)).into(holder.thumb);
			
			holder.name.setText(title);
			 // Both listeners are set again on every bind, so a recycled holder does not keep the
			 // previous row's performanceKey or an ad's store listener.
			 holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

		            @Override
		            public void onComplete(RippleView rippleView) {
		            	Intent vp = new Intent(context,ViewPerform.class);
		            	vp.putExtra("performanceKey", performanceKey);
		            	vp.putExtra("title",title);
		            	context.startActivity(vp);
						activity.overridePendingTransition(R.anim.slid_in,R.anim.slid_out);
		            }
		     });
			 
			 // The listener is attached even when the control is hidden; it can only be reached
			 // when duetCount is above zero.
			 holder.rippleview_duet.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

		            @Override
		            public void onComplete(RippleView rippleView) {
		            	Intent i = new Intent(activity,JoinedList.class);
		            	i.putExtra("performanceKey", performanceKey);
		            	i.putExtra("title", title);
		            	activity.startActivity(i);
						activity.overridePendingTransition(R.anim.slid_in,R.anim.slid_out);
		            }
		     });
			
		}
		
	}

	@Override
	public int getItemCount() {
		return performlistitems.size();
	}
	
}
