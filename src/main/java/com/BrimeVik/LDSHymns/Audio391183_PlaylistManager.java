/*
 * Runs playlist loading, expansion and saving on a background worker thread and reports each
 * result through local broadcasts. Callers start the service with load, expand or save intents,
 * which are queued and handled one at a time; a cancel intent is intercepted in onStartCommand so
 * it takes effect while earlier work is still running. A static current playlist carries data
 * between steps: a load or expand stores its result there, and expand and save read it back. Every
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * status queries work from any context.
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
 * IntentService for loading, expanding and saving playlists.
 */

public class Audio391183_PlaylistManager extends IntentService
{

	/**
	 * Broadcast actions share a separate prefix, so receivers need this one only to build or match
	 * the request actions.
	 */
	public static String getActionPrefix()
	{ return ACTION_PREFIX; }

	/**
	 * Reads the status that setStatus last committed. It returns UNKNOWN when nothing has been
	 * stored yet. valueOf throws IllegalArgumentException if the stored text is not an enum
	 * constant name.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper)
	{
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS))
		{ return PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, defaultStatus.name())); }

		return defaultStatus;
	}

	/**
	 *  Get the Intent for loading a playlist.
	 *
	 *	@param context      the context
	 */

	static Intent createLoadIntent(Context context,
								   String   filename)
	{
		// The class-targeted intent runs onHandleIntent's load branch on the worker thread.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio391183_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME,         filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file that loads
		// successfully is used however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,0l);

		return loadIntent;
	}

	/**
	 *  Check if currently expanding.
	 *
	 *	@param contextWrapper      the context wrapper
	 */

	static boolean isExpanding(ContextWrapper contextWrapper)
	{ return getStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

	/**
	 *  Check if currently loading or expanding.
	 *
	 *	@param contextWrapper      the context wrapper
	 */

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// Expansion counts as loading as well, so this stays true through a load followed by an
		// expand.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 *  Check if currently saving or expanding.
	 *
	 *	@param contextWrapper      the context wrapper
	 */

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Name of the worker thread
	private static final String TAG = "Audio391183_PlaylistManager";

	@SuppressWarnings("FieldCanBeLocal")
	private static final String ACTION_PREFIX       = "com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.";
	
	private static final String ACTION_LOAD         = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE         = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND       = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_MAX_AGE_MILLISECS     = "com.BrimeVik.LDSHymns.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME              = "com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID           = "com.BrimeVik.LDSHymns.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID			= "com.BrimeVik.LDSHymns.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID			= "com.BrimeVik.LDSHymns.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.BrimeVik.LDSHymns.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.BrimeVik.LDSHymns.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.BrimeVik.LDSHymns.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                = "com.BrimeVik.LDSHymns.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME                  = "com.BrimeVik.LDSHymns.Audio391183.PlaylistManager";

	private static final String BROADCAST_PREFIX            = "com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.broadcast.";

	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader   playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	private           static final String     STATUS              = "STATUS";

	/**
	 * Static so that a later intent, handled by a new service instance, can still reach the
	 * playlist that an earlier load or expand produced.
	 */
	private static Playlist currentPlaylist;

	public Audio391183_PlaylistManager()
	{ super(TAG); }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because every branch of onHandleIntent broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Clean up any resources that have been used.
	 */

	@SuppressWarnings("SimplifiableIfStatement")
	@Override public void onDestroy()
	{
		// The loader is only cancelled when the status is not SAVING, so a save still in progress
		// can finish even though the service is being destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()) )
		{ playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()) )
		{ playlistExpander.cancel(); }

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{ return; }

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// The status is written before any other work so that isLoading reports true while the
			// file is being read.
			setStatus(PlaylistStatus.LOADING);
			final String  filename  = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// The cancel flag and both workers are checked because onStartCommand may have
			// cancelled either one during loadPlaylist.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled() ) ||
				            (playlistExpander != null && playlistExpander.isCancelled()) )
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result without cancellation means the file was stale, missing or unreadable.
			// The broadcast carries the specific status that loadPlaylist set, such as STALE or
			// NOT_FOUND.
			if (playlist == null)
			{
				Intent resultIntent = new Intent();
				resultIntent.setAction(Audio391183_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_STATUS, status.name());
				resultIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(resultIntent);
				return;
			}

