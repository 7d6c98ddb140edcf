package com.BrimeVik.LDSHymns;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** A background task that finds out about a track for the track info dialog. */
abstract class MetadataLoader<P> extends AsyncTask<P, Void, Void> {

	/** Receives a track's tags, on the task's thread; null where a tag is missing or unreadable. */
	interface Listener {
		void onTrackInfoLoaded(String title, String album, String artist, String year);
	}

	/** Hands the listener the tags of the file that the retriever reads (none if it could not), and lets the retriever go. */
	static void sendTags(MediaMetadataRetriever retriever, boolean readable, Listener listener) {
		if (readable) {
			listener.onTrackInfoLoaded(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} else {
			listener.onTrackInfoLoaded(null, null, null, null);
		}
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing more to read from it
		}
	}
}
