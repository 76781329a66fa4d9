/*
 * Shows recent performances as a RecyclerView list of string maps. Each row shows a title, a
 * handle and artist line, and cover art. A duet marker appears only when "childCount" is non-empty
 * and not "0". Tapping the row opens ViewPerform, and tapping the duet area opens JoinedList; both
 * receive the row's performanceKey and title. Every view and listener is set on each bind, because
 * RecyclerView reuses holders across rows.
 */
package com.dorvivia.videosmule.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterRecentList extends RecyclerView.Adapter<AdapterRecentList.ViewHolder> {

    private final Activity activity;
    private final ArrayList<HashMap<String, String>> songlistitems;
    private final Resources res;

    public AdapterRecentList(Context context, ArrayList<HashMap<String, String>> songlistitems, Resources res) {
        // The cast requires callers to pass an Activity, which is needed to start screens and
        // override their transitions.
        this.activity = (Activity) context;
        this.songlistitems = songlistitems;
        this.res = res;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final ImageView thumb;
        private final ImageView join_count;
        private final TextView performInfo;
        /**
         * rippleview_duet is active only for rows with joined performances. rippleview opens the
         * performance itself.
         */
        private final RippleView rippleview_duet, rippleview;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            join_count = (ImageView) itemView.findViewById(R.id.join_count);
            performInfo = (TextView) itemView.findViewById(R.id.performInfo);
            rippleview_duet = (RippleView) itemView.findViewById(R.id.rippleview_duet);
            rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_recentlist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        HashMap<String, String> songmap = songlistitems.get(position);
        final String performanceKey = songmap.get("performanceKey");
        final String handle = songmap.get("handle");
        final String title = songmap.get("title");
        String artist = songmap.get("artist");
        // "artist" must be present, since isEmpty is called on it. An empty artist is shown as the
        // unknown label.
        if (artist.isEmpty()) {
            artist = res.getString(R.string.unknow);
        }
        // "childCount" must also be present, because the duet check calls isEmpty on it.
        final String childCount = songmap.get("childCount");
        final String coverArt = songmap.get("coverArt");

        // Unlike artist, a missing or empty coverArt is allowed and shows the default song
        // drawable.
        if (coverArt != null && !coverArt.isEmpty()) {
            Picasso.with(activity)
                    .load(coverArt)
                    .resize(54, 54)
                    .centerCrop()
                    .placeholder(R.drawable.ic_default_song)
                    .error(R.drawable.ic_default_song)
                    .transform(new RoundedTransformation(5, 0))
                    .into(holder.thumb);
        } else {
            // A load still pending for the row this holder showed before must not land here.
            Picasso.with(activity).cancelRequest(holder.thumb);
            holder.thumb.setImageResource(R.drawable.ic_default_song);
        }

        holder.name.setText(title);
        // recentlist_perform_info is formatted with the handle first and then the artist.
        holder.performInfo.setText(res.getString(R.string.recentlist_perform_info,
                handle, artist));

        // For example, "3" shows the marker and sets the JoinedList listener, while "0" or ""
        // hides the marker.
        if (!childCount.isEmpty() && !"0".equals(childCount)) {
            holder.join_count.setVisibility(View.VISIBLE);

            holder.rippleview_duet.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent i = new Intent(activity,
                            JoinedList.class);
                    i.putExtra("performanceKey", performanceKey);
                    i.putExtra("title", title);
                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        } else {
            holder.join_count.setVisibility(View.GONE);
            // Clearing the listener stops a recycled holder from keeping the previous row's
            // JoinedList handler while its marker is hidden.
            holder.rippleview_duet.setOnRippleCompleteListener(null);
        }

        // Set on every bind so the tap always opens the performance this holder shows now.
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

    @Override
    public int getItemCount() {
        // This is the size of the list the caller passed, which is shared and not copied.
        return songlistitems.size();
    }
}
