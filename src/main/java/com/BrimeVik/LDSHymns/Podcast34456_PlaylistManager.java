/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status value kept in shared preferences.
 * A load reads a file into a Playlist, accepts it only if its timestamp is recent enough, and
 * stores it in the static currentPlaylist. An expand builds a new playlist from four string-array
 * resources plus the current playlist's metadata, and can then save it. A save writes the current
 * playlist to a file, so expand and save report an error unless a load or expand has already set a
 * current playlist. Cancel intents are handled on the main thread in onStartCommand, and the
 * static status helpers let other components check progress.
 */
package com.BrimeVik.LDSHymns;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} responsible for loading/expanding playlists.
 */
public class Podcast34456_PlaylistManager extends IntentService {

	/**
	 * Static initializers run in source order, so this must stay above the constants that call
	 * getActionPrefix(); if it were moved below them, they would start with "null".
	 */
	private static String ACTIONPREFIX = "com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager.";

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = "com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.BrimeVik.LDSHymns.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = 
			"com.BrimeVik.LDSHymns.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.BrimeVik.LDSHymns.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.BrimeVik.LDSHymns.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.BrimeVik.LDSHymns.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.BrimeVik.LDSHymns.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.BrimeVik.LDSHymns.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.BrimeVik.LDSHymns.PlaylistManager.extra.STATUS";

	/**
	 * One day: 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int before it is widened to
	 * long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; later EXPAND and SAVE intents read it.
	 */
	private static Playlist currentPlaylist;

	public Podcast34456_PlaylistManager() {
		super("Podcast34456_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		// Load the playlist:
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Podcast34456_PlaylistManager.class);
		loadIntent.putExtra(Podcast34456_PlaylistManager.EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist skip the freshness check, so the file is used whatever
		// its age.
		loadIntent.putExtra(Podcast34456_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					// A non-positive max age accepts any age. Otherwise the saved timestamp must
					// not be in the future and must be no older than the limit. With the default
					// limit, a file 2 hours old (7,200,000 ms) is FRESH, and one 25 hours old is
					// STALE and gives no playlist.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences("com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = true;
		// The error flag starts true, so a null or empty file name, a null playlist or an
		// IOException all end with ERROR_SAVING and an error broadcast; only a completed save
		// clears it.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				// Notify that a playlist is saved:
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = 
				getSharedPreferences("com.BrimeVik.LDSHymns.Podcast34456.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns; mode 0 is the private mode.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so each caller sets the specific error or cancel
		// status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so during an expand all
		// three checks return true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless a save is in progress, cancel the loader; always stop the expander:
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE_MILLISECS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

			// Return if cancelled while loading:
			if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (playlist != null) {
				// Notify that a playlist is loaded:
				Intent replyIntent = new Intent();
				replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so receivers can fetch it at once with
				// getCurrentPlaylist().
				Podcast34456_PlaylistManager.currentPlaylist = playlist;
				replyIntent.putExtra(EXTRA_FILENAME, fileName);
				replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(replyIntent);
			} else {
				Intent replyIntent = new Intent();
				replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
				// still LOADING if the loader reported failure without throwing.
				replyIntent.putExtra(EXTRA_STATUS, status.name());
				replyIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(replyIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// The four array ids default to 0 when absent, so callers of ACTION_EXPAND must supply
			// real resource ids for all of them.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test, because !"".equals(null) is true; savePlaylist
			// then rejects it and reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Expand the playlist:
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] audioFiles = resources.getStringArray(filesResId);
						String[] audioTitles = resources.getStringArray(titlesResId);
						String[] audioDescriptions = resources.getStringArray(descriptionsResId);
						String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
						// Copies the source playlist's metadata onto the expander so the built
						// playlist keeps author, image, description, link and owner.
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.description = playlist.description;
						expander.link = playlist.link;
						expander.ownerClassName = playlist.ownerClassName;
						expanded = expander.expand(audioFiles, audioTitles, audioDescriptions, 
								audioTrackTypes).build();
					}
				}
			}
			// Cancellation is checked before the result, so a cancelled expand reports
			// CANCELLED_EXPANDING even if a playlist was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				// Notify that a playlist is expanded:
				if (expanded != null) {
					Intent replyIntent = new Intent();
					replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the current playlist means a later ACTION_SAVE writes the expanded
					// version.
					Podcast34456_PlaylistManager.currentPlaylist = expanded;
					replyIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(replyIntent);
				}
				if (saveAfterExpanding) {
					// The save runs after the expanded broadcast and sends its own PLAYLIST_SAVED
					// or ERROR broadcast.
					savePlaylist(expanded, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// If no playlist has been loaded yet, currentPlaylist is null and savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing; already handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onStartCommand runs at once on the main thread, while
		// onHandleIntent would queue the cancel behind the work it needs to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by super, and onHandleIntent ignores it when its turn
		// comes.
		return super.onStartCommand(intent, flags, startId);
	}
}
