/*
 * Opens a bundled track's descriptor in the background step, builds a TrackInfo from the retriever
 * and passes it to the InfoCallback given at construction in onPostExecute.
 */
package com.BrimeVik.LDSHymns;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track. */
final class AssetInfoTask extends MetadataLoader<AssetFileDescriptor, TrackInfo> {

	private final InfoCallback callback;

	AssetInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		boolean readable = true;
		// try-with-resources closes the descriptor once the retriever has taken its data source. A
		// failure to read is caught, so TrackInfo.read still runs and learns through readable that
		// the source failed.
		try (AssetFileDescriptor file = files[0]) {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		} catch (RuntimeException | IOException e) {
			readable = false;
		}
		return TrackInfo.read(retriever, readable);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onInfoLoaded(info);
	}
}
