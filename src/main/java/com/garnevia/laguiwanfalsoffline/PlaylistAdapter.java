/*
 * Binds each playlist entry to one row holding a title and a description view. The status line
 * under the description comes from the hosting activity's audioCacheService, read by track uri.
 * Download percentages come from earlier PROGRESS broadcasts kept in downloadProgress. Any new
 * playlist or cache broadcast redraws every row. The view holder passes the row's adapter position
 * to one of the two listeners given at construction.
 */
package com.garnevia.laguiwanfalsoffline;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Rows of a playlist, each with its title and description; the current track is shown in bold
 * and activated. A tap plays the row, a long press opens its track menu. Below the description a
 * downloadable track shows its cache status: queued, downloading with progress, or downloaded.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Called with the adapter position of a tapped row.
     */
    public interface OnTrackClickListener {
        void onItemClicked(int position);
    }

    /**
     * Lets the caller fill the long-press menu for the row at the given adapter position.
     */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null, which getItemCount treats as an empty list.
     */
    Playlist playlist;
    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /** Download progress in percent by track uri, from the downloader's PROGRESS broadcasts. */
    private final Map<String, Integer> downloadProgress = new HashMap<String, Integer>();

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * A null playlist is allowed and shows no rows. All rows are redrawn because the old and new
     * lists are not compared.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached here (false), because the RecyclerView attaches it itself.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentTrack(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // A null description is treated as empty, so the join below and the visibility check stay
        // simple.
        String description = (item.description == null) ? "" : item.description;
        String status = getCacheStatusText(item);
        if (!status.isEmpty()) {
            // The status goes on its own line: "Live" plus "Queued" gives "Live\nQueued", and an
            // empty description gives just "Queued".
            description = description.isEmpty() ? status : description + "\n" + status;
        }
        holder.description.setText(description);
        // The view is hidden only when there is neither a description nor a status, so the row
        // shrinks to its title.
        holder.description.setVisibility(description.isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(current);
    }

    /** Takes a cache broadcast: keeps the progress of a PROGRESS one and redraws the rows. */
    void onCacheBroadcast(Intent intent) {
        // Only PROGRESS broadcasts change the map. Every broadcast still leads to a redraw, so
        // status changes held by the service appear too.
        if ("com.garnevia.laguiwanfalsoffline.FileDownloader.broadcast.PROGRESS".equals(intent.getAction())) {
            long total = intent.getLongExtra("com.garnevia.laguiwanfalsoffline.extra.TOTAL_BYTES", 0);
            long done = intent.getLongExtra("com.garnevia.laguiwanfalsoffline.extra.PROGRESS_BYTES", 0);
            downloadProgress.put(intent.getStringExtra("com.garnevia.laguiwanfalsoffline.extra.FROM_URI"),
                    (total > 0) ? (int) (done * 100 / total) : 0);
        }
        notifyDataSetChanged();
    }

    private String getCacheStatusText(AudioItem item) {
        // Without an Audio481803 host or its service, no row shows a cache status.
        AudioCacheService service = (context instanceof Audio481803) ? ((Audio481803) context).audioCacheService : null;
        if ((service == null) || !item.isDownloadable()) {
            return "";
        }
        CacheItem cacheItem = service.getItem(item.uri);
        if (cacheItem.status == CacheItem.CacheStatus.QUEUED) {
            return context.getString(R.string.cache_status_queued);
        }
        if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
            // Before the first PROGRESS broadcast for this uri, the row shows 0 percent.
            Integer percent = downloadProgress.get(item.uri);
            return context.getString(R.string.cache_status_downloading, (percent == null) ? 0 : percent);
        }
        // For any other status, "downloaded" appears only if the service reports the uri as
        // cached. Otherwise the status line is empty.
        return service.isCached(item.uri) ? context.getString(R.string.cache_status_downloaded) : "";
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position, which can be
            // RecyclerView.NO_POSITION while the row is being removed. It is passed on unchecked.
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
