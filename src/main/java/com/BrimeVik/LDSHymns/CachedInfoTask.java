/*
 * Reads a remote track's tags off the main thread with MediaMetadataRetriever and hands the
 * resulting TrackInfo to the callback on the UI thread.
 */
package com.BrimeVik.LDSHymns;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track from its address. */
final class CachedInfoTask extends MetadataLoader<String, TrackInfo> {

	private final InfoCallback callback;

	CachedInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		boolean readable = true;
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			readable = false;
		}
		return TrackInfo.read(retriever, readable);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onInfoLoaded(info);
	}
}
