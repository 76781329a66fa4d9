/*
 * Shows the user's viewing history as a read-only RecyclerView list of string maps with a
 * performance key, title, artist, handle and cover URL. onBindViewHolder fills one row from its
 * map, loading the cover with Picasso or falling back to a default drawable. Tapping a row opens
 * ViewPerform with that row's performanceKey and title. The adapter never changes the list, so the
 * caller must notify it of any changes.
 */
package com.dorvivia.videosmule.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.activity.ViewPerform;
import com.dorvivia.videosmule.utils.RippleView;
import com.dorvivia.videosmule.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterHistory extends RecyclerView.Adapter<AdapterHistory.ViewHolder> {

    private final Activity activity;
    /**
     * Shared with the caller, not copied. getItemCount reads its size on every layout pass.
     */
    private final ArrayList<HashMap<String, String>> historyitems;
    private final Resources res;

    public AdapterHistory(Activity activity, ArrayList<HashMap<String, String>> historyitems, Resources res) {
        this.activity = activity;
        this.historyitems = historyitems;
        this.res = res;
    }

    /**
     * Holds the row's views, looked up once for each inflated adapter_history layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageView thumb;
        private final RippleView rippleview;
        private final TextView performInfo;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            performInfo = (TextView) itemView.findViewById(R.id.performInfo);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the list itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_history, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each map must hold a non-null "coverUrl". An empty value means no cover: the Picasso load
        // is skipped and the default song drawable is shown.
        HashMap<String, String> historymap = historyitems.get(position);
        // These are final so the click listener can capture them. The listener reads only
        // performanceKey and title.
        final String performanceKey = historymap.get("performanceKey");
        final String title = historymap.get("title");
        final String artist = historymap.get("artist");
        final String handle = historymap.get("handle");
        final String coverUrl = historymap.get("coverUrl");

        if (!coverUrl.isEmpty()) {
            // The cover is scaled to 54x54, centre-cropped and rounded. The profile drawable
            // stands in while loading and on error.
            Picasso.with(activity).load(coverUrl).resize(54, 54)
                    .centerCrop().placeholder(R.drawable.ic_default_profile)
                    .error(R.drawable.ic_default_profile)
                    .transform(new RoundedTransformation(5, 0)).into(holder.thumb);
        } else {
            // A load still pending for the row this holder showed before must not land here.
            Picasso.with(activity).cancelRequest(holder.thumb);
            holder.thumb.setImageResource(R.drawable.ic_default_song);
        }

        holder.title.setText(title);
        // history_performinfo is formatted with the artist first and then the handle.
        holder.performInfo.setText(res.getString(R.string.history_performinfo, artist, handle));

        // Rebinding replaces the listener, so a recycled holder never opens the previous row's
        // performance.
        holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Intent i = new Intent(activity,
                        ViewPerform.class);
                i.putExtra("performanceKey", performanceKey);
                i.putExtra("title", title);
                activity.startActivity(i);
                // Must follow startActivity to replace the default transition for this launch.
                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            }
        });
    }

    @Override
    public int getItemCount() {
        // An empty history list shows no rows.
        return historyitems.size();
    }
}
