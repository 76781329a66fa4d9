/*
 * Shows song search results as a RecyclerView list of string maps with "key", "name", "artist" and
 * "coverUrl". Each row shows the song name, an artist label and a cover, substituting the unknown
 * label for a name of "null" or an artist that is empty or "null". Tapping a row opens VideoList,
 * passing the song's key under "arrKey" and its displayed name under "title".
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
import com.dorvivia.videosmule.activity.VideoList;
import com.dorvivia.videosmule.utils.RippleView;
import com.dorvivia.videosmule.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterSearchSong extends RecyclerView.Adapter<AdapterSearchSong.ViewHolder> {

    private final Activity activity;
    /**
     * Used for Picasso loads. activity is the same object, cast so it can start screens and set
     * transitions.
     */
    private final Context context;
    private final ArrayList<HashMap<String, String>> songlistitems;
    private final Resources res;

    public AdapterSearchSong(Context context, ArrayList<HashMap<String, String>> songlistitems, Resources res) {
        this.context = context;
        this.songlistitems = songlistitems;
        this.res = res;
        // Callers must pass an Activity, or this cast throws a ClassCastException.
        this.activity = (Activity) context;
    }

    /**
     * Holds the row's views, looked up once for each inflated adapter_search_song layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView artis;
        private final ImageView thumb;
        private final RippleView rippleview;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            artis = (TextView) itemView.findViewById(R.id.artis);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_song, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        HashMap<String, String> songmap = songlistitems.get(position);
        // The listener passes this key on as the "arrKey" extra.
        final String key = songmap.get("key");
        String keyname = songmap.get("name");
        if ("null".equals(keyname)) {
            keyname = res.getString(R.string.unknow);
        }
        // This final copy holds the name after substitution, so the listener passes the same text
        // the row shows.
        final String name = keyname;
        String artist = songmap.get("artist");
        // "artist" must be present, since isEmpty is called before the "null" check.
        if (artist.isEmpty() || "null".equals(artist)) {
            artist = res.getString(R.string.unknow);
        }
        final String coverUrl = songmap.get("coverUrl");

        // Both a missing and an empty coverUrl fall back to the default song drawable.
        if (coverUrl != null && !coverUrl.isEmpty()) {
            Picasso.with(context).load(coverUrl).resize(54, 54)
                    .centerCrop().placeholder(R.drawable.ic_default_song)
                    .error(R.drawable.ic_default_song)
                    .transform(new RoundedTransformation(5, 0)).into(holder.thumb);
        } else {
            holder.thumb.setImageResource(R.drawable.ic_default_song);
        }

        holder.name.setText(name);
        // searchsong_artis takes one format argument, the artist or the unknown label.
        holder.artis.setText(res.getString(R.string.searchsong_artis, artist));

        // Replaced on every bind, so a recycled holder opens VideoList for the song it shows now.
        holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Intent i = new Intent(activity,
                        VideoList.class);
                i.putExtra("arrKey", key);
                i.putExtra("title", name);
                activity.startActivity(i);
                // Must follow startActivity to replace the default transition for this launch.
                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            }
        });
    }

    @Override
    public int getItemCount() {
        // This is the size of the shared result list, so an empty search shows no rows.
        return songlistitems.size();
    }
}
