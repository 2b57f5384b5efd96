package com.zenmetro.lagubuatmaingame;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	/**
	 * Told when a row is tapped.
	 */
	public interface ItemClickListener {
		/**
		 * Called when the row of a track is tapped.
		 * @param index the list index of the track.
		 */
		void onItemClick(int index);
	}

	/**
	 * Fills the context menu of a row.
	 */
	public interface ContextMenuListener {
		/**
		 * Called when the context menu of a row is about to be shown.
		 * @param menu the menu to fill.
		 * @param index the list index of the track.
		 */
		void onCreateContextMenu(ContextMenu menu, int index);
	}

	/**
	 * Inflates the rows.
	 */
	private final LayoutInflater inflater;

	/**
	 * Told when a row is tapped.
	 */
	private final ItemClickListener itemClickListener;

	/**
	 * Fills the context menu of a row.
	 */
	private final ContextMenuListener contextMenuListener;

	/**
	 * Layout of a row.
	 */
	private final int rowLayoutResId;

	/**
	 * The playlist shown, or null.
	 */
	private Playlist playlist;

	/**
	 * Creates an adapter.
	 * @param context the screen.
	 * @param itemClickListener told when a row is tapped.
	 * @param contextMenuListener fills the context menu of a row.
	 * @param playlist the playlist to show, or null.
	 * @param rowLayoutResId layout of a row, with the TextViews title_text and description_text.
	 */
	public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener, final ContextMenuListener contextMenuListener, final Playlist playlist, final int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/**
	 * Shows another playlist.
	 * @param playlist the playlist, or null.
	 */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Returns the track (an AudioItem) at a position, or null.
	 * @param position the list index.
	 */
	public Object getItem(final int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	/**
	 * Returns the number of tracks.
	 */
	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	/**
	 * Inflates a row.
	 */
	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	/**
	 * Shows a track in a row, marked when it is the current one.
	 */
	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		holder.titleText.setText(item.title);
		holder.titleText.setTypeface(holder.titleTypeface, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.descriptionText.setText(item.description);
	}

	/**
	 * A row: a tap plays the track, a long press opens its context menu.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		/**
		 * The title view.
		 */
		final TextView titleText;

		/**
		 * The description view.
		 */
		final TextView descriptionText;

		/**
		 * The title's typeface as the layout sets it.
		 */
		final Typeface titleTypeface;

		/**
		 * Creates a row holder.
		 * @param view the row.
		 */
		ViewHolder(final View view) {
			super(view);
			titleText = (TextView)view.findViewById(R.id.title_text);
			descriptionText = (TextView)view.findViewById(R.id.description_text);
			titleTypeface = titleText.getTypeface();
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		/**
		 * Tells the listener which track was tapped.
		 */
		@Override
		public void onClick(final View view) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				itemClickListener.onItemClick(position);
			}
		}

		/**
		 * Lets the listener fill the context menu of the track.
		 */
		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				contextMenuListener.onCreateContextMenu(menu, position);
			}
		}
	}
}
