/*
 * Shows user accounts as RecyclerView rows, each account a map with accountId, picUrl and handle
 * keys. Tapping a row opens UserPerformList for that account. In the same tap, the remove control
 * deletes the account from UserListDB and from the backing list, then refreshes the view and shows
 * a toast. Unlike the other list adapters, it takes an Activity directly, so no cast is needed.
 */
package com.dorvivia.videosmule.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.activity.UserPerformList;
import com.dorvivia.videosmule.db.UserListDB;
import com.dorvivia.videosmule.utils.RippleView;
import com.dorvivia.videosmule.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterUserList extends RecyclerView.Adapter<AdapterUserList.ViewHolder>{
	
	private final Activity activity;
	private final ArrayList<HashMap<String, String>> userlistitems;
	private final UserListDB userListDB;
	

	public AdapterUserList(Activity activity, ArrayList<HashMap<String, String>> userlistitems, UserListDB userListDB) {
		this.activity = activity;
		this.userlistitems = userlistitems;
		this.userListDB = userListDB;
	}

	@Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
		View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_user_list, parent, false);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		private final TextView name;
		private final ImageView thumb;
		private final RippleView rippleview,rippleview_removeuser;
		
		public ViewHolder(View itemView) {
            super(itemView);
			name		= (TextView) itemView.findViewById(R.id.name);
			thumb 		= (ImageView) itemView.findViewById(R.id.thumb);
			rippleview 	= (RippleView) itemView.findViewById(R.id.rippleview);
			rippleview_removeuser = (RippleView) itemView.findViewById(R.id.rippleview_removeuser);
        }

    }

	@Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
		// Values are captured into finals for the listeners. The position is captured as well, and
		// it is the index removed later.
		HashMap<String, String> usermap = userlistitems.get(position);
		final String accountId = usermap.get("accountId");
		final String picUrl = usermap.get("picUrl");
		final String handle = usermap.get("handle");
		
		// Loads the avatar asynchronously at 54x54, with the default profile drawable as
		// placeholder and error image.
		Picasso.with(activity)
			.load(picUrl)
			.resize(54, 54)
			.centerCrop()
			.placeholder(R.drawable.ic_default_profile)
			.error(R.drawable.ic_default_profile)
			.transform(new RoundedTransformation(5, 0)).into(holder.thumb);
		
		holder.name.setText(handle);
		 holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

	            @Override
	            public void onComplete(RippleView rippleView) {
	            	Intent detail = new Intent(activity,UserPerformList.class);
	            	detail.putExtra("accountId", accountId);
	            	detail.putExtra("accountName", handle);
	            	activity.startActivity(detail);
					activity.overridePendingTransition(R.anim.slid_in,R.anim.slid_out);
	            }
	     });
		 
		 holder.rippleview_removeuser.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

	            @Override
	            public void onComplete(RippleView rippleView) {
	            	// The database row and the list entry are removed together so the stored set
	            	// and the shown set stay in step. Removing from the list also shrinks
	            	// getItemCount.
	            	userListDB.delete(accountId);
	            	userlistitems.remove(position);
	            	// notifyItemRemoved is sent only when items remain and the row was not the
	            	// first. For example, removing index 2 of 5 notifies index 2, while removing
	            	// index 0 or the last remaining item skips it; the full refresh below runs in
	            	// every case.
	            	if (getItemCount() != 0 && position != 0) {
						notifyItemRemoved(position);
	            	}
		            notifyDataSetChanged();
					Toast.makeText(activity, 
							activity.getResources().getString(R.string.userremovenotifi,handle), Toast.LENGTH_LONG).show();
	            }
	     });
	}

	@Override
	public int getItemCount() {
		return userlistitems.size();
	}
	

}
