/*
 * Adapts a Playlist to a RecyclerView: row positions are playlist indexes, clicks and context-menu
 * requests go to the two listeners with the row's index, and swapping the playlist rebinds every
 * row.
 */
package com.daltavik.sholawatnabifulloffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks: each row has the title and a state icon that is activated while the
 * row's track plays and selected while it is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {
    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int index);
    }

    /**
     * Caches the row's views so that binding does not look them up again.
     */
    static final class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TintableImageView stateIcon;

        Holder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            stateIcon = row.findViewById(R.id.state_icon);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Signals a whole-set change, because the new playlist's contents bear no known relation
        // to the old one's.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so onBindViewHolder is never called while playlist
        // is null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Holder holder = new Holder(inflater.inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not at bind time, so a moved row reports its
                // current index; it can be RecyclerView.NO_POSITION (-1) while the layout is
                // updating.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same position lookup as clicks, taken when the menu is built.
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Both icon states are set on every bind, so a recycled row loses the marks of its earlier
        // track. Example: current index 2 and Paused gives row 2 selected but not activated; every
        // other row is neither.
        boolean current = playlist.getCurrentIndex() == position;
        holder.stateIcon.setActivated(current && playlist.playbackState == AudioService.PlaybackState.Playing);
        holder.stateIcon.setSelected(current && playlist.playbackState == AudioService.PlaybackState.Paused);
    }
}
