package com.BrimeVik.LDSHymns;

/** Receives the tags of a track from AssetInfoTask or CachedInfoTask, on the UI thread. */
interface InfoCallback {
	/** info is null when the track's tags could not be read. */
	void onInfoLoaded(TrackInfo info);
}
