/*
 * Binds a list of performance records, each a map of string fields, to RecyclerView rows that show
 * a rounded cover thumbnail, the title and a formatted info line. onCreateViewHolder inflates the
 * row layout, and the ViewHolder looks up the row's child views once. onBindViewHolder then fills
 * those views from the map at the row's position. It also attaches ripple listeners that open
 * ViewPerform or, when the record has joins, JoinedList, passing performanceKey and title as
 * extras to either one. The adapter reads the caller's list directly, so that list must stay in
 * step with the change notifications sent to the RecyclerView.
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

public class AdapterVideoList extends RecyclerView.Adapter<AdapterVideoList.ViewHolder> {
    private final Context context;
    private final Activity activity;
    private final Resources res;
    /**
     * The constructor keeps this reference without copying it, so getItemCount and
     * onBindViewHolder see the caller's list as it is at each call.
     */
    private final ArrayList<HashMap<String, String>> songlistitems;

    public AdapterVideoList(Context context, ArrayList<HashMap<String, String>> songlistitems, Resources res) {
        this.context = context;
        this.songlistitems = songlistitems;
        // The cast requires the passed Context to be an Activity, or the constructor throws
        // ClassCastException. The Activity is needed to start the next screens and to set their
        // transition animations.
        activity = (Activity) context;
        this.res = res;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_video_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each field is looked up by key, and a missing key yields null. setText accepts null, and
        // the format call prints it as "null", but childCount below must not be null.
        HashMap<String, String> songmap = songlistitems.get(position);
        final String performanceKey = songmap.get("performanceKey");
        final String handle = songmap.get("handle");
        final String title = songmap.get("title");
        String artist = songmap.get("artist");
        // An unknown artist is marked by the literal text "null", not a Java null. That text is
        // swapped for the localized placeholder before formatting.
        if ("null".equals(artist)) artist = res.getString(R.string.unknow);
        final String coverUrl = songmap.get("coverUrl");
        String createdAt = songmap.get("createdAt");
        String totalLoves = songmap.get("totalLoves");
        String totalListens = songmap.get("totalListens");
        final String childCount = songmap.get("childCount");
        String picUrl = songmap.get("picUrl");

        if (coverUrl == null || coverUrl.isEmpty()) {
            // A load still pending for the row this holder showed before must not land here.
            Picasso.with(activity).cancelRequest(holder.thumb);
            holder.thumb.setImageResource(R.drawable.ic_default_song);
        } else {
            // The image is scaled to 54 by 54, center-cropped to fill, then rounded. The default
            // song drawable shows while loading and on failure. Loading into the holder's
            // ImageView lets Picasso replace any earlier load aimed at the same recycled view.
            Picasso.with(activity).load(coverUrl)
                    .resize(54, 54)
                    .centerCrop()
                    .placeholder(R.drawable.ic_default_song)
                    .error(R.drawable.ic_default_song)
                    .transform(new RoundedTransformation(5, 0))
                    .into(holder.thumb);
        }

        holder.name.setText(title);
        // The string resource receives three format arguments in this order: artist, handle, then
        // creation time.
        holder.performInfo.setText(res.getString(R.string.videolist_info_perform, artist, handle, createdAt));

        // childCount must be non-null here. An empty value or "0" hides the join icon and clears
        // the duet listener.
        if (!childCount.isEmpty() && !"0".equals(childCount)) {
            holder.join_count.setVisibility(View.VISIBLE);
            holder.rippleview_duet.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    Intent i = new Intent(activity, JoinedList.class);
                    i.putExtra("performanceKey", performanceKey);
                    i.putExtra("title", title);
                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        } else {
            holder.join_count.setVisibility(View.GONE);
            // Clearing the listener matters for recycled holders: without it, a row with no joins
            // would still open the join list of the row this holder showed before.
            holder.rippleview_duet.setOnRippleCompleteListener(null);
        }

        // The listener is set on every bind, so a recycled holder opens the performance at its
        // current position. The final locals it captures are the values from this bind.
        holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Intent i = new Intent(activity, ViewPerform.class);
                i.putExtra("performanceKey", performanceKey);
                i.putExtra("title", title);
                activity.startActivity(i);
                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            }
        });
    }

    @Override
    public int getItemCount() {
        return songlistitems.size();
    }

    /**
     * Caches the row's child views when the holder is created, so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final ImageView thumb;
        private final TextView performInfo;
        private final ImageView join_count;
        private final RippleView rippleview;
        private final RippleView rippleview_duet;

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
}
