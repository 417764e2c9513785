/*
 * Shows a Playlist in a RecyclerView. Each row inflates audio_row and gets the track's title and
 * description; the current track gets a bold title and the current_track background. Taps and
 * context-menu requests pass the adapter position to the two listeners, so the caller decides what
 * selecting a track does. setPlaylist swaps the data and redraws every row, and getItemCount gives
 * 0 while no playlist is set.
 */
package com.brabevik.jhopechickenbecky;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** One row a track of the playlist, the current track marked. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
    public interface OnTrackSelectedListener
    {
        void onTrackSelected(int index);
    }

    public interface ContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnTrackSelectedListener trackSelectedListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
            ContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.context = context;
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, because the adapter does not know which tracks changed.
        notifyDataSetChanged();
    }

    /**
     * Returns null when no playlist is set or the position is invalid.
     */
    public Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        // Called only for positions below getItemCount, so the playlist is set and the item exists
        // here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        // Both branches set the style, because a recycled holder may still be bold from an earlier
        // current track.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // 0 is a transparent colour, which clears a highlight left on a recycled row.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        TrackHolder(View view)
        {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            // Registering the holder makes a long press build its menu through the listener.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition can be NO_POSITION (-1) while the list is being updated, and the
            // listener receives that value unchanged.
            trackSelectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // Uses the same position lookup as onClick, so the menu refers to the row pressed.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
