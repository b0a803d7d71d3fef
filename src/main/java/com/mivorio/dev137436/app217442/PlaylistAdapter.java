package com.mivorio.dev137436.app217442;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of the page's row layout (title and description); the row of the current
 * track is marked, in one colour while the player plays it and another otherwise. A tap on a row
 * goes to the click listener, a long press opens the row's context menu, filled by the menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position, which can be RecyclerView.NO_POSITION (-1) while a layout
     * change is pending.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called each time the row's context menu is built; the position follows the same rule as a
     * click.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound rather than compared.
        notifyDataSetChanged();
    }

    /** The row's item, or null when there is no such row. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // No playlist shows an empty list rather than failing.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attach false gives the row the parent's layout params and leaves
        // attaching to RecyclerView.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // An empty description is hidden so the title stands alone in the row.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        if (playlist != null && playlist.isCurrentIndex(position)) {
            holder.itemView.setBackgroundColor(holder.itemView.getContext().getColor(
                    playlist.playerState == AudioService.PlaybackState.Playing ? R.color.row_current_playing : R.color.row_current));
        } else {
            // Holders are recycled, so an unmarked row must get its own background back, or it
            // keeps a previous row's marking.
            holder.itemView.setBackground(holder.background);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        /** The row layout's own background, for a row that is not marked. */
        final Drawable background;

        RowHolder(View row) {
            super(row);
            background = row.getBackground();
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
