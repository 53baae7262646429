/*
 * Binds a Playlist to RecyclerView rows. The adapter reads the row count and each item from the
 * playlist every time it asks, so the playlist's current contents decide what is drawn. Each
 * holder gets its click and long-press wiring once, when it is created. setPlaylist swaps the
 * playlist and redraws every row, and a null playlist shows no rows. The icon reflects playerState
 * only on the row the playlist reports as current.
 */
package com.mivorio.dev587431.app639036;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description, and on the current row an icon for the playlist's player
 * state. A click goes to the click listener, a long press opens the row's context menu that the menu
 * listener builds; both get the row's adapter position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the three views once per inflated row so that binding only sets their content; the
     * ids must exist in the layout rowLayoutRes names, otherwise these fields are null.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            icon = (ImageView) row.findViewById(R.id.track_row_icon);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * The caller's layout, inflated for every row.
     */
    private final int rowLayoutRes;
    /**
     * May be null, which gives zero rows; replaced only through setPlaylist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the count and every item may differ in the new playlist.
        notifyDataSetChanged();
    }

    /** The track at position, or null out of range. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params are resolved against it.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the event fires, not captured here, because a holder
                // is reused for different positions; it is RecyclerView.NO_POSITION (-1) when the
                // row is no longer in the adapter.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // 0 means no icon, and setImageResource(0) clears the image. Only the current row can get
        // one: Preparing shows the play icon like Playing, Paused shows pause, and any other state
        // leaves 0.
        int icon = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    icon = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    icon = android.R.drawable.ic_media_pause;
                    break;
                default:
                    break;
            }
        }
        holder.icon.setImageResource(icon);
        // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not a
        // row shows an icon.
        holder.icon.setVisibility(icon == 0 ? View.INVISIBLE : View.VISIBLE);
    }
}
