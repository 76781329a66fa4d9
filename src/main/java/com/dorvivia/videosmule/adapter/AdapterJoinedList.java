/*
 * Lists the joined performances of a song, with native ads mixed in, all in one list of string
 * maps. A map whose "dataType" is "adcontent" is bound from the ad at its "adIndex" in
 * nativeAdDetails, using that ad's title, description, bitmap and package. Any other map is a
 * performance row with fields for both accounts and their pictures. Ad rows report the click to
 * the ad SDK and open the store page. Performance rows open UserPerformList for either account, or
 * ViewPerform for the performance. Both kinds share one view type, so each branch resets the views
 * the other one changes.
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
import com.dorvivia.videosmule.activity.UserPerformList;
import com.dorvivia.videosmule.activity.ViewPerform;
import com.dorvivia.videosmule.utils.RippleView;
import com.dorvivia.videosmule.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.nativead.NativeAdDetails;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterJoinedList extends RecyclerView.Adapter<AdapterJoinedList.ViewHolder> {

    private final Activity activity;
    private final Context context;
    private final ArrayList<HashMap<String, String>> joineditems;
    private final Resources res;
    /**
     * Ads are looked up by position. The list must hold an entry for every adIndex that appears in
     * joineditems.
     */
    private final ArrayList<NativeAdDetails> nativeAdDetails;

    public AdapterJoinedList(Context context, ArrayList<HashMap<String, String>> joineditems,
                             Resources res, ArrayList<NativeAdDetails> nativeAdDetails) {
        this.context = context;
        this.joineditems = joineditems;
        // The constructor casts the context to Activity, so callers must pass an Activity or a
        // ClassCastException is thrown here.
        this.activity = (Activity) context;
        this.res = res;
        this.nativeAdDetails = nativeAdDetails;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final ImageView thumb;
        /**
         * rippleview_user opens the performer's account, rippleview_joined opens the joined
         * account, and rippleview opens the performance or the ad.
         */
        private final RippleView rippleview_user, rippleview, rippleview_joined;
        private final TextView performInfo;
        private final ImageView imgJoined;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            performInfo = (TextView) itemView.findViewById(R.id.performInfo);
            rippleview_user = (RippleView) itemView.findViewById(R.id.rippleview_user);
            rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            rippleview_joined = (RippleView) itemView.findViewById(R.id.rippleview_joined);
            imgJoined = (ImageView) itemView.findViewById(R.id.imgJoined);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_joined_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HashMap<String, String> joinmap = joineditems.get(position);
        final String dataType = joinmap.get("dataType");

        // Calling equals on the literal means a map with no "dataType" is bound as a performance
        // row, not rejected.
        if ("adcontent".equals(dataType)) {
            // Throws NumberFormatException if "adIndex" is missing or not a number. For example,
            // "2" selects the third ad.
            int adIndex = Integer.parseInt(joinmap.get("adIndex"));
            final NativeAdDetails nativeAd = nativeAdDetails.get(adIndex);
            final String adTitle = nativeAd.getTitle();
            final String adDesc = nativeAd.getDescription();
            // The package name is appended to both store URLs in the click handler.
            final String adPackage = nativeAd.getPackacgeName();
            Bitmap adBitmap = nativeAd.getImageBitmap();

            // Ads show no joined partner, so its avatar and tap area are hidden. The performance
            // branch makes them visible again. The ad's image opens no account.
            holder.imgJoined.setVisibility(View.GONE);
            holder.rippleview_joined.setVisibility(View.GONE);
            holder.rippleview_user.setOnRippleCompleteListener(null);

            // Cancels any Picasso load still pending from a performance row this holder showed
            // before, because that load could replace the ad bitmap when it finishes.
            Picasso.with(context).cancelRequest(holder.thumb);
            holder.thumb.setImageBitmap(adBitmap);
            holder.name.setText(adTitle);
            holder.performInfo.setText(adDesc);

            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    // Reports the click to the ad SDK before leaving the app.
                    nativeAd.sendClick(context);

                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + adPackage)));
                    } catch (ActivityNotFoundException ex) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + adPackage)));
                    }
                }
            });
        } else {
            final String title = joinmap.get("title");
            String artist = joinmap.get("artist");
            final String handle = joinmap.get("handle");
            final String accountId = joinmap.get("accountId");
            final String picUrl = joinmap.get("picUrl");
            final String createdAt = joinmap.get("createdAt");
            final String totalLoves = joinmap.get("totalLoves");
            final String totalListens = joinmap.get("totalListens");
            final String performanceKey = joinmap.get("performanceKey");
            final String join_accountId = joinmap.get("join_accountId");
            final String join_picUrl = joinmap.get("join_picUrl");
            final String join_handle = joinmap.get("join_handle");

            if ("null".equals(artist)) {
                artist = res.getString(R.string.unknow);
            }

            // A recycled holder may come from an ad row that hid these views
            holder.imgJoined.setVisibility(View.VISIBLE);
            holder.rippleview_joined.setVisibility(View.VISIBLE);

            holder.name.setText(title);
            // userperformlist_info_perform is formatted with createdAt exactly as stored in the
            // map.
            holder.performInfo.setText(res.getString(R.string.userperformlist_info_perform, createdAt));

            // Calling into on each target replaces any earlier Picasso request for that view, so a
            // recycled holder does not show a previous row's pictures. The song drawable covers
            // loading and errors for both pictures.
            Picasso.with(context).load(picUrl).resize(54, 54)
                    .centerCrop().placeholder(R.drawable.ic_default_song)
                    .error(R.drawable.ic_default_song)
                    .transform(new RoundedTransformation(5, 0)).into(holder.thumb);

            Picasso.with(context).load(join_picUrl).resize(54, 54)
                    .centerCrop().placeholder(R.drawable.ic_default_song)
                    .error(R.drawable.ic_default_song)
                    .transform(new RoundedTransformation(5, 0)).into(holder.imgJoined);

            // This listener is also set in this branch because the ad branch cleared it.
            holder.rippleview_user.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent i = new Intent(activity,
                            UserPerformList.class);
                    i.putExtra("accountId", accountId);
                    i.putExtra("accountName", handle);
                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });

            // Opens the joined account's list, using the join_ fields captured for this row.
            holder.rippleview_joined.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent i = new Intent(activity,
                            UserPerformList.class);
                    i.putExtra("accountId", join_accountId);
                    i.putExtra("accountName", join_handle);
                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });

            // In ad rows this same view starts the store link, so the listener is replaced on
            // every bind.
            holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent i = new Intent(activity,
                            ViewPerform.class);
                    i.putExtra("performanceKey", performanceKey);
                    i.putExtra("title", title);
                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Ad entries and performance entries both count, because they live in the same list.
        return joineditems.size();
    }
}
