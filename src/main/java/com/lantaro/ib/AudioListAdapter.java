/*
 * Binds a Playlist to RecyclerView rows. Each row shows the item's title, or its uri when the
 * title is empty, bold when it is the playlist's current row, plus a description prefixed by
 * markers for the player state and the offline-cache state. onCreateViewHolder wires the tap and
 * long-press listeners once per holder and reads the adapter position only when the event fires.
 * onBindViewHolder redraws from the playlist's current index and the playerState the service
 * writes into it. The adapter does not watch for changes, so rows update only after setPlaylist or
 * a notify call. Context-menu items carry the row position as itemId.
 */
package com.lantaro.ib;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: one per item, its title (android.R.id.text1) and its description
 * (android.R.id.text2), the current row marked and, for it, whether the player plays or pauses it
 * (Playlist.playerState), and a file kept or being downloaded by the offline cache. A tap goes to
 * ItemClickListener; a long press opens the row's context menu with the playback and download
 * actions of this row (groups 11-19, itemId = row), then lets the screen add its own items.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Row tap, with the adapter position. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Row context menu; the screen adds its items (track info, ringtones, share). */
    public interface ContextMenuItemListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    // Context-menu groups the screens handle in onContextItemSelected.
    static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_GROUP_DOWNLOAD = 12;
    static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int MENU_GROUP_PLAY = 14;
    static final int MENU_GROUP_PLAY_STREAM = 15;
    static final int MENU_GROUP_PAUSE = 16;
    static final int MENU_GROUP_STOP = 17;
    static final int MENU_GROUP_RESTART = 18;
    static final int MENU_GROUP_DELETE_OFFLINE_FILE = 19;

    // Markers before the description: the player state of the current row, the offline state of a file.
    static final String MARK_PLAYING = "\u25B6 ";
    static final String MARK_PAUSED = "\u275A\u275A ";
    static final String MARK_CURRENT = "\u2022 ";
    static final String MARK_DOWNLOADING = "\u2193 ";
    static final String MARK_OFFLINE = "\u2713 ";

    // The cache file the screens open (setCurrentFile); its map gives a row's offline state.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private final LayoutInflater inflater;

    private final ItemClickListener clickListener;

    private final ContextMenuItemListener menuListener;

    private final int rowLayoutResId;

    /**
     * Not final because setPlaylist replaces it; readers copy it to a local first so one call
     * works on one list.
     */
    private Playlist playlist;

    /** playlist may be null (no rows); rows are inflated from rowLayoutResId. */
    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuItemListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another playlist (or none) and redraws. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item of a row, or null out of range. */
    public AudioItem getItem(int position) {
        Playlist p = playlist;
        // A null playlist or an index out of range gives null; onBindViewHolder then draws an
        // empty row and addRowActions adds nothing.
        return p != null && p.isValidIndex(position) ? p.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        Playlist p = playlist;
        return p != null ? p.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // gives the row its layout params.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured here, because the holder
                // is reused for other rows; NO_POSITION (row removed or layout pending) is
                // ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // Without a position the menu stays empty and the screen is not asked for its
                // items.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The row's playback and download actions come first, then the screen's own items
                // are appended after them.
                addRowActions(menu, position);
                if (menuListener != null) {
                    menuListener.onCreateContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RowHolder holder = (RowHolder) viewHolder;
        AudioItem item = getItem(position);
        Playlist p = playlist;
        // Whether the row is current comes from the playlist's index, not from the service; it
        // drives the bold title, the state marker and the activated flag.
        boolean current = p != null && p.isCurrentIndex(position);

        // For example, title null and uri "x.mp3" gives "x.mp3"; a missing item gives "".
        String title = item == null ? "" : isEmpty(item.title) ? nonNull(item.uri) : item.title;
        if (holder.title != null) {
            holder.title.setText(title);
            // Both typefaces are set on every bind, because a recycled holder could otherwise keep
            // a bold title from its previous row.
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }

        String marker = "";
        if (current) {
            AudioService.State state = p.playerState;
            // Preparing counts as playing, so the marker shows as soon as loading starts; Paused
            // gets MARK_PAUSED, and Stopped or a null state gets MARK_CURRENT.
            marker = state == AudioService.State.Playing || state == AudioService.State.Preparing ? MARK_PLAYING
                    : state == AudioService.State.Paused ? MARK_PAUSED : MARK_CURRENT;
        }
        // The offline state of the row's file, from the map of the cache service the screen binds.
        AudioCacheMap cache = item != null ? AudioCacheService.getCache(CACHE_FILENAME) : null;
        if (cache != null) {
            CacheItem.Status status = cache.getStatus(item.uri);
            // A kept file wins over any status; QUEUED and DOWNLOADING share the downloading
            // marker, and any other status adds nothing.
            marker += cache.isCached(item.uri) ? MARK_OFFLINE
                    : status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ? MARK_DOWNLOADING : "";
        }
        // trim drops the marker's trailing space. A non-current row with no cache marker and no
        // description ends up as "" and is hidden; a current paused row with no description still
        // shows MARK_PAUSED.
        String text = (marker + (item != null ? nonNull(item.description) : "")).trim();
        if (holder.description != null) {
            holder.description.setText(text);
            holder.description.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // Set on every bind, so a reused holder loses the highlight it had for another row.
        holder.itemView.setActivated(current);
    }

    /**
     * The actions that fit the row: download actions for a cacheable file (download only while the
     * cache does not keep it), play (or play stream for
     * a live one) unless the row is playing, pause and stop while the row is the one the player
     * has, restart for a file.
     */
    private void addRowActions(ContextMenu menu, int position) {
        Playlist p = playlist;
        AudioItem item = getItem(position);
        if (p == null || item == null) {
            return;
        }
        boolean live = item.type != null && item.type.isLiveStream();
        // Only the current row takes the player's state; every other row, or a null state, counts
        // as Stopped, so it gets Play and no Pause or Stop.
        AudioService.State state = p.isCurrentIndex(position) && p.playerState != null
                ? p.playerState : AudioService.State.Stopped;
        boolean playing = state == AudioService.State.Playing || state == AudioService.State.Preparing;

        // Live streams never get download, cancel or delete actions.
        if (item.isCacheable() && !live) {
            // The cache answers a file it already keeps without downloading or playing it.
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            if (cache == null || !cache.isCached(item.uri)) {
                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
            // Cancel is added for every cacheable, non-live file, whether or not it is kept.
            menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Example: the current row, paused and not live, gets Play, Stop and Restart, plus the
        // download actions when it is cacheable.
        if (!playing) {
            if (live) {
                menu.add(MENU_GROUP_PLAY_STREAM, position, 0, R.string.audio_context_menu_play_stream);
            }
            else {
                menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            }
        }
        else {
            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        // Stop appears only for the current row while the player is preparing, playing or paused.
        if (state != AudioService.State.Stopped) {
            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        if (!live) {
            menu.add(MENU_GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
        if (item.isCacheable() && !live) {
            menu.add(MENU_GROUP_DELETE_OFFLINE_FILE, position, 0, R.string.audio_context_menu_delete_offline_file);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }

    /**
     * The two views are looked up once per holder; either may be absent from the layout, which is
     * why binding checks them for null.
     */
    private static final class RowHolder extends RecyclerView.ViewHolder {

        final TextView title;

        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
        }
    }
}
