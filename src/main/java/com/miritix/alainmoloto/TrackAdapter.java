/*
 * Binds a Playlist's AudioItems to RecyclerView rows, and passes row taps and long-press menu
 * creation to the two callbacks by adapter position. setPlaylist swaps in a new playlist and
 * redraws every row, and a null playlist shows an empty list. Each bind reads the playlist's
 * current index, so the highlight only moves when rows are rebound.
 */
package com.miritix.alainmoloto;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title and description), with the current track's row
 * activated. A tap and a long press go to the screen through the two listeners.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onItemClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;

    private final OnTrackClickListener clickListener;

    private final OnTrackContextMenuListener menuListener;

    /**
     * The layout inflated for each row. It must contain the two TextViews that the ViewHolder
     * looks up by id.
     */
    private final int rowLayoutRes;

    private Playlist playlist;

    public TrackAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, because nothing records which items changed.
        notifyDataSetChanged();
    }

    // The AudioItem at position, or null.
    public Object getItem(int position) {
        return null != playlist ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return null != playlist ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        String title = null;
        String description = null;
        if (null != item) {
            // A track without a title shows its uri.
            title = null != item.title && !item.title.isEmpty() ? item.title : item.uri;
            description = item.description;
        }
        holder.title.setText(title);
        holder.description.setText(description);
        // Setting the description to GONE lets the title take the row's space when there is no
        // description.
        holder.description.setVisibility(null != description && !description.isEmpty()
                ? View.VISIBLE : View.GONE);

        // Only the row at the current index is activated and bold. Rows bound at other positions
        // reset both flags, because views are recycled.
        boolean current = playlist.getCurrentIndex() == position;
        holder.itemView.setActivated(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;

        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
            row.setOnClickListener(this);
            // Also makes the row long-clickable: a long press opens this row's context menu, and
            // the chosen entry reaches the activity's onContextItemSelected.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (null != clickListener) {
                // getAdapterPosition gives the row's position at the moment of the tap, even if
                // this holder was bound before later insertions.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            if (null != menuListener) {
                // The listener receives the same position that onClick reports.
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
