package com.BrimeVik.LDSHymns;

import android.os.Environment;

/** Whether downloaded tracks can be kept on the device's shared storage. */
final class StorageUtils {

	private StorageUtils() {
	}

	/** Shared storage is mounted and writable. */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Queued downloads start by themselves whenever there is storage to put them in. */
	static boolean isQueuedDownloadAllowed() {
		return isStorageAvailable();
	}
}
