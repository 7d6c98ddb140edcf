/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a local broadcast. Each phase is recorded as a PlaylistStatus in a field and in
 * private shared preferences, so static queries can read it without a service instance. A load
 * reads a cached file through a PlaylistLoader and may reject it as too old; an expand builds a
 * new playlist from four string-array resources through a PlaylistExpander and can chain into a
 * save. Results go into a static current playlist, and a cancel request flags the active loader
 * and expander from the main thread.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast34464_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_PREFIX = getActionPrefix();
    /**
     * Each action string is compared exactly against the incoming intent's action, so callers must
     * build request intents with these same values.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * All broadcasts carry CATEGORY_DEFAULT and go through the local broadcast manager; the
     * loaded-playlist action is built inline in onHandleIntent from BROADCAST_PREFIX plus
     * "PLAYLIST_LOADED".
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras
    private static final String EXTRA_PREFIX = "com.BrimeVik.LDSHymns.PlaylistManager.";
    /**
     * The same filename, status and playlist-id keys are used both to read request intents and to
     * fill outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read as false when absent, and ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Prefs names
    private static final String PREFS_NAME = "com.BrimeVik.LDSHymns.Podcast34464.PlaylistManager";
    /**
     * setStatus stores the enum constant's name under this key and readStatus turns it back with
     * valueOf.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance and getCurrentPlaylist can read it; set
     * after a successful load or expand, and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * readStatus sees the persisted copy, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save; onStartCommand and onDestroy mark it cancelled
     * from the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so every later load and expand handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Podcast34464_PlaylistManager() {
        super("Podcast34464_PlaylistManager");
    }

    /**
     * Builds an intent to load the cached Playlist, with no limit on its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // A max age of 0 turns off the age check in loadPlaylist; without this extra,
        // onHandleIntent would fall back to a 24-hour limit.
        Intent result = new Intent(ACTION_LOAD, null, context, Podcast34464_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the created playlist only when the load finished uncancelled, without failure and
     * within the age limit; otherwise returns null and leaves a status for onHandleIntent to
     * report.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeInMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading. Example: a limit of 86400000 and a timestamp
                // 90000000 ms before now gives an age of 90000000, over the limit, so STALE; a
                // timestamp later than now gives a negative age, also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                // A failed load sets no status here, so it stays LOADING and onHandleIntent
                // broadcasts PLAYLIST_NOT_LOADED with it; a cancelled load is caught by
                // onHandleIntent's cancellation check.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if ((maxAgeInMillisecs > 0) && ((age < 0) || (age > maxAgeInMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // cache file is NOT_FOUND rather than a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so it reflects the latest setStatus from any instance; UNKNOWN
     * when the key is absent, and valueOf throws IllegalArgumentException if the stored text is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFS_STATUS)) {
                String status = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.BrimeVik.LDSHymns.Podcast34464.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from the loader all end in
     * ERROR_SAVING and an error broadcast; success sends PLAYLIST_SAVED and returns before that
     * path.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ((playlist != null) && (playlistFileName != null) && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field makes a cancel arriving during the save target this save
            // loader, though onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell a cancellation from an error by EXTRA_STATUS; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three checks read the persisted status rather than the field, so any component holding
     * a context can call them.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left unmarked so a save underway is not flagged as
        // cancelled; the expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && ((loader.isPending()) || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.isPending()) || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch records a starting status first, so readStatus reports the active phase
            // while the request runs.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the age limit defaults to 86400000 ms, which is 24
                // hours.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Any of three signs counts as cancellation: the service-wide flag, a
                    // cancelled loader, or a cancelled expander left from an earlier expand.
                    if ((!cancelled) && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist already see the new playlist.
                            currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        } else {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, telling receivers why nothing was loaded.
                            newIntent.putExtra(EXTRA_STATUS, status.name());
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The local copy keeps the playlist used for this expansion fixed even if
                // currentPlaylist is replaced meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String currentPlaylistId = playlist.id;
                    // Each id must name a string-array resource; a missing extra yields 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so a save can still be
                    // requested and savePlaylist then reports ERROR_SAVING; only an empty filename
                    // turns the save off.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the current playlist's id and title,
                                // copies its author, image, description, link and owner, then
                                // expands the four parallel arrays and builds the result.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.description = playlist.description;
                                    expander.link = playlist.link;
                                    expander.ownerClassName = playlist.ownerClassName;
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancel during expansion
                    // reports CANCELLED_EXPANDING even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, currentPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it becomes current and is
                        // broadcast; a requested save runs only after that broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                        if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid; with no current
                // playlist or a bad filename it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the request arrives, not in the worker queue, so a cancel
        // can reach a load or expand already running; the intent still goes to super, and
        // onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any pending or running loader and
            // expander again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
