/*
 * Binds podcast episode rows: the base class fills the title and play state, then this adds the
 * episode's date and a status line taken from the audio cache's state for the episode's URL.
 */
package com.BrimeVik.LDSHymns;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast screen: a playlist row (title, and play state on the current episode)
 * with the episode's date and its download state, which the cache tells.
 */
public class EpisodeAdapter extends AudioListAdapter {

	private AudioCacheControl cache;

	EpisodeAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, AudioCacheControl cache, int rowLayoutResId) {
		super(context, clickListener, menuListener, playlist, rowLayoutResId);
		this.cache = cache;
	}

	/** The cache that tells the download states; null when there is none to ask. */
	void setCacheService(AudioCacheControl cache) {
		this.cache = cache;
		// Rebinds every row, so the status lines follow the new cache, or clear when it is null.
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		Context context = holder.itemView.getContext();
		AudioItem item = getItem(position);
		// year holds the feed's raw pubDate text; when it parses, it shows as a short localized
		// date, otherwise the raw text is shown as is.
		Date date = item != null ? DateParser.parse(item.year) : null;
		((TextView) holder.itemView.findViewById(R.id.row_date)).setText(date != null
				? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
				: item != null ? item.year : null);
		// With no cache set, or no item at this position, the state is NONE, whose status text is
		// empty.
		CacheItem.CacheState state = cache != null && item != null ? cache.getState(item.url) : CacheItem.CacheState.NONE;
		((TextView) holder.itemView.findViewById(R.id.row_status)).setText(state.getDisplayText(context));
	}
}
