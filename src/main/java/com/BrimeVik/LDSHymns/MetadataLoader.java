package com.BrimeVik.LDSHymns;

import android.os.AsyncTask;

/**
 * A background task that finds out about a track for the track info dialog: the stream status
 * (MetadataFetchTask) or the tags of a bundled or remote file (AssetInfoTask, CachedInfoTask).
 * Screens keep the running one as a MetadataLoader to cancel it.
 */
abstract class MetadataLoader<P, R> extends AsyncTask<P, Void, R> {
}
