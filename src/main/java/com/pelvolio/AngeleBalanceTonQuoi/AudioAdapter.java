/*
 * Binds each playlist track to a row that shows its title and an optional description. Taps and
 * long-press menu requests go back through the two listener interfaces, carrying the row's adapter
 * position. The playlist can be replaced at any time through setPlaylist, which rebinds every row.
 * A null playlist shows an empty list.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows: a tap selects the track, a long press opens its context
 * menu, and the current track's title is bold.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Package-private and reassignable; assigning it directly skips the rebind that setPlaylist
     * performs.
     */
    Playlist playlist;

    public AudioAdapter(Context context, TrackClickListener clickListener,
                        TrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinding every row also updates which title is bold for the new playlist's current
        // track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        // The typeface is set both ways because recycled rows keep the style of the track they
        // showed last.
        holder.titleView.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.descriptionView.setText(item.description);
        // GONE rather than INVISIBLE lets the row shrink when there is no description; null and
        // empty both count as none.
        holder.descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.track_row_title);
            descriptionView = itemView.findViewById(R.id.track_row_description);
            // The holder is its own listener, so a row reports the position it holds when it is
            // clicked, not the one it had when created.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being laid
            // out again, and that value is passed on unchanged.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
