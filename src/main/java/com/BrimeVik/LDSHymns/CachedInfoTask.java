package com.BrimeVik.LDSHymns;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track from its address. */
final class CachedInfoTask extends MetadataLoader<String> {

	private final Listener listener;

	CachedInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		boolean readable = true;
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			readable = false;
		}
		sendTags(retriever, readable, listener);
		return null;
	}
}
