/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A static current playlist ties the actions
 * together: a successful load sets it, an expand replaces it with an expanded copy built from
 * string-array resources, and a save writes it to a named file. Each stage records a
 * PlaylistStatus in a volatile field and in a private SharedPreferences file, so the static
 * isLoading, isSaving and isExpanding helpers can read progress from any context. A CANCEL intent
 * is acted on in onStartCommand, which marks the loader and expander cancelled so the worker sees
 * it at its next check. onDestroy cancels a pending or running expander and, unless a save is
 * under way, the loader.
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

public class Audio385760_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist. A successful LOAD or EXPAND writes it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while
     * onHandleIntent uses it on the worker thread. loadPlaylist and savePlaylist each replace it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never set back to false in this class. Once a CANCEL arrives,
     * later LOAD and EXPAND requests handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to setStatus. onDestroy reads it, and error and
     * not-loaded broadcasts send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;

    /**
     * Assigned in onCreate. savePlaylist, broadcastError and every broadcast in onHandleIntent
     * rely on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    public static final String ACTION_SAVE = "com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_SAVED = "com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = "com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_LOADED = "com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_NOT_LOADED = "com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR = "com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a different prefix from the action and broadcast strings, so
     * getActionPrefix does not match them.
     */
    public static final String EXTRA_FILES_RES_ID = "com.BrimeVik.LDSHymns.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.BrimeVik.LDSHymns.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.BrimeVik.LDSHymns.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.BrimeVik.LDSHymns.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.BrimeVik.LDSHymns.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.BrimeVik.LDSHymns.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long in milliseconds, with a default of 86400000 (24 hours). A value of 0 or less
     * turns the staleness check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.BrimeVik.LDSHymns.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.BrimeVik.LDSHymns.PlaylistManager.extra.STATUS";

	/**
	 * The same file name and key are used by setStatus to write and by getStatus to read, so the
	 * status persists across service instances.
	 */
	static final String SHARED_PREFERENCES_FILE = "com.BrimeVik.LDSHymns.Audio385760.PlaylistManager";
    static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * UNKNOWN is only held in memory here. The preferences file keeps whatever status was last
     * written until the next setStatus call.
     */
    public Audio385760_PlaylistManager() {
        super("Audio385760_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 makes the maxAgeMillisecs >
     * 0 test in loadPlaylist false, so a loaded file is accepted however old it is.
     */
    static Intent createLoadIntent(final Context ctxt, final String filename)
    {
        final Intent intent = new Intent(Audio385760_PlaylistManager.ACTION_LOAD, null
                , ctxt, Audio385760_PlaylistManager.class);
        intent.putExtra(Audio385760_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio385760_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);// force a reload
        return intent;
    }

    /**
     * Returns the loaded playlist only when the load finishes uncancelled and unfailed and the
     * file is fresh; every other path returns null. Status goes to STALE, NOT_FOUND or
     * ERROR_LOADING, or stays LOADING if the loader reports cancel or failure without throwing.
     * Example: with maxAge 86400000, loadStart 100000000 and timestamp 10000000, the age is
     * 90000000, which is more than the max, so the status is STALE and null is returned. A
     * timestamp later than loadStart gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                final long loadStart = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // get the age of file in milliseconds
                    final long fileAge = loadStart - this.loader.timestamp;
                    // treat as stale if older than maxAgeMillisecs (or we could not obtain a valid date)
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in currentPlaylist and broadcasts BROADCAST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when the key is absent. Otherwise it parses the stored name with valueOf,
     * which throws IllegalArgumentException for a string that is not a PlaylistStatus constant;
     * setStatus only ever stores name() values.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(Audio385760_PlaylistManager.SHARED_PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio385760_PlaylistManager.SHARED_PREF_STATUS))
                result = PlaylistStatus.valueOf(prefs.getString(Audio385760_PlaylistManager.SHARED_PREF_STATUS
                        , PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys or the
     * preferences file name.
     */
    public static String getActionPrefix() { return "com.BrimeVik.LDSHymns.Audio385760.PlaylistManager."; }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        Audio385760_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){ return Audio385760_PlaylistManager.currentPlaylist; }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. On success it sends BROADCAST_SAVED with the filename and returns early.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the loader means a later CANCEL or onDestroy acts on this save loader.
            // onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(Audio385760_PlaylistManager.BROADCAST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio385760_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent);
                    // Without this return, a successful save would fall through to the
                    // ERROR_SAVING path below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the field, then persists the enum name with commit, which writes synchronously on
     * the calling thread. A getStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(Audio385760_PlaylistManager.SHARED_PREFERENCES_FILE
                , MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio385760_PlaylistManager.SHARED_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * The status name tells receivers which stage failed. The filename and id extras are added
     * only when non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(final String filename, final String id)
    {
        final Intent intent = new Intent();
        intent.setAction(Audio385760_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio385760_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(Audio385760_PlaylistManager.EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(Audio385760_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        this.broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper ctxt)
    {
        final PlaylistStatus status = Audio385760_PlaylistManager.getStatus(ctxt);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper ctxt)
    {
        final PlaylistStatus status = Audio385760_PlaylistManager.getStatus(ctxt);
        // EXPANDING counts as loading, and isSaving below counts it as saving too. During an
        // expand, both helpers return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper ctxt)
    {
        final PlaylistStatus status = Audio385760_PlaylistManager.getStatus(ctxt);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so the broadcast manager is
        // ready for every action.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // do not stop the loader if we are saving
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            // Cancels by assigning the loader's state directly rather than through a method.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the current status is, unlike the loader above.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio385760_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked. A null or empty filename
                // therefore moves LOADING to ERROR_LOADING and sends an error broadcast with no
                // playlist id.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio385760_PlaylistManager.EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(Audio385760_PlaylistManager.EXTRA_MAX_AGE_MILLISECS
                        , 86400000L);
                Playlist playlist = null;
                if(filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAge);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // The cancel check runs after loading has finished. An expander left over from an
                // earlier EXPAND in the same instance also counts if it was cancelled.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())){
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // currentPlaylist changes only on success. A null result sends
                // BROADCAST_NOT_LOADED carrying the status loadPlaylist left: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING.
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audio385760_PlaylistManager.BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio385760_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(Audio385760_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcast.putExtra(Audio385760_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(Audio385760_PlaylistManager.BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio385760_PlaylistManager.EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(Audio385760_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if (Audio385760_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio385760_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    // The source id is captured before expansion so that every error broadcast
                    // below names the playlist that was being expanded.
                    String id = playlist.id;
                    // Each of the four extras is expected to name a string-array resource; an
                    // absent extra reads as 0.
                    final int filesRId = intent.getIntExtra(Audio385760_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesRId = intent.getIntExtra(Audio385760_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRId = intent.getIntExtra(Audio385760_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesRId = intent.getIntExtra(Audio385760_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio385760_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes the empty-string test. If the save flag is set,
                    // savePlaylist then rejects the null filename with ERROR_SAVING and an error
                    // broadcast after a successful expand.
                    final boolean saveWhenFinished = !"".equals(filename) && intent
                            .getBooleanExtra(Audio385760_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING
                                    , false);
                    // A cancel received before this point stops the work before any resources are
                    // read or an expander is built.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // A new expander is created for each request, so onStartCommand and
                            // onDestroy always cancel the one in use.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesRId);
                                final String[] titles = res.getStringArray(titlesRId);
                                final String[] descs = res.getStringArray(descriptionsRId);
                                final String[] types = res.getStringArray(typesRId);
                                // The expanded playlist keeps the source's id (and with it its
                                // folder), title, description, author, addresses and owner screen, and its
                                // tracks are added from the four arrays.
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.link = playlist.link;
                                this.expander.ownerClassName = playlist.ownerClassName;
                                this.expander.imageUrl = playlist.imageUrl;
                                playlist = this.expander.expand(files, titles, descs, types).build();
                            } else
                                playlist = null;
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                    // A cancel takes precedence even when expand has already returned a built
                    // playlist; that playlist is then discarded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    } else if (playlist != null) {
                        // EXPANDED is set before AudioService is notified. The broadcast that
                        // follows carries only the playlist id, with no filename.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. Only then is currentPlaylist
                        // switched to it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio385760_PlaylistManager.BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio385760_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(Audio385760_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveWhenFinished) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (Audio385760_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. A null current playlist or a
                // missing filename then ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audio385760_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(Audio385760_PlaylistManager.currentPlaylist, filename);
            } else if (Audio385760_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
        // earlier intent. stopSelf then ends the service, whose onDestroy repeats the cancel on
        // the expander and, unless a save is under way, on the loader.
        if (intent != null && Audio385760_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }

        // Every intent, CANCEL included, is still handed to super, which queues it for
        // onHandleIntent; that method does nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
