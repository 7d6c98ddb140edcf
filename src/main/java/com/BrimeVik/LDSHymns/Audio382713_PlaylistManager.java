/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, picking the job
 * from the intent's action string and reporting each outcome as a local broadcast. Every step
 * records its progress through setStatus, which writes both the volatile status field and a
 * private SharedPreferences entry, so the static helpers getStatus, isExpanding, isBusyLoading and
 * isBusySaving can read it from any ContextWrapper. The static currentPlaylist links the jobs:
 * LOAD and EXPAND replace it, while EXPAND and SAVE work from it, so one of them or
 * setCurrentPlaylist must run first. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it flags and cancels the running loader or expander.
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

public class Audio382713_PlaylistManager extends IntentService
{
    /**
     * Static so that it outlives each service instance; EXPAND and SAVE read it, and they have
     * nothing to work on while it is null.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy, on the
     * main thread, read it to cancel a running load.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Same cross-thread reasons as loader: the worker thread assigns it during EXPAND and the main
     * thread cancels it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; each broadcast in this class depends on that having run first.
     */
    private LocalBroadcastManager broadcaster;

    // Used to remember the status of this service.
    // It is also stored in the SharedPreferences so that it can be read
    // through getStatus().
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio382713_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio382713_PlaylistManager");
    }

    /**
     * The max age of 0 overrides the one-day default that onHandleIntent applies when the extra is
     * absent, so loads started from here are never rejected as stale.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.action.LOAD", null,
                context, Audio382713_PlaylistManager.class);
                intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", filename);
                //a max age of 0 means that the playlist never gets stale
                intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null for every outcome except a fresh load; the caller tells those outcomes apart
     * only by the status left behind (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a
     * failed or cancelled load).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {

        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load, so the time spent loading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A failed or cancelled load sets no status here, so the LOADING status from
                // onHandleIntent stays in place.
                if (!loader.isCancelled() && (!loader.hasFailed()))
                {
                    long age = now - loader.timestamp;

                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age exceeds the limit and the result is STALE; a negative age, meaning a
                    // timestamp in the future, is stale too, and a max age of 0 skips the check.
                    if((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this handler must come
                // before the general one; in the other order a missing file would be reported as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status that setStatus stored and returns UNKNOWN when none has been written yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
            context.getSharedPreferences("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
        {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getPrefix()
    {
        // The same name as the SharedPreferences file used for the status, followed by a dot.
        return "com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException during save all reach the
     * ERROR_SAVING path at the end; only a successful save returns early.
     */
    private void savePlaylist(final Playlist playlist, final String filename )
    {
        if (playlist != null )
        {
            if((filename != null) && (!"".equals(filename)))
            {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null)
                {
                    return;
                }
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", filename);
                    // The broadcast tells listeners which file now holds the saved playlist.
                    broadcaster.sendBroadcast(broadcast);
                    return;
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preference are kept in step; commit writes the preference before
     * returning, on the worker thread.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs =
            getSharedPreferences("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null))
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

	/**
	 * The STATUS extra comes from the current status field, so callers set the failure status
	 * first; the filename and playlist id extras are left out when null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
        final Intent broadcast = new Intent();
        broadcast.setAction("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
        	broadcast.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
        	broadcast.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		broadcaster.sendBroadcast(broadcast);

	}

	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
    
	static boolean isExpanding(final ContextWrapper context)
    {
        // Receivers and callers use this to avoid starting another job while an EXPAND is running.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);

        // EXPANDING counts as busy loading because an expand replaces the current playlist.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isBusySaving(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);

        // EXPANDING counts as busy saving because an expand with SAVE_AFTER_EXPANDING ends in a
        // save.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
    * @see android.app.IntentService#onDestroy()
    */
    @Override
    public void onDestroy()
    {
    	//This is here because we don't want to cancel any in-progress saving
        if(status != PlaylistStatus.SAVING)
        {
        	// Cancels a pending or running load by setting its state directly, which is skipped
        	// while the status is SAVING.
        	if((loader != null) && (loader.isPending() || loader.isRunning()))
        	{
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        // The expander is cancelled whatever the status is.
        if((expander != null) && (expander.isPending() || expander.isRunning()))
        {
        	expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns,
     * IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Only the actions LOAD, EXPAND, SAVE and CANCEL are handled; any other action, or a null
        // intent, does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.action.LOAD".equals(action))
            {
                // The status is set before the filename is checked, so observers see LOADING even
                // when the request turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME");
                //about a day is the default max age amount: 24hrs * 60min *60secs* 1000millisecs -> millisecs
                final long maxAge = intent.getLongExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if((filename != null) && (!"".equals(filename)))
                {
	                final Playlist playlist = loadPlaylist(filename, maxAge);
	                // Cancellation is checked before the result, so a cancel that came late still
	                // reports CANCELLED_LOADING even when a playlist was produced.
	                if(cancelled || ((loader != null) && loader.isCancelled())
	                        || ((expander != null) && expander.isCancelled()))
	                {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                }
	                else if(playlist != null)
	                {
	                    if (playlist != null)
	                    {
	                        final Intent broadcast = new Intent();
	                        broadcast.setAction("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The playlist is stored before the broadcast, so a receiver calling
	                        // getCurrentPlaylist sees the new one.
	                        currentPlaylist = playlist;
	                        broadcast.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", filename);
	                        broadcast.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                        broadcaster.sendBroadcast(broadcast);
	                    }
	                    return;
	                }
	                else
	                {
	                    // The STATUS extra gives the reason, read from the status loadPlaylist
	                    // left behind.
	                    final Intent broadcast = new Intent();
	                    broadcast.setAction("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcast.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.STATUS", status.name());
	                    broadcast.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", filename);
	                    broadcaster.sendBroadcast(broadcast);
	                    return;
	                }
            	}
                else
                {
                    // A missing or empty filename is reported as a loading error with no filename
                    // extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The playlist is copied into a local first, so a setCurrentPlaylist call during
                // the expand does not change which playlist is expanded.
                final Playlist origPlaylist = currentPlaylist;
                final String playlistId;
                if (origPlaylist != null)
                {
                    playlistId = origPlaylist.id;

                    // Each of these four ids defaults to 0 when its extra is missing; the arrays
                    // are read from resources and passed together to the expander.
                    final int filesResId = intent.getIntExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId =
                            intent.getIntExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME");
                    // The save happens only when the flag is set and the filename is not empty.
                    final boolean save = ((!"".equals(filename)) && (intent.getBooleanExtra(
                            "com.BrimeVik.LDSHymns.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    // A cancel that came before the expand starts leaves the playlist unchanged
                    // and reports CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    }
                    else if(origPlaylist != null)
                    {
                    	final Resources resources = getResources();
                    	if(resources != null)
	                    {
	                        // The expanded playlist keeps the original id, title and metadata
	                        // copied below, so receivers can match it by id.
	                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
	                        if(expander != null)
	                        {
	
	                        	final String [] files = resources.getStringArray(filesResId);
	                        	final String [] titles = resources.getStringArray(titlesResId);
	                        	final String [] descriptions = resources.getStringArray(descriptionsResId);
	                        	final String [] types = resources.getStringArray(typesResId);
	    
	                        	expander.description = origPlaylist.description;
	
	                        	expander.author = origPlaylist.author;
	                        	expander.link = origPlaylist.link;
	                        	expander.ownerClassName = origPlaylist.ownerClassName;
	                        	expander.imageUrl = origPlaylist.imageUrl;
	
	                        	playlist = expander.expand(files, titles, descriptions, types).build();
	                        }
                        }
                    }

                    // As with loading, a cancel wins over a built playlist.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so receivers reading
                            // getCurrentPlaylist see the expanded one.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners learn of the
                        // expansion even if the save then fails.
                        if ((save))
                        {
                        	savePlaylist(playlist, filename);
                        }
                        return;
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                else
                {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if ("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /* (non-Javadoc)
    * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
    */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent would see a CANCEL only after the queued jobs ahead of it, so cancelling
        // here reaches a job that is already running.
        if((intent != null)
                && ("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancelled = true;
        	if(loader != null)
        	{
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if(expander != null)
        	{
        		expander.cancel();
        	}
        	// super.onStartCommand still queues the CANCEL intent, which onHandleIntent then
        	// ignores.
        	stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
