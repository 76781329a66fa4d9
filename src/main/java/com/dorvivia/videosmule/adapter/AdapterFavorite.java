/*
 * Shows the user's saved favorite performances as a RecyclerView list built from string maps, each
 * holding a performance key, title, artist, handle and cover URL. The adapter keeps the list
 * object the caller passed and a FavoriteDB handle. onBindViewHolder fills one row and sets two
 * tap handlers: one opens ViewPerform for the row's performanceKey and title, the other deletes
 * the favorite. A delete first removes the database entry by performanceKey, then removes the
 * entry from the shared list, then redraws the adapter, so the caller's list shrinks as well.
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
import android.widget.Toast;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.activity.ViewPerform;
import com.dorvivia.videosmule.db.FavoriteDB;
import com.dorvivia.videosmule.utils.RippleView;
import com.dorvivia.videosmule.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterFavorite extends RecyclerView.Adapter<AdapterFavorite.ViewHolder> {

    private final Activity activity;
    /**
     * Shared with the caller, not copied. Deleting a favorite removes the entry from this list in
     * place, and getItemCount reads its size.
     */
    private final ArrayList<HashMap<String, String>> favoriteitems;
    /**
     * Used here only to delete a stored favorite by its performanceKey when the remove control is
     * tapped.
     */
    private final FavoriteDB favoriteDB;
    private final Resources res;

    public AdapterFavorite(Activity activity,
                           ArrayList<HashMap<String, String>> favoriteitems,
                           FavoriteDB favoriteDB, Resources res) {
        this.activity = activity;
        this.favoriteitems = favoriteitems;
        this.favoriteDB = favoriteDB;
        this.res = res;
    }

    /**
     * Holds the row's views, looked up once for each inflated adapter_favorite layout, so binding
     * a recycled row needs no findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageView thumb;
        /**
         * rippleview covers the row and opens the performance. rippleview_removefavorite deletes
         * the favorite.
         */
        private final RippleView rippleview, rippleview_removefavorite;
        private final TextView performInfo;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            performInfo = (TextView) itemView.findViewById(R.id.performInfo);
            rippleview_removefavorite = (RippleView) itemView.findViewById(R.id.rippleview_removefavorite);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the layout parameters from the row
        // XML and lets RecyclerView attach the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_favorite, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Each map must hold a non-null "coverUrl". An empty value skips the Picasso load and shows
        // the default song drawable.
        HashMap<String, String> favoritemap = favoriteitems.get(position);
        // These are final so the anonymous click listeners below can capture this row's values at
        // bind time.
        final String performanceKey = favoritemap.get("performanceKey");
        final String title = favoritemap.get("title");
        String artist = favoritemap.get("artist");
        String handle = favoritemap.get("handle");
        String coverUrl = favoritemap.get("coverUrl");

        if (!coverUrl.isEmpty()) {
            // The cover is scaled to 54x54, centre-cropped and given rounded corners by
            // RoundedTransformation(5, 0). The profile drawable shows while the load runs and if
            // it fails.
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
        // favorite_performinfo takes two format arguments, filled with the artist first and then
        // the handle.
        holder.performInfo.setText(res.getString(R.string.favorite_performinfo, artist, handle));

        // The listener is replaced on every bind, so a recycled holder opens only the performance
        // of the row it shows now.
        holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Intent i = new Intent(activity,
                        ViewPerform.class);
                i.putExtra("performanceKey", performanceKey);
                i.putExtra("title", title);
                activity.startActivity(i);
                // Called right after startActivity so this slide animation replaces the default
                // transition for that launch.
                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            }
        });

        holder.rippleview_removefavorite.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // Removes the stored favorite first, then the matching entry from the shared list,
                // so getItemCount drops by one before the adapter is notified.
                favoriteDB.delete(performanceKey);
                favoriteitems.remove(position);

                // notifyItemRemoved is sent only when rows remain and the removed row was not the
                // first one. notifyDataSetChanged follows in every case and rebinds all visible
                // rows with their new positions.
                if (getItemCount() != 0) {
                    if (position != 0) {
                        notifyItemRemoved(position);
                    }
                }

                notifyDataSetChanged();

                // favorite_delete is formatted with the removed performance's title.
                Toast.makeText(activity,
                        res.getString(R.string.favorite_delete, title),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // This is the size of the shared list, so an empty list shows no rows.
        return favoriteitems.size();
    }
}
