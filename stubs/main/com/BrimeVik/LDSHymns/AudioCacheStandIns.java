package com.BrimeVik.LDSHymns;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/*
 * Stand-ins for the download cache: AudioCacheService (the first commit's AudioCacheService.java,
 * still out of the build), CacheItem and AudioCacheControl, until the issue that brings the cache
 * into the build (issue 10) lands; then this file goes. Audio382713 only holds a connection to the
 * cache that it never binds and sends it intents from context-menu groups that no code adds, so
 * nothing here is reached: it keeps no cache and downloads nothing.
 */

/** Stand-in for the cache's control interface. */
interface AudioCacheControl {
}

/** Stand-in for a cache entry. */
class CacheItem {

	enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADED,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	boolean inUse;
	String fileName;
	CacheState state = CacheState.NONE;
}

/** Stand-in for AudioCacheService: an empty cache that ends at once when started. */
class AudioCacheService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	void changeFile(String filename) {
	}

	void loadAndMerge(String filename) {
	}

	String getFilePath(String key) {
		return "";
	}

	boolean containsItem(String key) {
		return false;
	}

	CacheItem getCacheItem(String key) {
		return new CacheItem();
	}

	void setInUse(String key, boolean inUse) {
	}

	void setState(String key, CacheItem.CacheState state) {
	}

	void setProgress2(String key, int value) {
	}

	void download(String key, boolean autoplay) {
	}

	void startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
	}

	void cancelDownload(String key) {
	}
}
