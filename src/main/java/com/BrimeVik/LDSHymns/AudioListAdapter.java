/*
 * Binds a Playlist to RecyclerView rows inflated from a layout chosen by the screen. Clicks and
 * context-menu requests are wired once per row holder and report the holder's current adapter
 * position, so a recycled row reports the track it now shows. A row's icon depends on the
 * playlist's own playbackState and current index, so the screen must call setPlaylist or another
 * notify after playback changes for the icons to update.
 */
package com.BrimeVik.LDSHymns;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each shows a track's title and, on the current track, whether it
 * plays or is paused. A tap and a long press (the row's context menu) go to the screen's listeners
 * with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface EpisodeClickListener {
		void onEpisodeClick(int idx);
	}

	public interface ContextMenuListener {
		void onCreateEpisodeContextMenu(ContextMenu menu, int idx);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			state = (ImageView) row.findViewById(R.id.row_state);
		}
	}

	private final Context context;
	private final EpisodeClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	AudioListAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutResId) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// notifyDataSetChanged rebinds every row, including the state icons.
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// No playlist means an empty list rather than an error.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// With attachToRoot false, the RecyclerView adds the row itself while the parent's layout
		// params still apply to it.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View row) {
				// The position is read at tap time; while the adapter's data is changing it can be
				// RecyclerView.NO_POSITION (-1), and that value reaches the listener unchanged.
				clickListener.onEpisodeClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo info) {
				menuListener.onCreateEpisodeContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		// Only the playlist's current row takes the playlist's playbackState, and every other row
		// counts as Stopped; for example, with track 2 paused, row 2 shows the pause icon and
		// every other row hides its icon.
		AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playbackState
				: AudioService.PlaybackState.Stopped;
		if (state == AudioService.PlaybackState.Stopped) {
			// INVISIBLE rather than GONE keeps the icon's space in the row, and clearing the
			// content description stops accessibility services from announcing a hidden state.
			holder.state.setVisibility(View.INVISIBLE);
			holder.state.setContentDescription(null);
		} else {
			boolean paused = state == AudioService.PlaybackState.Paused;
			holder.state.setVisibility(View.VISIBLE);
			// Preparing and Playing both show the play icon; only Paused shows the pause icon.
			holder.state.setImageResource(paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
			holder.state.setContentDescription(context.getString(paused ? R.string.paused : R.string.playing));
		}
	}
}
