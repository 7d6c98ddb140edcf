/*
 * A holder of three tags that read fills from a MediaMetadataRetriever the caller has already
 * pointed at a file. The caller passes readable to say whether that step worked.
 */
package com.BrimeVik.LDSHymns;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of a track; a tag the file lacks is null. */
final class TrackInfo {

	String artist;
	String album;
	String year;

	/** Reads the tags of the file the retriever was given, or gives null when it could not read it; lets the retriever go. */
	static TrackInfo read(MediaMetadataRetriever retriever, boolean readable) {
		TrackInfo info = null;
		// When readable is false the result is null, which Podcast34464TrackInfoCallback shows as
		// empty tags.
		if (readable) {
			info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		}
		// The retriever is released on both paths, so the caller must not use it after this call.
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing more to read from it
		}
		return info;
	}
}