			if (playlist != null)
			{
				Audio391183_PlaylistManager.setCurrentPlaylist(playlist);

				Intent resultIntent = new Intent();
				resultIntent.setAction(Audio391183_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				broadcastManager.sendBroadcast(resultIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			Playlist playlist;
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on whatever playlist the last load or expand stored, so a load must
			// have succeeded before this point.
			final Playlist originalPlaylist = Audio391183_PlaylistManager.getCurrentPlaylist();
			
			if (originalPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = originalPlaylist.id;

			// All four resource ids have to be supplied. The default of 0 is never a valid
			// resource id, so getStringArray would throw Resources.NotFoundException.
			final int     filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int     titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int     descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int     trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String  filename            = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A missing filename still yields true when the
			// flag is set, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding  = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			}
			else if (originalPlaylist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// The new expander is stored in the field before expand runs, so a cancel that
					// arrives meanwhile reaches it through onStartCommand.
					playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

					if (playlistExpander == null)
					{ playlist = null; }
					else
					{
						String[] files			=      resources.getStringArray(filesResId);
						String[] titles			=      resources.getStringArray(titlesResId);
						String[] descriptions	=      resources.getStringArray(descriptionsResId);
						String[] trackTypes		= resources.getStringArray(trackTypesResId);
						// Copies the original playlist's metadata so the expanded playlist keeps
						// it.
						playlistExpander.description		= originalPlaylist.description;
						playlistExpander.author		= originalPlaylist.author;
						playlistExpander.link		= originalPlaylist.link;
						playlistExpander.ownerClassName		= originalPlaylist.ownerClassName;
						playlistExpander.imageUrl	= originalPlaylist.imageUrl;
						playlist = playlistExpander
								.expand            (files, titles, descriptions, trackTypes)
								.build(		  );
					}
				}
				else
				{ playlist = null; }
			}
			else
			{ playlist = null; }

			// Cancellation is checked before the result, because a cancelled expander may still
			// return a partly built playlist.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
				{
					Intent resultIntent = new Intent();
					resultIntent.setAction(Audio391183_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one, so a later save intent stores
					// the expanded version.
					Audio391183_PlaylistManager.setCurrentPlaylist(playlist);
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(resultIntent);
				}

				// The save runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
				// first and then PLAYLIST_SAVED or ERROR.
				if (saveAfterExpanding)
				{ savePlaylist(playlist, filename); }
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
			savePlaylist(Audio391183_PlaylistManager.getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel does not wait behind the
	 * job it is meant to stop.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null || !ACTION_CANCEL.equals(intent.getAction()))
		{ return super.onStartCommand(intent, flags, startId); }

		// The cancel flag is never cleared in this instance, so every later load or expand on this
		// instance is reported as cancelled.
		cancelled = true;

		if (playlistLoader != null)
		{ playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }

		if (playlistExpander != null)
		{ playlistExpander.cancel(); }

		// Stopping the service leads to onDestroy, which cancels any worker that is still pending
		// or running.
		stopSelf();

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 *  Load the specified playlist, unless it is old.
	 *
	 *	@param filename
	 *	@param maxAgeMillisecs
	 */

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) try
		{
			// The clock is read before load, so the time the load takes is not counted in the
			// playlist's age.
			long currentTimeMillisecs = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
			{ return playlist; }

			// Get the loader to load the playlist from the saved playlist file, but check
			// for staleness first.
			long playlistAgeMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
			// A timestamp later than now gives a negative age, and that is treated as stale too.
			// For example, with a one-day limit of 86400000 and a file saved 90000000 ms ago, the
			// status becomes STALE and null is returned.
			if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
			{ setStatus(PlaylistStatus.STALE); }
			else
			{
				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e)
		{ setStatus(PlaylistStatus.NOT_FOUND); }
		catch (IOException         e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 *  Save the specified playlist.
	 *
	 *	@param playlist
	 *	@param filename
	 */

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The saving loader is kept in the field so a cancel can reach it. onDestroy leaves it
			// alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{ return; }
			try
			{
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent resultIntent = new Intent();
				resultIntent.setAction(Audio391183_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(resultIntent);
				// Returning here skips the error path below, which is reached on an IOException or
				// when the playlist or filename is missing.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 *  Set the current status.
	 *
	 *	@param status
	 */

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs == null)
		{ return; }
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (editor == null)
		{ return; }

		editor.putString(STATUS, status.name());
		// commit writes the change to disk before it returns, so the status is stored before any
		// broadcast that follows it.
		editor.commit();
	}

	/**
	 *  Broadcast playlist manager error.
	 *
	 *	@param filename
	 *	@param playlistId
	 */

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(Audio391183_PlaylistManager.BROADCAST_PREFIX + "ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller calls setStatus first so that the error carries
		// the reason.
		resultIntent.putExtra(EXTRA_STATUS, this.status.name());
		// The filename and playlist id extras are only added when they are not null, so receivers
		// must handle either one being absent.
		if (filename != null)
		{
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Not synchronized, so the value is shared across instances only through this static field.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio391183_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
