/*
 * Binds each row to the playlist item at its position and reads the current index on every bind to
 * choose bold or normal text. A changed current track therefore shows only once rows are rebound,
 * e.g. through setPlaylist's notifyDataSetChanged. Taps and long presses reach the two listeners
 * with the holder's adapter position at the time of the event, not at bind time.
 */
package com.cyrezo.newsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track in bold. A tap selects a track;
 * a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface OnTrackSelectedListener {
		void onTrackSelected(int index);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	static class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		TrackHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.track_row_title);
			description = (TextView) view.findViewById(R.id.track_row_description);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * Null shows an empty list; setting it through setPlaylist also redraws every row.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.selectedListener = selectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.getSize() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackHolder holder = new TrackHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
		// The position is read when the row is clicked, so a reused or moved row reports its
		// present track; it is RecyclerView.NO_POSITION (-1) while a layout is pending, and the
		// listener receives that value as is.
		holder.itemView.setOnClickListener(view -> selectedListener.onTrackSelected(holder.getAdapterPosition()));
		holder.itemView.setOnCreateContextMenuListener((menu, view, menuInfo) ->
				contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition()));
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		// position is below getItemCount, so getItem returns a track here, not null.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}
}
