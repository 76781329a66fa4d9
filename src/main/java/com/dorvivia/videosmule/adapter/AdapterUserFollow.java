/*
 * Binds user accounts into RecyclerView rows, each account a map with accountId, picUrl and handle
 * keys, and each row showing a rounded avatar and the handle. A row tap opens UserPerformList for
 * the account with a slide animation. The add control checks UserListDB: an account already stored
 * gets a toast, otherwise a dialog offers to store it. The caller supplies the resources, and the
 * context must also be an Activity because it is cast for the transition override.
 */
package com.dorvivia.videosmule.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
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

public class AdapterUserFollow extends RecyclerView.Adapter<AdapterUserFollow.ViewHolder> {
	
	private final Context context;
	private final ArrayList<HashMap<String, String>> userfollowersitem;
	private final Activity activity;
	private final Resources res;
    private final UserListDB userListDB;
    
	/**
	 * Throws ClassCastException if context is not an Activity. The res argument supplies every
	 * string shown, both in rows and in the dialog.
	 */
	public AdapterUserFollow(Context context, ArrayList<HashMap<String, String>> userfollowersitem, UserListDB userListDB,Resources res) {
		this.context = context;
		this.userfollowersitem = userfollowersitem;
		this.userListDB = userListDB;
		activity = (Activity) context;
		
		this.res = res;
	}
	
	@Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
		View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_user_follow, parent, false);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	/**
	 * Holds the views found once per inflated adapter_user_follow layout. Both RippleView ids must
	 * be present there, since bind sets listeners on them without null checks.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		private final TextView name;
		private final ImageView thumb;
		private final RippleView rippleview,rippleview_adduser;
		
		public ViewHolder(View itemView) {
            super(itemView);
			name		= (TextView) itemView.findViewById(R.id.name);
			thumb 		= (ImageView) itemView.findViewById(R.id.thumb);
			rippleview 	= (RippleView) itemView.findViewById(R.id.rippleview);
			rippleview_adduser = (RippleView) itemView.findViewById(R.id.rippleview_adduser);
        }

    }

	@Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
		// Row data is read into final locals so each listener keeps the values of the item bound
		// at this moment.
		HashMap<String, String> usermap = userfollowersitem.get(position);
		final String accountId = usermap.get("accountId");
		final String picUrl = usermap.get("picUrl");
		final String handle = usermap.get("handle");
		
		// Loads the avatar asynchronously, center-cropped to 54x54 and passed through
		// RoundedTransformation. The default profile image shows while loading and on failure.
		Picasso.with(activity)
			.load(picUrl)
			.resize(54, 54)
			.centerCrop()
			.placeholder(R.drawable.ic_default_profile)
			.error(R.drawable.ic_default_profile)
			.transform(new RoundedTransformation(5, 0)).into(holder.thumb);
		
		holder.name.setText(handle);
		 // Both listeners are replaced on each bind, since a recycled holder would otherwise act
		 // on the account it showed before.
		 holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

	            @Override
	            public void onComplete(RippleView rippleView) {
	            	Intent detail = new Intent(context,UserPerformList.class);
	            	detail.putExtra("accountId", accountId);
	            	detail.putExtra("accountName", handle);
	            	context.startActivity(detail);
	            	activity.overridePendingTransition(R.anim.slid_in,R.anim.slid_out);
	            }
	     });
		 
		 holder.rippleview_adduser.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

	            @Override
	            public void onComplete(RippleView rippleView) {
	            	// Any nonzero result from check counts as already saved, and only a toast
	            	// appears; zero opens the confirmation dialog.
	            	if (userListDB.check(accountId)!=0)
	            	{
	            		Toast.makeText(activity, res.getString(R.string.user_ready_added,handle), Toast.LENGTH_LONG).show();
	            	}else{
	            		dialodAddUsers(accountId,picUrl,handle);
	            	}
	 
	            }
	     });
		
	}

	@Override
	public int getItemCount() {
		return userfollowersitem.size();
	}
	
	/**
	 * Only the yes button writes the account to UserListDB and shows the success toast; close
	 * dismisses without storing. Unlike the row listeners, the dialog and toast here use the plain
	 * context rather than the Activity.
	 */
	public void dialodAddUsers(final String accountId,final String picUrl,final String handle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.searchuser_dialog_adduser,handle));
        
        builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
            	userListDB.add(accountId,picUrl,handle);
            	Toast.makeText(context, res.getString(R.string.usersfollow_add_user_success,handle), Toast.LENGTH_LONG).show();
            }
        });
        
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
