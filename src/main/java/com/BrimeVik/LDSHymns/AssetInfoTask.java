package com.BrimeVik.LDSHymns;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track. */
final class AssetInfoTask extends MetadataLoader<AssetFileDescriptor> {

	private final Listener listener;

	AssetInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		boolean readable = true;
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			files[0].close();
		} catch (RuntimeException | IOException e) {
			readable = false;
		}
		sendTags(retriever, readable, listener);
		return null;
	}
}
