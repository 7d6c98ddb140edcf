/*
 * Runs playlist work on a background worker thread: LOAD reads a named file through a loader,
 * EXPAND builds a fuller playlist from the current one plus four string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a status that setStatus commits to
 * shared preferences, and the static helpers read it back, so other components can poll progress
 * without holding the service. Results go out as local broadcasts, and loads and expansions also
 * replace the static currentPlaylist and notify AudioService. CANCEL is handled in onStartCommand
 * on the main thread, setting a flag and cancelling the loader and expander while a queued intent
 * is being handled.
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

public class Radio242051_PlaylistManager extends IntentService {
	/**
	 * One day, 1000 × 60 × 60 × 24 = 86,400,000 ms, used only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance; load and expand replace it, while expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;
	private volatile PlaylistStatus status;
	
	/**
	 * Set on the main thread by a CANCEL intent and never cleared, so every load or expand still
	 * queued on this instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;

	public Radio242051_PlaylistManager() {
		super("Radio242051_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Builds a LOAD intent for the given file; the max-age extra is 0, which turns the staleness
	 * check in loadPlaylist off.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.action.LOAD",
				null, context, Radio242051_PlaylistManager.class);
		intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING; a
	 * cancelled or failed loader returns null and leaves the status unchanged, which is LOADING
	 * when called from onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age compares the file's timestamp with
				// the moment loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return result;
				}

				// Check loaded Playlist's age, if required.
				long ageMillisecs = now - loader.timestamp;
				// A positive max age rejects old and future-dated playlists: with a max of
				// 86,400,000 and a timestamp 90,000,000 ms ago, the age exceeds the max and gives
				// STALE; a timestamp ahead of the clock gives a negative age, also STALE.
				if (maxPlaylistAgeMillisecs > 0 && (ageMillisecs < 0 ||
						ageMillisecs > maxPlaylistAgeMillisecs)) {
					// Playlist is stale
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent checks for cancellation, sets
				// currentPlaylist or broadcasts.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	
	/**
	 * Reads the status last committed by setStatus, giving UNKNOWN when none has been stored;
	 * valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(
						"com.BrimeVik.LDSHymns.Radio242051.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				result =  PlaylistStatus.valueOf
						(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	/**
	 * Shared start of the LOAD, EXPAND, SAVE and CANCEL action strings and of the broadcast
	 * actions.
	 */
	public static String getActionPrefix() {
		return "com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast;
	 * otherwise writes through a new loader, reporting SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING when save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			return;
		}
		if (!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means onDestroy sees this saving loader, which its SAVING
			// guard leaves uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory status and commits it synchronously to the preferences that readStatus
	 * reads, so the static helpers see each phase as it is entered.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences =
				this.getSharedPreferences(
						"com.BrimeVik.LDSHymns.Radio242051.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS",
						status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends an ERROR broadcast tagged with the current status, so callers set the status first;
	 * the filename and playlist id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Associate status with intent:
		intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.PLAYLIST_ID",
					playlistID);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These static checks read the stored status, so they work from any component without a
	 * reference to the service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent and its helpers broadcast through it, and onCreate
		// runs before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Marks an active loader cancelled unless a save is in progress, and cancels any active
		// expander, as the service is destroyed.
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
		if ("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before any checks, so the static helpers report loading at once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(
					"com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is absent; createLoadIntent sends 0,
			// which skips the age check.
			final long maxPlaylistAgeMillisecs =
					intent.getLongExtra(
							"com.BrimeVik.LDSHymns.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DEFAULT_MAX_AGE_MILLISECS);
			
			Playlist playlist;
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Load Playlist...
			playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

			// Any cancellation, whether from the flag, the loader or a leftover expander, reports
			// CANCELLED_LOADING even when a playlist was loaded, and currentPlaylist then keeps
			// its old value.
			if (!cancelRequested && (loader == null || !loader.isCancelled())
				&& (expander == null || !expander.isCancelled()))
			{
				if (playlist != null) {
					// Broadcast the sucessful Load...
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME",
								filename);
						broadcastIntent.putExtra(
								"com.BrimeVik.LDSHymns.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader failed.
					broadcastIntent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME",
							filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.action.EXPAND".equals(action)) {
			// Expansion starts from currentPlaylist; without one it fails at once with
			// ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId;
			Playlist playlist = currentPlaylist, result = null;
			
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Each id names a string-array resource; a missing extra gives 0, which getStringArray
			// cannot resolve, so all four must be sent.
			int filesStringArrayResID = intent.getIntExtra(
					"com.BrimeVik.LDSHymns.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesStringArrayResID = intent.getIntExtra(
				"com.BrimeVik.LDSHymns.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsStringArrayResID = intent.getIntExtra
					("com.BrimeVik.LDSHymns.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesStringArrayResID = intent.getIntExtra
				("com.BrimeVik.LDSHymns.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME");
			// Saving needs the flag and a non-empty name; a null name passes this test, so
			// savePlaylist later reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra
				("com.BrimeVik.LDSHymns.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
			// Only a cancel already received stops the work here; one arriving during expansion is
			// caught by the expander check below.
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				// Expand Playlist:
				Resources resources = this.getResources();
				if (resources != null) {
					expander =
						new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] filesArray = resources.
								getStringArray(filesStringArrayResID);
						String[] titlesArray = resources.
								getStringArray(titlesStringArrayResID);
						String[] descriptionsArray = resources.
						getStringArray(descriptionsStringArrayResID);
						String[] trackTypesArray = resources.
								getStringArray(trackTypesStringArrayResID);
						// The expander gets the source playlist's metadata, so the built playlist
						// keeps it alongside the new tracks.
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.description = playlist.description;
						expander.link = playlist.link;
						expander.ownerClassName = playlist.ownerClassName;
						result = expander.expand(filesArray, titlesArray, descriptionsArray,
							trackTypesArray).build();
					}
				}
			}
			
			// A cancelled expander takes precedence over a built result, which is then discarded.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// On success AudioService is told, currentPlaylist is replaced and PLAYLIST_EXPANDED
			// is sent, all before any save, which then moves the status on to SAVED or
			// ERROR_SAVING.
			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(result);
				
				// Broadcast the successful Expansion
				if (result != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					broadcastIntent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.PLAYLIST_ID",
							result.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				
				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or a missing name ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra
						("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME"));
		} else if ("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.action.CANCEL".equals(action)) {
			// Ignored here. See onStartCommand()...
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent,
	 * so CANCEL can mark the running loader and expander at once; the CANCEL intent is still
	 * queued and then ignored, and stopSelf asks the service to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				"com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();			
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
