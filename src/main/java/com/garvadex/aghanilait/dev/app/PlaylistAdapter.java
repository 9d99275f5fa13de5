/*
 * Shows each track of a Playlist as a row with its title (or its address when the title is empty),
 * its description and a state line taken from the shared AudioCacheMap, and highlights the current
 * index. A tap passes the row's adapter position to the selection listener. A long press first
 * lets the menu listener add its own items, then adds cache and playback items chosen from the
 * track's cache status and whether it is the current track. setPlaylist swaps the data and redraws
 * every row, while assigning the public field leaves the rows as they were until the next redraw.
 */
package com.garvadex.aghanilait.dev.app;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the audio screen's track list: a tap selects a track, a long press opens its menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    /**
     * Receives the adapter position of the tapped row at the moment of the tap.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    /**
     * Runs before the adapter adds its own items, so the screen's items come first in the menu.
     */
    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * Null makes the list empty, and a long press then gets only the listener's items.
     */
    public Playlist playlist;
    private final Context context;
    private final OnTrackSelectedListener trackSelectedListener;
    private final OnTrackMenuListener trackMenuListener;

    public PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                           OnTrackMenuListener trackMenuListener, Playlist playlist) {
        this.context = context;
        this.trackSelectedListener = trackSelectedListener;
        this.trackMenuListener = trackMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Both the row count and the contents may change, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent applies the row layout's own layout params, and false
        // leaves attaching the row to the RecyclerView.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
        holder.description.setText(item.description);
        // The state line stays empty for a track that is not queued, downloading, playing or
        // paused and not pinned, and it is then hidden with GONE so it takes no space.
        String state = getStateText(getCacheItem(item));
        holder.state.setText(state);
        holder.state.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
        // Rows are recycled, so every bind sets the colour either way; otherwise a reused row
        // would keep a previous track's highlight.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
                ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
    }

    /**
     * Without a shared map the result is CacheItem.empty(), so the state switch and the menu
     * checks still have a status to read.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap map = AudioCacheMap.getShared();
        return (map != null) ? map.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * For example, DOWNLOADING with progress 40 gives the progress text filled with 40, and with
     * progress 0 the plain downloading text; every status without a case uses the pinned flag.
     */
    private String getStateText(CacheItem cacheItem) {
        switch (cacheItem.status) {
            case QUEUED:
                return context.getString(R.string.status_queued);
            case DOWNLOADING:
                return (cacheItem.progress > 0)
                        ? context.getString(R.string.status_downloading_progress, cacheItem.progress)
                        : context.getString(R.string.status_downloading);
            case PLAYING:
            case STREAMING:
                return context.getString(R.string.status_playing);
            case PAUSED:
                return context.getString(R.string.status_paused);
            default:
                return cacheItem.pinned ? context.getString(R.string.status_downloaded) : "";
        }
    }

    /**
     * An inner class, so a holder can reach the adapter's listeners and playlist.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
            state = (TextView) itemView.findViewById(R.id.item_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            trackSelectedListener.onTrackSelected(getAdapterPosition());
        }

        /**
         * The screen's own items first, then the cache and playback items that fit the track, each
         * in the group that Audio148100.onContextItemSelected handles, with the index as its id.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            trackMenuListener.onCreateTrackContextMenu(menu, index);
            // The listener has already run at this point, so a missing playlist or item still
            // leaves its items in the menu.
            AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
            if (item == null) {
                return;
            }
            AudioCacheMap map = AudioCacheMap.getShared();
            CacheItem cacheItem = getCacheItem(item);
            // Without a shared map nothing counts as cached, so no delete item is offered.
            boolean cached = (map != null) && map.isCached(item.uri);
            boolean downloading = cacheItem.status == CacheItem.Status.QUEUED
                    || cacheItem.status == CacheItem.Status.DOWNLOADING;
            boolean current = playlist.isCurrentIndex(index);
            // Playing and paused count only for the current track, so another track whose status
            // reads PLAYING still gets a play item.
            boolean playing = current && (cacheItem.status == CacheItem.Status.PLAYING
                    || cacheItem.status == CacheItem.Status.STREAMING);
            boolean paused = current && cacheItem.status == CacheItem.Status.PAUSED;
            // The two download items appear only for a cacheable track that is not a live stream,
            // not cached yet, and not already queued or downloading.
            if (item.isCacheable() && !item.type.isLiveStream() && !cached && !downloading) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
            if (downloading) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            // Exactly one of play and pause is added, depending on whether the current track is
            // playing.
            if (!playing) {
                menu.add(14, index, 0, R.string.audio_context_menu_play);
            }
            if (playing) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
            }
            if (playing || paused) {
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            // A stopped track with a stored position above 0 also gets rewind.
            if (playing || paused || cacheItem.position > 0) {
                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
            if (cached) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete);
            }
        }
    }
}
