/*
 * Fills a RecyclerView from the held Playlist, reading each item and the list's playbackState when
 * a row is bound, so the rows only show a new current item or state after a rebind. setPlaylist
 * swaps the list and rebinds every row. Each RowHolder registers itself for taps and context-menu
 * creation on its row and passes the row's adapter position to the two listeners given at
 * construction.
 */
package com.fendanor.ghostsoundsoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item, in the screen's row layout; the current item is marked while it
 * plays or is paused. A tap and a long-press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        /**
         * Adds the row's items to its context menu.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0, so no row is bound and onBindViewHolder never
     * reads it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is treated as changed, because the new list may differ in size, order and
        // current item.
        notifyDataSetChanged();
    }

    /**
     * The item at a position, null when there is none.
     */
    public Object getItem(int position) {
        // Playlist.getItem checks the range, so a position past the end also gives null.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Not null here, because RecyclerView binds only positions below getItemCount.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A null or empty description hides its view with GONE, so the row shrinks to the title
        // alone.
        boolean hasDescription = item.description != null && !item.description.isEmpty();
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // Matching the current index is not enough on its own. With currentIndex 2 and state
        // Paused, row 2 is activated and shows the pause icon; once the state is Stopped, no row
        // is marked.
        boolean current = playlist.isCurrentIndex(position)
                && playlist.playbackState != AudioService.PlaybackState.Stopped;
        holder.itemView.setActivated(current);
        // INVISIBLE rather than GONE keeps the icon's space, so marked and unmarked rows keep the
        // same layout.
        holder.state.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Set on every row, shown or not: Paused gives the pause icon and any other state the play
        // icon.
        holder.state.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the tap happens, not when the row was bound, so it follows
            // items moved since then.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
