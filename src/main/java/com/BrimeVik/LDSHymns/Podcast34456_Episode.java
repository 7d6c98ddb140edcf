/*
 * Shows one item of a podcast playlist with play and pause buttons, a seek bar, elapsed and total
 * times, a cache status line and download menus, while working with two bound services:
 * AudioService plays audio and AudioCacheService downloads files and keeps saved positions.
 * onStart fetches the playlist, binds both services and registers three local broadcast receivers,
 * and onStop saves the cache, unbinds and unregisters them, so the service fields are null between
 * those points and almost every use checks them first. showTrack sets trackIndex and redraws the
 * text, cache status, slider and menu items for that item. The connection callbacks, receivers and
 * menu handlers then keep the screen in step through smaller helpers. Broadcasts are matched to
 * this screen by comparing their file path with getCurrentFilePath, the url of the item at
 * trackIndex, and the player-type value 2 is used both when handing the playlist to the service
 * and when filtering its state broadcasts.
 */
package com.BrimeVik.LDSHymns;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for one playlist item, identified by trackIndex inside playlist; every view update
 * goes through the lazy lookups and null checks below because views, services and the playlist can
 * each be missing at any point in the lifecycle.
 */
public class Podcast34456_Episode extends AndromoActivity {
    /**
     * -1 until onCreate resolves it through ActivityHelper; showTrack uses it for the section
     * name.
     */
    int appIndex = -1;
    // The index of the track to display. This is specified by the intent that launches this activity.
    private int trackIndex = -1;
    /**
     * Null until onStart or onNewIntent fetch it from Podcast34456_PlaylistManager, or until
     * audioConnection adopts the service's list; onServiceConnected may also swap it for the
     * service's own object when isSamePlaylist matches, so playlist and service then share one
     * current index.
     */
    private Playlist playlist;
    /**
     * Static and shared by all instances; the context menu and onPrepareOptionsMenu both read it
     * before offering download items.
     */
    private static boolean isDownloadEnabled = true;
    // Controls visibility of the share option.
    private boolean showShareOption = true;

    // The default play mode.
    private PlayerType playMode = PlayerType.STREAM;

    // Menu items that need to be enabled/disabled based on the current state
    private MenuItem gotoTrackItem;
    /**
     * These three stay null until onCreateOptionsMenu runs; onPrepareOptionsMenu and
     * updateDownloadMenuItems null-check each one before toggling visibility.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Activity lifecycle state that determines whether we must bind to or receive broadcasts from the audio service
    private boolean serviceBound;
    /**
     * Set before bindService so a second onStart cannot bind again while the connection is still
     * pending; onStop unbinds when either this or serviceBound is set, since a requested binding
     * must be released even if onServiceConnected never arrived.
     */
    private boolean serviceBindRequested; // Have we called bindService()

    // The audio player service used to manage the audio and receive broadcasts about its state and location.
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart registers only when it is null, and onStop
     * unregisters and then nulls it, keeping registration balanced across repeated start and stop
     * cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Receiver responsible for updating the download progress
    private FileDownloaderReceiver fileDownloaderReceiver;

    // Activity lifecycle state that determines whether we must bind to or receive broadcasts from the audio cache service
    private boolean cacheBound;
    /**
     * Same role as serviceBindRequested, for cacheConnection.
     */
    private boolean cacheBindRequested; // Have we called bindService()

    /**
     * Set in onCreate; onStart and onStop use it to register and unregister all three receivers,
     * which only receive broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // The seek bar slider and current/duration times can be updated using
    // broadcasts from the audio service or when the user drags the slider
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime; the blink timer changes nothing until this field is set.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;

    // The audio cache service.
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Looked up lazily by setStatusMessage and showCacheStatus, and cleared in onStop so the next
     * use looks it up again.
     */
    private TextView statusText;
    /**
     * Looked up lazily by the progress receiver and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    /**
     * Runs the delayed status restore posted after a file is deleted.
     */
    private final Handler handler = new Handler();

    // Toggled by the blink timer to flash the current time
    private boolean blinkVisible;

    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Exactly one of play and pause is shown at a time; updatePlayPauseButtons switches them as a
     * pair.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last non -1 background color received from onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Color applied to controls by applyToolbarColor; it keeps this starting value whenever
     * neither the theme lookup nor the palette supplies one.
     */
    private int toolbarTextColor = -536870913;

