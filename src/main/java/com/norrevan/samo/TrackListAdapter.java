/*
 * Binds a Playlist to RecyclerView rows and sends taps and long presses back to the two listener
 * interfaces by adapter position. The adapter keeps no selection of its own: the bold title comes
 * from the playlist's current index each time a row is bound. A change of current track therefore
 * only shows once the rows are bound again.
 */
package com.norrevan.samo;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description, the current track's title in bold.
 * A tap selects the track; a long press opens the row's context menu, which the menu listener
 * fills. The menu is shown through the activity's window, so a chosen item reaches the activity's
 * onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	public interface TrackSelectListener {
		void onTrackSelected(int index);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int index);
	}

	/**
	 * Public and mutable; assigning it directly does not refresh the rows, while setPlaylist does.
	 */
	public Playlist playlist;
	private final Context context;
	private final TrackSelectListener selectListener;
	private final TrackMenuListener menuListener;

	public TrackListAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener,
							Playlist playlist) {
		this.context = context;
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist shows as an empty list.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
		return new TrackViewHolder(view);
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// Written to cope with a null playlist or item, which give an empty title.
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		String title = item != null ? item.title : null;
		String description = item != null ? item.description : null;
		holder.titleView.setText(title);
		// The style is set on every bind, both bold and normal, because recycled rows keep the
		// typeface of their last track.
		holder.titleView.setTypeface(null, playlist != null && playlist.isCurrentIndex(position) ?
				Typeface.BOLD : Typeface.NORMAL);
		// A null or empty description hides the view with GONE, so the row shrinks to just the
		// title.
		if (description != null && description.length() > 0) {
			holder.descriptionView.setText(description);
			holder.descriptionView.setVisibility(View.VISIBLE);
		} else {
			holder.descriptionView.setVisibility(View.GONE);
		}
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView titleView, descriptionView;

		TrackViewHolder(View itemView) {
			super(itemView);
			// Looked up once per holder and reused for every track bound to this row.
			titleView = (TextView) itemView.findViewById(R.id.track_item_title);
			descriptionView = (TextView) itemView.findViewById(R.id.track_item_description);
			itemView.setOnClickListener(this);
			// Also makes the row long-clickable; a long click without its own listener shows the
			// context menu.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is NO_POSITION (-1) while the row is being removed or before a
			// pending data change is laid out; that value is passed on as is.
			selectListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// Gets the same position rule as onClick; the listener adds the items to the menu.
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
