/*
 * Binds one row per track of the current Playlist, showing title and description and tinting the
 * current track's row. Each ViewHolder forwards taps and context-menu requests to the listeners
 * given at construction, passing the row's adapter position as the track index, so callers resolve
 * the track through the same playlist.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a row per track of a Playlist, with the current track marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	/**
	 * Called when a row is clicked.
	 */
	public interface OnItemClickListener
	{
		void onItemClick(int index);
	}

	/**
	 * Called to fill the context menu of a row that is long pressed.
	 */
	public interface OnItemContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	/**
	 * May be null; the adapter then reports no rows and nothing is bound.
	 */
	Playlist playlist;
	private final LayoutInflater inflater;
	private final int currentColor;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		// Resolved once here, so a theme or resource change needs a new adapter.
		this.currentColor = ContextCompat.getColor(context, R.color.current_track);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	/**
	 * Shows another playlist.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row, which also moves the current-track highlight to the new playlist's
		// index.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// A null playlist shows an empty list rather than failing.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		// Never null here, because positions come from getItemCount and so are valid indices.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Other rows are reset to 0, which is transparent; without it a recycled row could keep
		// the highlight of the track it showed before.
		holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? currentColor : 0);
	}

	/**
	 * Holds the views of a row and passes its clicks and long presses on with the row's index.
	 */
	final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		ViewHolder(View view)
		{
			super(view);
			// The row layout must contain item_title and item_description, or setText fails during
			// binding.
			title = view.findViewById(R.id.item_title);
			description = view.findViewById(R.id.item_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public final void onClick(View view)
		{
			// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row is being
			// removed or before layout, so the listener can get -1.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			// Same rule as for clicks: the index can be -1 when the row has no adapter position.
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