    /**
     * Container whose click listener updatePlayPauseButtons swaps between the play and pause
     * listeners, so a tap anywhere on it does what the visible button would.
     */
    private View buttonsView;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34456_activity_title);
    }

    /**
     * One instance each of the pause and play listeners, shared by the buttons and by the
     * container swap in updatePlayPauseButtons.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Acts only when the service is on this playlist and this track; see pausePlayback.
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses playMode, which onStart refreshes from PodcastPreferences each time the screen
            // starts.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Track choice: an already-set trackIndex wins over the intent extra. Example: launched with
     * TRACK_INDEX 3, the first onStart calls showTrack(3), which sets trackIndex to 3; after a
     * stop and start, or a restore from the bundle, trackIndex 3 is shown again without reading
     * the intent.
     */
    protected void onStart() {
        super.onStart();

        // Fetch the current playlist if we don't already have one.
        if (playlist == null) {
            playlist = Podcast34456_PlaylistManager.getCurrentPlaylist();
        }
        // With no playlist from the manager nothing is shown yet; audioConnection may adopt the
        // service's playlist later and call showTrack then.
        if (playlist != null) {
            if (trackIndex !=-1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }

        // Refresh the default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; under Android rules a service that is
        // only bound is destroyed when its last client unbinds, so playback that outlives onStop
        // depends on startAndBindAudio calling startService.
        if (!serviceBound && !serviceBindRequested) {
            // Bind to the audio service.
            serviceBindRequested = true;
            Intent intent = new Intent("com.BrimeVik.LDSHymns.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so under Android rules it stays alive after
        // onStop unbinds; BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBindRequested) {
            // Start the audio cache service and bind to it.
            cacheBindRequested = true;
            Intent intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            // Same two calls, in the same order, as cacheConnection makes on connect: switch to
            // the shared cache file, then merge this podcast's file into it.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast34456_cache.dat");
        }

        // The activity is about to become visible.
        if (audioServiceReceiver == null) {
            // Register to receive updates from the audio service
            IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.broadcast.STATE_CHANGED");
            // All five actions are handled in AudioServiceReceiver, NOW_PLAYING_TEXT_CHANGED by
            // ignoring it.
            filter.addAction("com.BrimeVik.LDSHymns.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BrimeVik.LDSHymns.broadcast.POSITION_CHANGED");
            filter.addAction("com.BrimeVik.LDSHymns.broadcast.TRACK_CHANGED");
            filter.addAction("com.BrimeVik.LDSHymns.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Stay subscribed to download progress updates
        if (fileDownloaderReceiver == null) {
            // Download progress arrives in the FileDownloader action namespace, separate from the
            // AudioCache actions registered below; each has its own receiver.
            IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Stay subscribed to cache update broadcasts
        if (audioCacheReceiver == null) {
            // Register to receive updates from the service
            IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.AudioCache.broadcast.DOWNLOADED");
            // All eight actions registered here are handled by AudioCacheServiceReceiver, each
            // with an early return.
            filter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.DELETED");
            filter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.ERROR");
            filter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.LOADED");
            filter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // On a fresh start audioService is still null, so this only re-finds the seek bar;
        // onServiceConnected calls it again once the binding completes.
        refreshSeekBar();
    }

    /**
     * Order matters: the cache is saved while audioCacheService still refers to the bound service,
     * and only then are both services unbound and their fields nulled.
     */
    protected void onStop() {
        super.onStop();

        // Save the cache while the audio cache service is still bound.
        AudioCacheService.saveCache(this, audioCacheService);

        // Checking serviceBindRequested as well covers a bind that was requested but never
        // connected; both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            // Nulling the service fields makes every later callback, including a pending delayed
            // runnable, treat the services as absent.
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister to stop receiving broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The views are looked up again on next use
        statusText = null;
        // With seekBar null, progressUpdater does not repost at its next tick, so the one-second
        // update chain ends; currentTimeText, totalTimeText and downloadProgress keep their
        // references.
        seekBar = null;
    }

    /**
     * Only inflates controls, wires listeners and resolves indexes; the playlist field is still
     * null in a new instance, so showing a track is normally left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers, which the lifecycle order guarantees.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34456_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub; the stub is replaced in the hierarchy by the inflated view.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the buttons container all register for the context menu, so a long press
        // on any of them opens the menu built in onCreateContextMenu.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (appIndex == -1) {
            appIndex = ActivityHelper.getAppIndex(this, "com.BrimeVik.LDSHymns.Podcast34456");
        }

        // Retrieve the previous index
        if (savedInstanceState != null) {
            // The restored index is kept in trackIndex; onStart then shows it once it has fetched
            // the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // The playlist is fetched again just before showTrack; an extra of -1 is passed
                // through as is, and showTrack returns early if playlist.getItem gives null.
                playlist = Podcast34456_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrackIndex);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the theme's toolbar text color
        applyToolbarColor(-1);
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so later state changes can
     * toggle them without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is either forced into the toolbar with its icon or removed from the menu
        // entirely.
        if (showShareOption) {
            // Show the share option
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Do not show the share option
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the long-press menu with fixed ids 11 to 19, which onContextItemSelected switches on:
     * 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18
     * rewind, 19 delete. Nothing but the header is added until the cache service is bound and a
     * playlist exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // invoke the superclass to handle it
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // First branch: the item has a url and is not cached. Example with cache state QUEUED:
        // canDownload is false so 11 and 12 are left out, cancel is added, and stream is added
        // because canStream does not exclude QUEUED.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.hasUrl() && !audioCacheService.isCached(getCurrentFilePath())) {
                // The file is not in the cache, offer to download it.
                if (isDownloadEnabled && canDownload(getCurrentFilePath())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFilePath())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                if (canStream(getCurrentFilePath())) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }

                // isCurrentTrackActive is checked first, and it requires audioService to be
                // non-null, so the isPlaying calls after it run on a bound service.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    // Cached items, or items without a url: offers play unless this track is
                    // already playing, then pause or stop depending on the service state.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && ( audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Add rewind to item if the user is past the beginning
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Offered only for files already in the cache.
            if (audioCacheService.isCached(getCurrentFilePath())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Most cases return true at once; 14, 15 and 11 (when the item exists) break out of the switch
     * to reach the analytics call at the end. Unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        switch (id) {
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // In addition to downloading the file, automatically start playing it after the download completes.
                        int pendingResultId = UniqueIdGenerator.next();
                        PendingIntent pendingResult = Podcast34456.buildPlayIntent(this, playlist, trackIndex, audioItem.title, pendingResultId);
                        // Without a bound cache service the request goes out as a DOWNLOAD action
                        // to the service itself, carrying the url, the autoplay flag and the
                        // pending intent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFilePath(), false, true, pendingResult);
                        }
                        else {
                            intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", getCurrentFilePath());
                            intent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", true);
                            intent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY_INTENT", pendingResult);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                // Download the file to the cache
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFilePath(), false);
                }
                else {
                    // Same fallback as case 11 but with autoplay false and no pending intent.
                    intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel the download
                if (audioCacheService != null) {
                    // Cancel has no fallback: without a bound cache service the choice does
                    // nothing.
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;
            case 15:
                // Play using the default play mode
                startPlayback(playMode);
                break;
            case 16:
                // Pause applies only when the service is on this exact track.
                if (isCurrentTrackActive()) {
                    // Pause the current audio playlist
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop applies when the service has this playlist, whichever of its tracks is
                // playing.
                if (isPlaylistActive()) {
                    // Stop any audio playlist that might be playing
                    intent = new Intent("com.BrimeVik.LDSHymns.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind to the beginning
                if (isPlaylistActive()) {
                    // The service seeks to zero, the saved position of the playlist's current item
                    // (which may differ from the displayed one) is reset in the cache, and the
                    // slider is reset only when the displayed track is the active one.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        // Reset the saved position of the current item
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    // getSeekBar fills the seekBar field when it is null, so the field used on the
                    // next line is the looked-up view.
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        // Reset both the slider and the current time text above it to zero
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 14:
                // Stream the file
                startPlayback(PlayerType.STREAM);
                break;
            case 19:
                // Delete the downloaded file
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFilePath());
                }
                else {
                    intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Handles the options menu; every branch returns true except the default, which defers to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String title;
        int id = item.getItemId();
        switch (id) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Jumps to the service's current index in the shared playlist; a toast explains why
            // when there is no playlist or the index is -1.
            case R.id.goto_current_track:
                int errorMessageId;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    }
                    errorMessageId = R.string.no_current_track;
                }
                else {
                    errorMessageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                return true;

            // Same download path as context item 12, including the service-intent fallback.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFilePath(), false);
                }
                else {
                    // Start the audio cache service
                    intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;

            // Share text is the item title, an optional parenthesised part, a space and the url.
            // Example: artist A, album B, unparsable year gives "T (A, B) url"; with only a year
            // that fails to parse the parentheses are left empty, as "T () url".
            case R.id.share:
                title = "";

                if (playlist != null) {
                    // Show the current track info
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        String creator = audioItem.artist;
                        String collection = audioItem.album;
                        String date = audioItem.year;
                        boolean hasCreator = creator != null && creator.length() > 0;
                        boolean hasCollection = collection != null && collection.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasCreator || hasCollection || hasDate) {
                            title += " (";
                            if (hasCreator) {
                                title += creator;
                                if (hasCollection) {
                                    title += ", " + collection;
                                }
                                if (hasDate) {
                                    // DateParser.parse may give null; the date part is then left
                                    // out and only a parsed date is formatted, abbreviated for the
                                    // current locale.
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasCollection) {
                                title += collection;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += audioItem.url;
                    }
                }
                else {
                    // Show the title of this activity
                    title = this.getTitle().toString();
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;

            // Same steps as context item 18.
            case R.id.rewind:
                // Rewind to the beginning
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        // Reset the saved position of the current item
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        // Reset both the slider and the current time text above it to zero
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                // Stop the entire playlist
                if (isPlaylistActive()) {
                    intent = new Intent("com.BrimeVik.LDSHymns.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.delete:
                // Delete the downloaded file
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFilePath());
                }
                else {
                    intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The goto item is shown only when the service has this playlist, its current index is not -1
     * and it differs from the displayed track; for example, displayed 2 with service current 5
     * shows it, while displayed 5 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean thisPlaylistIsInProcess = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(thisPlaylistIsInProcess && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        // The download items need the flag, a bound cache service and a playlist; otherwise all
        // three are hidden. Cancel here counts QUEUED as well as DOWNLOADING, while
        // updateDownloadMenuItems checks DOWNLOADING alone.
        if (isDownloadEnabled && audioCacheService != null && playlist != null) {
            String filePath = getCurrentFilePath();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canDownload = audioItem != null && audioItem.hasUrl() && !audioCacheService.isCached(filePath);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(filePath));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(filePath));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentFilePath()));
            }
        }
        else {
            // Hide menu items that depend on the service being available
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate; onStart then shows the saved track.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A new intent replaces the current one; the playlist is replaced only if the manager returns
     * one, and an extra of -1 keeps the displayed track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Update the current intent and current playlist
        if (intent != null) {
            setIntent(intent);

            // Get the current playlist.
            Playlist currentPlaylist = Podcast34456_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            // Get a new track index to display
            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
                showTrack(intentTrackIndex);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Determine whether the parent may be navigated to directly
     */
    protected boolean isParentReachable() {
        // The result comes from the shared static parentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load the ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Finds the slider on first use and stores it in seekBar; callers then use the field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Connection to the audio service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder carries a reference to the service; if that yields null the method returns
        // and serviceBound stays false.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // Set up the seek bar and display total time
            refreshSeekBar();

            // Reconciles playlists. Same playlist: adopt the service's object so both share one
            // current index and state. Different and the service's list is Preparing, Playing or
            // Paused: leave it alone. Otherwise, or when the service list is null or empty, hand
            // this playlist to the service with player type 2.
            if (playlist != null) {
                // Replace the playlist with the one from the service if they
                // are in fact the same.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    }
                    else {
                        if (serviceList.playbackState == AudioService.PlaybackState.Preparing ||
                                serviceList.playbackState == AudioService.PlaybackState.Playing ||
                                serviceList.playbackState == AudioService.PlaybackState.Paused) {
                            // The service playlist is active; leave it alone
                        }
                        else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    // Give the service this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Makes onPrepareOptionsMenu run again so the goto item reflects the now-known
                // service state.
                supportInvalidateOptionsMenu();

                // Synchronize the UI to the state of the service
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Make sure this is the current item
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameTrack(audioService.getCurrentItem())) {
                        // A paused current track flashes its time.
                        startBlinking();
                    }
                }
            }
            else {
                // With no playlist of its own, the screen adopts the service's list when it has
                // items, player type 2, and either names this class as owner or has a folder
                // string found in this class's name; it then shows the service's current track.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 && audioService.playerType == 2) {
                    String activityClassName = Podcast34456_Episode.this.getClass().getName();
                    if (activityClassName.equals(serviceList.ownerClassName) || activityClassName.contains(serviceList.folder)) {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only clears the reference and flag; serviceBindRequested stays set, so onStart does not
        // bind again and onStop still unbinds. Under Android rules the binding remains and
        // onServiceConnected runs again if the service comes back.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
            serviceBound = false;
        }
    };

    /**
     * Applies audio service broadcasts to the controls; only state changes for this very track
     * drive the buttons and slider.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Acts only when the broadcast has player type 2 and its item is this playlist's
            // current item at trackIndex. Any other state change, including one for another track,
            // resets the slider to zero, shows play and stops blinking.
            if ("com.BrimeVik.LDSHymns.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.STATE");
                int playerType = intent.getIntExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);
                AudioItem updatedItem = intent.getParcelableExtra("com.BrimeVik.LDSHymns.extra.CURRENT_ITEM");

                // Only update the controls when this episode is the current track
                if (playerType == 2 &&
                        playlist != null &&
                        updatedItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        updatedItem.isSameTrack(playlist.getCurrentItem())) {
                    // An unknown or null state name makes valueOf throw, as it does for any Java
                    // enum.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        // Update the seek bar and start the progress updater
                        refreshSeekBar();

                        stopBlinking();

                        // Show the state of the download cache
                        String filePath = getCurrentFilePath();
                        // resolveCacheStatus prefers the cache's own state for the file and falls
                        // back to PLAYING only when the cache reports NONE.
                        CacheItem.CacheState cacheState = resolveCacheStatus(filePath, CacheItem.CacheState.PLAYING);
                        showCacheStatus(cacheState);
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();

                        // Show the state of the download cache
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        // Clear the seek bar
                        resetSeekBar();

                        stopBlinking();

                        // Show the state of the download cache
                        String filePath = getCurrentFilePath();
                        CacheItem.CacheState cacheState = resolveCacheStatus(filePath, CacheItem.CacheState.STOPPED);
                        showCacheStatus(cacheState);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        // Initializing playback
                        stopBlinking();

                        if (playlist != null) {
                            // See if we are streaming it to use a friendlier message
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.hasUrl() && (audioCacheService == null || !audioCacheService.isCached(item.url))) {
                                // Buffering is shown only for a url not yet in the cache, or when
                                // the cache service is unbound.
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Only Playing can change whether the goto item should show.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        // The current audio track has changed.
                        updateGotoTrackVisibility();
                    }
                }
                else {
                    resetSeekBar();
                    // Show the play button
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.BrimeVik.LDSHymns.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the current time text and slider
                String filePath = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILE");
                // Position updates for other files are ignored; for this file both the slider and
                // the time are moved, and the position is stored in the cache so it can be
                // restored later.
                if (isCurrentFile(filePath)) {
                    int seekPosition = intent.getIntExtra("com.BrimeVik.LDSHymns.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    // Update the cache service
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filePath, seekPosition);
                    }
                }
            }
            else if ("com.BrimeVik.LDSHymns.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // We do not care about the now-playing text
            }
            else if ("com.BrimeVik.LDSHymns.broadcast.TRACK_CHANGED".equals(action)) {
                // The index of the current track has changed.
                int newTrackIndex = intent.getIntExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", -1);
                // Follows the service when it moves to another track of this playlist.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.BrimeVik.LDSHymns.broadcast.ERROR".equals(action)) {
                // An error has occurred playing the file.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Connection to the cache service; cacheBound is set even if the reference turns out null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Switches to the shared cache file before merging this podcast's file into it,
                // the same order onStart uses when already bound.
                audioCacheService.changeFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast34456_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Show the cached status of this track
                        updateCacheStatus(item.url);

                        // Restore the saved position unless this track is the one the service is on
                        boolean isServiceTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (!isServiceTrack) {
                            restoreCachedProgress(item.url);
                        }
                    }
                    // The menu items depend on cache state, so they are recomputed once the cache
                    // is available.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
            cacheBound = false;
        }
    };

    /**
     * Every action except LOADED is handled only when its url matches getCurrentFilePath; since
     * that returns an empty string when no item is shown, the non-empty check keeps such
     * broadcasts from matching.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.LOADED".equals(action)) {
                // The current file's status may have changed because the cache just loaded
                String fileName = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILENAME");
                // Only the two cache files this screen loads are of interest; LOADED broadcasts
                // for other files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast34456_cache.dat"))) {
                    updateDownloadMenuItems();
                }
                return;
            }

            if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filePath = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
                    updateDownloadMenuItems();
                }
                return;
            }

            if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.BrimeVik.LDSHymns.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are treated alike: the progress bar is hidden
                // and the file is marked downloaded.
                String filePath = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    // Record the downloaded status, with the current position if known
                    if (audioCacheService != null && playlist != null) {
                        // -1 stands for unknown here; then only the state is recorded, leaving the
                        // stored position as it was.
                        int position = audioService != null ? audioService.getPosition() : -1;
                        if (position != -1) {
                            audioCacheService.setProgressAndState(filePath, position, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setState(filePath, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
                return;
            }

            if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.DELETED".equals(action)) {
                String filePath = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
                    // Show the message so the user knows that something was deleted
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The fields are read when the runnable runs, 4.5 seconds later, not when
                        // it is posted; playing or paused wins over the cache state, and if onStop
                        // has nulled both services only the menu items are updated, which hides
                        // them.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        // Show the current cache state.
                                        CacheItem.CacheState state = audioCacheService.getState(getCurrentFilePath());
                                        showCacheStatus(state);
                                    }
                                }
                                else if (audioCacheService != null) {
                                    // Show the current cache state.
                                    CacheItem.CacheState state = audioCacheService.getState(getCurrentFilePath());
                                    showCacheStatus(state);
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }
                    // Let the user know that the file was deleted
                    Toast.makeText(Podcast34456_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }

            if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.CANCELLED".equals(action)) {
                // This file's download was cancelled
                String filePath = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
                    // The status line shows the cancelled state and the menu items are recomputed.
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
                return;
            }

            if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.ERROR".equals(action)) {
                // The file did not download
                String filePath = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
                    // Indicate that we failed, replacing any progress message
                    String message = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.ERROR_MESSAGE");
                    // A non-empty message from the service replaces the generic error text.
                    if (message != null && message.length() > 0) {
                        // Display the specified message
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
                return;
            }

            if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This file's state in the cache has changed
                String filePath = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILE");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
                    String state = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.STATUS");
                    if (state != null) {
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);
                        showCacheStatus(cacheState);
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
        }
    }

    /**
     * Shows byte-level progress for the displayed file; only PROGRESS, CANCELLED and ERROR are
     * handled, and DOWNLOADED goes unhandled here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BrimeVik.LDSHymns.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Show a friendly message as the download progresses
                String filePath = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
                    long progress = intent.getLongExtra("com.BrimeVik.LDSHymns.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.BrimeVik.LDSHymns.extra.TOTAL_BYTES", 0);
                    // When the total is known both counts are shown along with the bar; when max
                    // is zero or less, only the downloaded amount is shown and the bar is left as
                    // it was.
                    if (max > 0) {
                        // The size of the file is included so show a more meaningful download message.
                        setStatusMessage(TimeFormatter.formatProgressOfTotal(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Update the progress bar
                        int progressValue = TimeFormatter.toKiloBytes(progress);
                        // ProgressBar takes ints, so both byte counts go through toKiloBytes,
                        // which puts max and progress in the same units.
                        int maxValue = TimeFormatter.toKiloBytes(max);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxValue);
                            downloadProgress.setProgress(progressValue);
                            // The bar hides itself once progress reaches max in kilobytes; for
                            // example, if the counts convert to 500 and 1000 it sits at half and
                            // shows, and at 1000 of 1000 it hides.
                            downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
                return;
            }
            if ("com.BrimeVik.LDSHymns.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
                return;
            }
            if ("com.BrimeVik.LDSHymns.FileDownloader.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
                    // Indicate that the file failed to download
                    String message = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.ERROR_MESSAGE");
                    // As in the cache receiver, a non-empty message replaces the generic error
                    // text; the bar is hidden in both cases.
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Each tick applies blinkVisible to the current time and then flips it. Starting from false,
     * the first tick hides the time and the next shows it. Nothing happens until the time view has
     * been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Visibility is restored after stopping so a blink that ended on INVISIBLE does not leave the
     * time hidden; nothing happens before the time view is looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Always looks the slider up again and reinstalls its listener. If the service is prepared and
     * on this playlist and track, the live duration and position are shown; otherwise the cache's
     * stored position is shown, or zero. Nothing happens while the slider or the audio service is
     * missing.
     */
    private void refreshSeekBar() {
        boolean thisPlaylistIsInProcess = false;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == this.trackIndex) {
                thisPlaylistIsInProcess = true;
            }

            if (audioService.isPrepared() && thisPlaylistIsInProcess) {
                // The max is set before any progress, since a SeekBar clamps progress to its
                // current max.
                seekBar.setMax(audioService.getDuration());
                int currentSeekTime = audioService.getPosition();
                if (currentSeekTime > 0) {
                    seekBar.setProgress(currentSeekTime);
                    setCurrentTime(TimeFormatter.format(currentSeekTime));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime > 0) {
                    setTotalTime(TimeFormatter.format(totalTime));
                }
                else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Update progress every second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Use the cache service to determine the current position in the file, if known.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.url);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // There is no record of the progress. Reset both the slider and the current time text to zero
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // There is no record of the progress. Reset the slider to zero
                    seekBar.setProgress(0);
                }
            }

            // Set up a change listener on the seek bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Update the current time and optionally seek to the selected time
                    if (fromUser && audioService != null) {
                        boolean thisPlaylistIsInProcess = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (thisPlaylistIsInProcess) {
                            // Tell the service to seek.
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                        // Tell the cache service to save the position
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFilePath(), progress);
                        }
                    }
                }
            });

            // Make sure the play or pause button is visible
            updatePlayPauseButtons(audioService != null && audioService.isPlaying() && thisPlaylistIsInProcess);
        }
    }

    /**
     * Reposts itself every second while the service plays; it stops once the service is paused or
     * stopped, or once onStop has nulled seekBar. Position 0 or less shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // The progress slider is visible and the player is active (either playing or paused)
                boolean thisPlaylistIsInProcess = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                if (thisPlaylistIsInProcess) {
                    // Update the progress slider
                    int currentSeekPosition = audioService.getPosition();
                    if (currentSeekPosition > 0) {
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTime(TimeFormatter.format(currentSeekPosition));
                    }
                    else {
                        // Move the slider to the home position and set the current time text to zero
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Update again after another delay
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private void pausePlayback() {
        // Marks the file PAUSED in the cache first, then sends PAUSE to the service, and does both
        // only when the service is on this playlist and this track.
        boolean thisPlaylistIsInProcess = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        if (thisPlaylistIsInProcess) {
            if (audioCacheService != null) {
                // We can now set the status to paused.
                audioCacheService.setState(getCurrentFilePath(), CacheItem.CacheState.PAUSED);
            }
            // Pause the current audio playlist
            Intent intent = new Intent("com.BrimeVik.LDSHymns.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Branches in order: assets play directly; non-live urls play from the cache when cached,
     * stream when the mode is STREAM, or else are downloaded with autoplay. Every playback branch
     * starts at the slider position and stores it in the cache first, so playback resumes where
     * the slider shows.
     */
    private void startPlayback(PlayerType playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Give the service this playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isAsset()) {
                    // Play the local file
                    Intent intent = new Intent("com.BrimeVik.LDSHymns.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 2);

                    // Set the current audio track position
                    int seekPosition = getSeekProgress();
                    intent.putExtra("com.BrimeVik.LDSHymns.extra.SEEK_TO", seekPosition);

                    // Set the seek position
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.url, seekPosition);
                    }

                    // Show the state of the download cache
                    showCacheStatus(CacheItem.CacheState.PLAYING);

                    startAndBindAudio(intent);
                    return;
                }

                if (!item.type.isLiveStream() && item.hasUrl()) {
                    // All url branches need the cache service, so without it the user gets a toast
                    // and nothing starts.
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (audioCacheService.isCached(item.url)) {
                        // The file exists in the cache so play the local file
                        Intent intent = new Intent("com.BrimeVik.LDSHymns.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 2);

                        // Set the current audio track position
                        int seekPosition = getSeekProgress();
                        intent.putExtra("com.BrimeVik.LDSHymns.extra.SEEK_TO", seekPosition);

                        // Set the seek position
                        audioCacheService.setProgress(item.url, seekPosition);

                        // Already streaming this same item shows STREAMING; otherwise a cached
                        // file shows PLAYING.
                        CacheItem.CacheState status = audioService != null && item.isSameTrack(audioService.getCurrentItem()) && audioService.isStreaming()
                                ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                        // Show the state of the download cache
                        showCacheStatus(status);

                        startAndBindAudio(intent);
                        return;
                    }

                    if (playMode == PlayerType.STREAM) {
                        // Stream the file immediately.
                        Intent intent = new Intent("com.BrimeVik.LDSHymns.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 2);

                        // Set the current audio track position
                        int seekPosition = getSeekProgress();
                        intent.putExtra("com.BrimeVik.LDSHymns.extra.SEEK_TO", seekPosition);

                        // Set the seek position
                        audioCacheService.setProgress(item.url, seekPosition);

                        // The reverse of the cached case: STREAMING unless the service is already
                        // on this item and not streaming.
                        CacheItem.CacheState status = audioService != null && item.isSameTrack(audioService.getCurrentItem()) && !audioService.isStreaming()
                                ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;

                        // Show the state of the download cache
                        showCacheStatus(status);

                        startAndBindAudio(intent);
                        return;
                    }

                    // When canDownload is false, for example the file is already queued, the
                    // method returns without starting anything.
                    if (canDownload(item.url)) {
                        if (item.url != null && item.url.length() > 0) {
                            // Start downloading the file to the cache.
                            if (StorageUtils.isStorageAvailable()) {
                                // Synchronize the cache with the current progress
                                audioCacheService.setProgress(item.url, getSeekProgress());
                                // The episode plays once it is in: the cache service then fires this intent.
                                PendingIntent playWhenDone = Podcast34456.buildPlayIntent(this, playlist, trackIndex, item.title, UniqueIdGenerator.next());
                                // startDownload reports failure through its return value, which
                                // becomes a toast here.
                                if (!audioCacheService.startDownload(item.url, false, true, playWhenDone)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * startService comes first so the service keeps running after unbinding; the bind is requested
     * only when not yet connected, and an already connected screen just refreshes its slider.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            // Bind to the audio service
            serviceBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else {
            // Already bound so set up the seek bar and display total timing
            refreshSeekBar();
        }
    }

    /**
     * Returns the url of the displayed item, or an empty string when there is no playlist or item;
     * the receivers and isCurrentFile require a non-empty path, so the empty string matches no
     * broadcast.
     */
    private String getCurrentFilePath() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }

        return "";
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Returns 0 when the slider cannot be found.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Zeroes the slider and the time text; the max is left unchanged.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Make sure the current time is reset to 0:00
        setCurrentTime("0:00");
    }

    private void updateGotoTrackVisibility() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            // True when the service has this playlist and its current index differs from the
            // displayed track, or when there is no playlist; the menu is invalidated only on a
            // real change.
            boolean canActivate = audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (visible != canActivate) {
                gotoTrackItem.setVisible(canActivate);
                // Update the UI
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same visibility rules as onPrepareOptionsMenu, except that cancel needs DOWNLOADING exactly;
     * supportInvalidateOptionsMenu runs only if some item actually changed, avoiding redraws on
     * every progress broadcast.
     */
    private void updateDownloadMenuItems() {
        boolean shouldUpdate = false;
        if (audioCacheService != null && playlist != null) {
            String filePath = getCurrentFilePath();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean canDownload = audioItem != null && audioItem.hasUrl() && !audioCacheService.isCached(filePath);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisibility = canDownload && canDownload(filePath);
                if (visible != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    shouldUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisibility = canDownload && audioCacheService.getState(filePath) == CacheItem.CacheState.DOWNLOADING;
                if (visible != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    shouldUpdate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisibility = audioCacheService.isCached(getCurrentFilePath());
                if (visible != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    shouldUpdate = true;
                }
            }
        }
        else {
            // Disable menu items related to downloading
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                shouldUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                shouldUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                shouldUpdate = true;
            }
        }

        if (shouldUpdate) {
            // Update the UI
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Playing shows pause, hides play and routes container taps to pause; not playing does the
     * reverse.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Redraws everything for item i. Returns without change when there is no playlist or
     * getItem(i) gives null.
     */
    private void showTrack(int i) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(i);
        if (item == null) {
            return;
        }
        // Set before any helper runs, because getCurrentFilePath and the track checks all read
        // trackIndex.
        trackIndex = i;
        String title = item.title;
        String description = item.description;
        String date = "";
        if (item.year != null && item.year.length() > 0) {
            Date d = DateParser.parse(item.year);
            Date now = new Date();
            if (d != null) {
                // A parsed date becomes relative text such as an abbreviated "days ago"; an
                // unparsable value is shown as the raw string.
                date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                // The date could not be parsed, so use the value from the file.
                date = item.year;
            }
        }
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Shown 1-based: index 0 in a 12-item playlist gives 1 and 12 to the x_of_y string.
            String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackInfo);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else if (textView != null) {
            textView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description string instead.
            textView.setText(description == null ? getString(R.string.no_description) : description);
        }

        // Update the optional artist text
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View ruler = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (ruler != null) ruler.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (ruler != null) ruler.setVisibility(View.GONE);
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Show the state of the download cache
        updateCacheStatus(item.url);

        // Hide the progress bar unless a download is in progress.
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getState(item.url) : CacheItem.CacheState.NONE;
        if (status != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Show the saved position
        restoreCachedProgress(item.url);

        // Display the total time if known
        if (item.duration > 0) {
            // item.duration is scaled by 1000 into the unit used for slider positions; 90 becomes
            // 90000 for both the total time and the slider max.
            setTotalTime(TimeFormatter.format(item.duration * 1000));
            if (getSeekBar() != null) {
                // Set the max based on the item's duration.
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoTrackVisibility();

        updateDownloadMenuItems();

        // Applies the service's current state with the same per-state steps as the STATE_CHANGED
        // handler.
        if (audioService != null) {
            // Update the UI based on the last known playback state
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                // Show the current time
                refreshSeekBar();

                stopBlinking();

                // Show the state of the download cache
                String filePath = getCurrentFilePath();
                CacheItem.CacheState cacheState = resolveCacheStatus(filePath, CacheItem.CacheState.PLAYING);
                showCacheStatus(cacheState);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();

                // Show the state of the download cache
                showCacheStatus(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                // Clear the seek bar
                resetSeekBar();

                stopBlinking();

                // Show the state of the download cache
                String filePath = getCurrentFilePath();
                CacheItem.CacheState cacheState = resolveCacheStatus(filePath, CacheItem.CacheState.STOPPED);
                showCacheStatus(cacheState);
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                // Initializing playback
                stopBlinking();

                if (playlist != null) {
                    // See if we are streaming it to use a friendlier message
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.hasUrl() && (audioCacheService == null || !audioCacheService.isCached(item2.url))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }

        // Analytics name; the result is not used
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityHelper.getAppName(this, appIndex)).append(")");
    }

    /**
     * Return a value indicating whether the current file can be downloaded.
     * @param filePath The file to be downloaded.
     * @return True if the file can be downloaded, false otherwise.
     */
    private boolean canDownload(String filePath) {
        if (audioCacheService == null) {
            return false;
        }
        // Downloadable unless the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; false
        // whenever the cache service is unbound.
        CacheItem.CacheState status = audioCacheService.getState(filePath);
        return status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Streamable unless STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED; QUEUED still allows
     * streaming. False when the cache service is unbound.
     */
    private boolean canStream(String filePath) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getState(filePath);
        return status != CacheItem.CacheState.STREAMING &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING &&
                status != CacheItem.CacheState.PAUSED;
    }

    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Narrower than isPlaylistActive: the service must also be on the displayed track.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * Null, empty or other paths are false, which also keeps the empty path from
     * getCurrentFilePath from matching.
     */
    private boolean isCurrentFile(String filePath) {
        return filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath());
    }

    /**
     * False when the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String filePath) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getState(filePath);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Skips ids already present, so a repeated condition cannot add the same entry twice.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Does nothing while the cache service is unbound, leaving the previous status text.
     */
    private void updateCacheStatus(String filePath) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getState(filePath);
            showCacheStatus(status);
        }
    }

    private void restoreCachedProgress(String filePath) {
        if (audioCacheService != null) {
            int playPosition = audioCacheService.getProgress(filePath);
            // A stored position of 0 or less leaves the slider and time untouched.
            if (playPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(playPosition);
                    setCurrentTime(TimeFormatter.format(playPosition));
                }
            }
        }
    }

    private void showCacheStatus(CacheItem.CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the line; every other state shows its own display text.
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                // The stopped and ready states show no text.
                statusText.setText("");
            }
            else {
                statusText.setText(cacheState.getDisplayText(this));
            }
        }
    }

    /**
     * The cache's state wins unless it is NONE. Example: cache DOWNLOADED with player PLAYING
     * shows DOWNLOADED; cache NONE with player STOPPED shows STOPPED. An unbound cache service
     * counts as NONE.
     */
    private CacheItem.CacheState resolveCacheStatus(String filePath, CacheItem.CacheState playerStatus) {
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getState(filePath) : CacheItem.CacheState.NONE;
        if (status != CacheItem.CacheState.NONE) {
            return status;
        }
        return playerStatus;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls and header backgrounds unchanged; the text color
        // is applied either way.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(swatchColor);
            }
            LinearLayout llDate = (LinearLayout) findViewById(R.id.episode_header);
            if (llDate != null) {
                llDate.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int color) {
        // -1 asks for the toolbar theme's text color; if the theme attribute resolves to 0,
        // toolbarTextColor keeps its last value.
        if (color == -1) {
            // Use the theme's toolbar text color
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarPopupTheme = ThemeUtils.getThemedContext(this, toolbarTheme);
                color = ThemeUtils.getTextColor(toolbarPopupTheme);
                toolbarTextColor = color;
            }
        }
        else {
            // Use the palette's toolbar text color
            toolbarTextColor = color;
        }
        // The same color tints the play and pause icons and colors the time, status, track and
        // date texts.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(toolbarTextColor);
        }
        TextView status_text = (TextView) findViewById(R.id.status_text);
        if (status_text != null) {
            status_text.setTextColor(toolbarTextColor);
        }
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(toolbarTextColor);
        }
        TextView track_text = (TextView) findViewById(R.id.track_text);
        if (track_text != null) {
            track_text.setTextColor(toolbarTextColor);
        }
        TextView date_text = (TextView) findViewById(R.id.date_text);
        if (date_text != null) {
            date_text.setTextColor(toolbarTextColor);
        }
    }
}
