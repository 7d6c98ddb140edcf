/*
 * Shows one playlist of audio tracks in a RecyclerView above a playback bar, and drives playback
 * through a bound AudioService that reports back through local broadcasts handled by
 * AudioServiceReceiver and through progressUpdater polling once a second. The playlist is either
 * built at once from resource arrays or, when expandable, loaded, expanded and saved as a JSON
 * file by Audio391183_PlaylistManager, whose results also arrive as local broadcasts. onStart
 * binds the service and registers the receivers; onStop saves the playlist, unbinds and
 * unregisters; onServiceConnected decides whether the activity's playlist or the service's copy is
 * the one in use. Context menu entries on each track set sounds after permission checks, share,
 * download, or open a track-info dialog filled by background lookups. Shuffle and repeat modes
 * live in shared preferences and are written into both the activity's playlist and the service's.
 */
package com.BrimeVik.LDSHymns;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;

public class Audio391183 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.EpisodeClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * Name of the shared-preferences file opened by getPrefs, where the shuffle and repeat modes
     * persist under PLAYLIST_MODE and REPEAT_MODE. The list scroll position and playback state go
     * to the activity's own getPreferences file instead, so the two sets of keys never mix.
     */
    private static final String AUDIO_ACTIVITY_NAMESPACE = "com.BrimeVik.LDSHymns.AudioActivity";

    private static boolean ready = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView      recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays -1 until onCreate asks ActivityHelper for it. Both share paths pass it to
     * ActivityHelper.getAppName when no track text can be built.
     */
    int appIndex = -1;

    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view while the dialog shows, onCreate restores it, updateTrackInfoViews applies it
     * after layout, and showTrackInfo resets it to 0 so that each new track opens at the top.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold what the info dialog displays. setTrackInfo writes them and
     * updateTrackInfoViews reads them. They travel through the saved instance state, so a
     * recreated activity can rebuild the dialog without a new lookup.
     */
    String trackInfoTitle;

    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info lookup is running. It is set before showDialog(3) and cleared by
     * showTrackInfo, clearTrackInfo, the progress dialog's cancel and onDestroy. It is saved as a
     * parcelable, so when onCreate finds it the activity counts as resuming and the playlist load
     * uses a max age of 0.
     */
    AudioItem pendingTrackItem;

    /**
     * Running lookup task, kept so that cancelling the progress dialog and onDestroy can call
     * cancel(true) on it; null when no lookup is in flight.
     */
    MetadataLoader trackInfoLoader;

    /**
     * URL whose metadata lookup last failed. The fetch listener callbacks write it and it is saved
     * across recreation. isNewFailedUrl compares against it, so a live stream that failed once
     * gets the dialog with empty metadata instead of a second network query.
     */
    volatile String lastFailedUrl;

    /**
     * True while dialog 2 is on screen; the dialog's OK and cancel handlers clear it. onCreate
     * restores it, and while it is set the playlist load there passes a max age of 0 instead of
     * one day.
     */
    boolean showingTrackInfo;

    private AudioCacheControl pendingLoader;

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending the suffix.
     */
    private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl. A live track with a null URL
     * therefore skips the stream query and gets empty metadata, and so does the same URL again
     * right after a failure.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio391183.parentChecker.isReachable(this, "material");
    }

    private MenuItem refreshMenuItem;
    private boolean playlistExpandable; // determines play list refresh menu option visibility, if any

    /**
     * Whether the options menu keeps the refresh item; onCreateOptionsMenu reads it. It is set
     * whenever the playlist is expandable and is carried through the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that startRefreshAnimation ran before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it sees the flag. It is saved across recreation,
     * so the spinner of an expansion still running comes back.
     */
    private boolean progressPending;

    /**
     * Playlist that the list and the controls work on. It stays null until it is built from
     * resources in onCreate or delivered by the playlist manager. onServiceConnected replaces it
     * with the service's own copy when both describe the same playlist.
     */
    private Playlist playlist;

    private int toolbarColor;               // color of the toolbar if so
    /**
     * Both tints are replaced in applyThemeColors. When a toolbar theme exists, inactiveTint ends up
     * holding the color from ThemeUtils.getInactiveColor.
     */
    private int defaultTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /**
     * Each flag gates one context menu entry and is checked again when that entry is chosen; all
     * of them start true.
     */
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /**
     * When set, onCreateOptionsMenu forces the share item onto the toolbar; when clear, it removes
     * the item.
     */
    private boolean shareMenuVisible = true;

    /**
     * While this is set and no autoPlayTrack is pending, refreshPlaylistView and
     * onServiceConnected start track 0. Both clear it after acting, and onCreate clears it on
     * every creation.
     */
    private boolean refreshPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is absent and is saved
     * across recreation. Several paths compare it with the no_track string to decide whether the
     * service's now-playing text may replace it.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so quick mode toggles replace the text of
     * one toast instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Runs on a background thread and brings the cache record of each playlist track in line with
     * the files on storage and, when the audio service is bound, with its playback state.
     * doInBackground returns whether any record changed, and onPostExecute then redraws the list.
     * activity must be assigned before execute, because doInBackground reads it without a null
     * check.
     */
    @SuppressWarnings("unchecked")
    final class CacheSyncTask extends AsyncTask {
        Audio391183 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            // With no playlist or no bound cache service, no record is touched and false comes
            // back.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both flags follow StorageUtils.isStorageAvailable. With storage unavailable,
                // in-use records lose their flag, DOWNLOADED ones drop to NONE, and queued
                // downloads are not restarted.
                final boolean cacheAllowed = StorageUtils.isStorageAvailable();
                final boolean downloadQueuedTracks = StorageUtils.isStorageAvailable();

                if (activity.audioService != null) {
                    // Playback states are taken from the service only when it is playing this same
                    // playlist. Otherwise currentItem is AudioItem.empty() and no track counts as
                    // current.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();

                    // Cancellation is checked once per track, so cancel(true) from onStop ends the
                    // loop between tracks; records already changed stay changed.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String url = item.url;
                            boolean currentTrack = item.isSameTrack(currentItem);

                            // Brings the record in line with its file. An in-use record whose file
                            // is gone, or any in-use record while storage is unavailable, loses
                            // the in-use flag. A DOWNLOADED record not yet in use becomes in use
                            // when its file exists and otherwise returns to NONE. Example:
                            // DOWNLOADED, storage available, file deleted by hand gives NONE and
                            // updated = true.
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.inUse) {
                                    if (!cacheAllowed || !activity.isCachedFile(cacheItem.fileName)) {
                                        // remove cached item from DB, but not from the file system

                                        activity.audioCacheService.setInUse(url, false);

                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setInUse(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With downloadQueuedTracks set, tracks left QUEUED are queued for
                                // download again. Live streams and items that cannot be downloaded
                                // are skipped.
                                if (downloadQueuedTracks && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !currentTrack) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);

                                        updated = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: playing while
                            // streaming gives STREAMING, playing otherwise gives PLAYING, and
                            // paused gives PAUSED. Any other service state leaves the record as it
                            // is and does not count as a change.
                            if (isCurrentPlaylist && currentTrack) {
                                CacheItem.CacheState cacheState = null;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                if (cacheState != null) {
                                    activity.audioCacheService.setState(url, cacheState);

                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // without the audio service, cache states can't be reset to STOPPED

                    final int trackCount = activity.playlist.size();

                    // Same file check as in the branch above, without the queue and playback-state
                    // handling.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String url = item.url;

                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.inUse) {
                                    if (!cacheAllowed || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setInUse(url, false);

                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setInUse(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Autoboxed to Boolean for onPostExecute.
            return updated;
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // doInBackground returns a boolean on every path, so this cast unboxes a non-null
            // value.
            Boolean resultBool = (Boolean)resultObj;

            // A cancelled task leaves the list as it is. Otherwise the whole adapter is redrawn,
            // but only when some record changed.
            if (!isCancelled()) {
                if (resultBool && activity.recyclerView != null) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();

                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Records are written while the loop runs, so a cancelled task has nothing to undo.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * One-shot bridge from an info lookup to showTrackInfo. The dialog text is built from the
     * stored item and empty stream metadata. After the first call both references are dropped, so
     * a late second call returns without touching the activity.
     */
    class TrackInfoCallback implements InfoCallback  {
        private Audio391183 callbackActivity;
        private AudioItem item;

        public TrackInfoCallback(Audio391183 act, AudioItem audioItem) {
            callbackActivity = act;
            item = audioItem;
        }

        @Override
        public final void onInfoLoaded(final TrackInfo info) {
            if (callbackActivity == null) {
                return;
            }

            callbackActivity.showTrackInfo(item, StreamMetadata.empty());

            callbackActivity = null;
            item = null;
        }
    }

    /**
     * Posted to the handler to show the info dialog from the item's own fields. References are
     * dropped after the first run, so it must be posted only once: a second run would dereference
     * a null activity.
     */
    class TrackLoadRunnable implements Runnable {
        private Audio391183 callbackActivity;
        private AudioItem item;

        public TrackLoadRunnable(Audio391183 act, AudioItem audioItem) {
            callbackActivity = act;
            item = audioItem;
        }

        @Override
        public final void run() {
            callbackActivity.showTrackInfo(item, StreamMetadata.empty());

            callbackActivity = null;
            item = null;
        }
    }

    /**
     * Removes the progress dialog on the handler's thread, then drops its activity reference.
     */
    class TrackErrorRunnable implements Runnable {

        private Audio391183 callbackActivity;

        public TrackErrorRunnable(Audio391183 act) {
            callbackActivity = act;
        }

        @Override
        public final void run() {
            callbackActivity.removeDialog(3);

            callbackActivity = null;
        }
    }

    /**
     * Receives the outcome of a live-stream metadata fetch. Success shows the dialog with the
     * metadata. A null result or a ProtocolException records the URL in the enclosing activity's
     * lastFailedUrl and shows the dialog with empty metadata. An IOException records the URL and
     * only removes the progress dialog through the handler.
     */
    class TrackListener implements MetadataFetchTask.FetchListener {
        private Audio391183 callbackActivity;
        private AudioItem item;

        public TrackListener(Audio391183 act, AudioItem audioItem) {
            callbackActivity = act;
            item = audioItem;
        }

        @Override
        public void onMetadataLoaded(StreamMetadata metadata) {
            if (metadata != null) {
                callbackActivity.showTrackInfo(item, metadata);
            } else {
                lastFailedUrl = item.url;

                callbackActivity.showTrackInfo(item, StreamMetadata.empty());
            }
        }

        public void protocolException(ProtocolException e) {
            lastFailedUrl = item.url;

            callbackActivity.showTrackInfo(item, StreamMetadata.empty());
        }

        public void ioException(IOException e) {
            lastFailedUrl = item.url;

            if (callbackActivity.handler != null) {
                callbackActivity.handler.post(new TrackErrorRunnable(callbackActivity));
            }
        }
    }

    /**
     * Builds the screen: wires the playback buttons, sets up the list, and restores dialog and
     * menu state from savedInstanceState. It then loads the playlist file, builds the playlist
     * from resources, or leaves a load that is already running to finish. Binding the service and
     * registering the receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because onStart registers all three receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio391183_activity_title);

        // setInflatedId(NO_ID) lets the inflated controls keep the id from their own layout
        // instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // play and pause are cached fields that updatePlayPauseButtons also fills lazily. Each
        // lookup is skipped when the field is already set, and each listener is set only when the
        // button exists in the layout.
        if (play == null) {
            play = (ImageButton)findViewById(R.id.play);
        }

        if (play != null) {
            play.setOnClickListener(this);
        }

        if (pause == null) {
            pause = (ImageButton)findViewById(R.id.pause);
        }

        if (pause != null) {
            pause.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton nxt = (ImageButton)findViewById(R.id.next);

        if (nxt != null) {
            nxt.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so item updates
        // need not lay out the view itself again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // appIndex is computed only once; -1 means it is not known yet.
        if (appIndex == -1) {
            appIndex = ActivityHelper.getAppIndex(this);
        }

        // True when an info dialog was showing or a lookup was running at save time; either case
        // makes the playlist load below pass a max age of 0.
        boolean resuming;

        if (savedInstanceState != null) {
            resuming = savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = resuming;

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                resuming = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the last status text back into the playback bar before any service state
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // When a load is already running, these restored values are kept as they are; a fresh
            // start recomputes them below.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction") ;
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            resuming = false;
        }

        Intent intent = getIntent();

        // A recreated screen does not start the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; onServiceConnected and refreshPlaylistView start track 0 only
        // while it is set.
        refreshPending = false;

        // No load is running. An expandable playlist is loaded from its saved JSON file with a max
        // age of 86400000 ms (24 × 60 × 60 × 1000, one day) on a normal start, and 0 when
        // restoring the info dialog or a lookup. Any other playlist is built here from the
        // resource arrays and shown at once.
        if (!Audio391183_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio391183_track_types, R.array.Audio391183_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                refreshPlaylistFile(!showingTrackInfo && !resuming ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio391183/playlist_845425_483435_391183";

                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Audio391183_track_files,
                        R.array.Audio391183_track_titles, R.array.Audio391183_track_descriptions, R.array.Audio391183_track_types);

                loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();

                playlist = loadedExpander.build();

                refreshPlaylistView();
            }
        } else {
            // A load is already running. Only a fresh start recomputes the expandable flags, and
            // the list stays empty here until PlaylistManagerReceiver installs the loaded
            // playlist.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio391183_track_types, R.array.Audio391183_track_files);
            }

            // if we resume from a saved state while the playlist is loading

            if (Audio391183_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // Records the display rotation at creation when a display is available.
        if (display != null) {
            startRotationIndex = display.getRotation();
        }

        // -1 means no tint is given, so applyThemeColors derives one from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds AudioService once per start, and bindRequested blocks a second bind while the first
     * connection is still on its way. Each receiver is registered only when its field is null, and
     * onStop unregisters it and nulls the field, so every registration has a matching unregister.
     * The closing updateControls paints the bar with whatever service reference exists;
     * onServiceConnected refreshes it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.BrimeVik.LDSHymns.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; the binder arrives in
            // serviceConnection.onServiceConnected.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // A receiver only sees the actions added to its filter, so any new action tested in
            // one of the onReceive methods must also be added here.
            IntentFilter itf = new IntentFilter("com.BrimeVik.LDSHymns.broadcast.STATE_CHANGED");

            itf.addAction("com.BrimeVik.LDSHymns.broadcast.NOW_PLAYING_TEXT_CHANGED");
            itf.addAction("com.BrimeVik.LDSHymns.broadcast.POSITION_CHANGED");
            itf.addAction("com.BrimeVik.LDSHymns.broadcast.TRACK_CHANGED");
            itf.addAction("com.BrimeVik.LDSHymns.broadcast.ERROR");

            itf.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, itf);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter itf = new IntentFilter("com.BrimeVik.LDSHymns.SetRingtoneService.RINGTONE_SET");

            itf.addAction("com.BrimeVik.LDSHymns.SetRingtoneService.ERROR");

            itf.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, itf);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter itf = new IntentFilter("com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.broadcast.PLAYLIST_LOADED");

            itf.addAction("com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            itf.addAction("com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            itf.addAction("com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            itf.addAction("com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.broadcast.ERROR");

            itf.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, itf);
            }
        }

        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. When the manager reports EXPANDED the
        // expansion runs again and the file load is skipped; when it reports SAVED the file is
        // reloaded with the one-day max age.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus pstat = Audio391183_PlaylistManager.getStatus(this);

            if (pstat == PlaylistStatus.EXPANDED) {
                expandPlaylist();

                return;
            }

            if (pstat == PlaylistStatus.SAVED) {
                refreshPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * True when the service's playlist is the same playlist as this activity's. The receivers,
     * buttons and seek bar act on service state only while this holds.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is saved, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the playlist, cancels the cache task, unbinds the service and unregisters the
     * receivers. Each teardown clears the flag or field that onStart checks, so the next onStart
     * sets everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save that is already running is not started twice.
        if (playlistExpandable && !Audio391183_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the list is not
        // redrawn afterwards.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind was requested and no connection has arrived yet, which
        // also drops that pending binding.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // The title view and seek bar are forgotten, so setTrackTitle and updateControls look them
        // up again after a restart.
        trackTitle = null;
        seekBar = null;

        // Also clears progressPending, so a menu built later does not restart the spinner.
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and playback state to preferences each time the screen
        // leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and drops the references to the track and the service before
        // super.onDestroy.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Request codes 1, 2 and 3 are the storage requests from saveWithPermission and match the
     * ringtone, notification and alarm menu groups. A grant continues with the track saved in
     * pendingTrackIndex; for example, code 2 granted with index 4 sets track 4 as the notification
     * sound. The pending pair is cleared on every path, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio391183_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Negative indexes are ignored; any other index selects and plays that track through
     * playTrack.
     */
    @Override
    public final void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index, and onContextItemSelected decodes both. The info entry
     * needs a non-null track; the ringtone entry also needs hasTelephony.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem current = playlist.getItem(index);

            if (current != null) {
                menu.setHeaderTitle(current.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text for a track. The title comes first, then album, artist and year in
     * brackets, comma-separated and skipping empty parts, then a space and the URL when the item
     * has one. Example: title "Song", no album, artist "A", year "2001", no URL gives "Song (A,
     * 2001)". Without a title the URL alone is used, and the result always passes through the
     * listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String info = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                boolean albumValid;
                boolean artistValid;
                boolean yearValid;

                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                albumValid = album != null && album.length() > 0;
                artistValid = artist != null && artist.length() > 0;
                yearValid = year != null && year.length() > 0;

                if (albumValid || artistValid || yearValid) {
                    title += " (";

                    if (albumValid) {
                        title += album;

                        if (artistValid) {
                            title += ", " + artist;
                        }

                        if (yearValid) {
                            title += ", " + year;
                        }
                    } else {
                        if (artistValid) {
                            title += artist;

                            if (yearValid) {
                                title += ", " + year;
                            }
                        } else {
                            if (yearValid) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }

                info = title;
            } else {
                if (item.url != null && item.url.length() > 0) {
                    info = item.url;
                }
            }
        }

        return getString(R.string.listening_to, info);
    }

    /**
     * Records the request and track index first, because the rationale dialog and
     * onRequestPermissionsResult read them back. Without WRITE_EXTERNAL_STORAGE it either explains
     * and asks, or asks directly using type as the request code, and returns; a grant continues in
     * onRequestPermissionsResult. With the permission, type 1, 2 or 3 maps to ringtone,
     * notification or alarm, and the pair is cleared.
     */
    private void saveWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(Audio391183.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio391183.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // ask the user for permission

                                ActivityCompat.requestPermissions(Audio391183.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            // Any button other than positive falls into the negative case and
                            // drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

                return;
            }

            // ask the user for permission

            ActivityCompat.requestPermissions(Audio391183.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

            return;
        }

        switch (type) {
            case 1:
            {
                saveTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                saveTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                saveTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The item id is the track index from onCreateEpisodeContextMenu; -1 means no index and goes
     * to super. Group 6 starts the info lookup, groups 1 to 4 set sounds or share, groups 11 to 19
     * handle download and playback actions, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            int groupId = item.getGroupId();

            if (groupId != 6) {
                Intent shareIntent = null;
                boolean modified = false;

                // The label lets inner cases leave the outer switch directly. A plain break from
                // the inner switch runs the two calls after it, while a labelled break skips them;
                // both paths end by returning true.
                menuGroups:
                switch (groupId) {
                    case 1:
                    {
                        // A disallowed entry still counts as consumed.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                saveWithPermission(1, index);

                                return true;
                            }

                            // On Android 6 and later without WRITE_SETTINGS, the user is sent to
                            // system settings first. onActivityResult with code 50 then resumes
                            // into saveWithPermission with the same pair.
                            requestWriteSettingsPermission(1, index);

                            return true;
                        }

                        break;
                    }

                    case 2:
                    {
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                saveWithPermission(2, index);

                                return true;
                            }

                            requestWriteSettingsPermission(2, index);

                            return true;
                        }

                        break;
                    }

                    case 3:
                    {
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                saveWithPermission(3, index);

                                return true;
                            }

                            requestWriteSettingsPermission(3, index);

                            return true;
                        }

                        break;
                    }

                    case 4:
                    {
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem current = playlist.getItem(index);

                                if (current != null) {
                                    String text = describeTrack(current);

                                    // An empty description falls back to the app name, as the
                                    // toolbar share item does.
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, ActivityHelper.getAppName(this, appIndex));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND)
                                            .setType("text/plain")
                                            .putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);

                                return true;
                            }
                        }

                        break;
                    }

                    default:
                    {
                        switch (groupId) {
                            // Downloads a track and plays it afterwards. A PLAY intent carrying
                            // the index, playlist id, manager prefix, title and a nested
                            // PendingIntent that reloads the playlist file is wrapped in a
                            // PendingIntent for the cache service. A bound cache service is called
                            // directly; otherwise a DOWNLOAD intent starts it. Live streams and
                            // tracks that cannot be downloaded skip all of this.
                            case 11:
                            {
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(index);

                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        // Fresh request codes from UniqueIdGenerator keep each
                                        // PendingIntent separate. PendingIntents that differ only
                                        // in their extras would otherwise be matched to one
                                        // existing PendingIntent and reuse its extras.
                                        int requestCode = UniqueIdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        final String autoPlayTrackName = track.title;

                                        Intent playIntent = new Intent("com.BrimeVik.LDSHymns.audio.action.PLAY", null, this, AudioService.class);

                                        playIntent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);

                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYLIST_MANAGER_PREFIX", Audio391183_PlaylistManager.getActionPrefix());

                                        if (autoPlayTrackName != null && !autoPlayTrackName.isEmpty()) {
                                            playIntent.putExtra("com.BrimeVik.LDSHymns.extra.TITLE", autoPlayTrackName);
                                        }

                                        Intent loadIntent = Audio391183_PlaylistManager.createLoadIntent(this, "Audio391183_playlist.json");

                                        // The load PendingIntent takes its own fresh request code,
                                        // so it stays separate from the play PendingIntent.
                                        playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0));

                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                        if (autoPlayIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(track.url, false, true, autoPlayIntent);

                                                break;
                                            }

                                            Intent cacheIntent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                            cacheIntent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", track.url);
                                            cacheIntent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                            startService(cacheIntent);

                                            break;
                                        }

                                        // Without a PendingIntent no download starts, and a toast
                                        // reports it.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                                        return true;
                                    }
                                }

                                break menuGroups;
                            }

                            // Queues a plain download without autoplay, either directly or through
                            // a DOWNLOAD intent when the cache service is not bound.
                            case 12:
                            {
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(index);

                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(track.url, false);

                                            return true;
                                        }

                                        Intent intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", track.url);
                                        intent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", false);

                                        startService(intent);

                                        return true;
                                    }
                                }

                                break menuGroups;
                            }

                            // Cancelling needs the bound cache service; there is no intent
                            // fallback.
                            case 13:
                            {
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem track = playlist.getItem(index);

                                    if (track != null) {
                                        audioCacheService.cancelDownload(track.url);

                                        return true;
                                    }
                                }

                                break menuGroups;
                            }

                            // Both ids play the chosen track.
                            case 14:
                            case 15:
                            {
                                playTrack(index);

                                break;
                            }

                            // Pause (16) and stop (17) act only when the service is playing this
                            // playlist and the index is its current track. playerType and the
                            // pending resume are reset first.
                            case 16:
                            {
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 0;

                                    audioService.setAutoStart(false);

                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                                    return true;
                                }

                                break menuGroups;
                            }

                            case 17:
                            {
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 0;

                                    audioService.setAutoStart(false);

                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                                    return true;
                                }

                                break menuGroups;
                            }

                            // Rewinds a track's stored progress. For the service's current track
                            // of this playlist the player also seeks to 0; for any other track
                            // only the cache record is reset, which needs the bound cache service.
                            // The list is redrawn so the shown progress updates.
                            case 18:
                            {
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                        audioService.playerType = 0;

                                        audioService.setAutoStart(false);

                                        audioService.seekTo(0);

                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                                        }

                                        modified = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUrl(index), 0);

                                        modified = true;
                                    }

                                    if (modified) {
                                        RecyclerView.Adapter a = recyclerView.getAdapter();

                                        if (a != null) {
                                            a.notifyDataSetChanged();

                                            return true;
                                        }
                                    }
                                }

                                break menuGroups;
                            }

                            // Deletes the track's cached file, either directly or through a DELETE
                            // intent when the cache service is not bound.
                            case 19:
                            {
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(index);

                                    if (track != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteFile(track.url);

                                            return true;
                                        }

                                        Intent intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", track.url);

                                        startService(intent);

                                        return true;
                                    }
                                }

                                break menuGroups;
                            }

                            default:
                                return super.onContextItemSelected(item);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }
            } else if (playlist != null) {
                AudioItem track = playlist.getItem(index);

                if (track != null) {
                    track.type.isLiveStream();

                    pendingTrackItem = track;

                    showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Dialog 2 shows track info. Its view is kept in trackInfoView so that updateTrackInfoViews
     * and onSaveInstanceState can reach it, and OK or cancel clear showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog; its cancel stops a running lookup and removes the dialog,
     * so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);

                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is filled by updateTrackInfoViews; dialog 3 starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                updateTrackInfoViews(this);
            }
        } else if (id == 3) {
            // For dialog 3, the lookup depends on the source. Live streams query stream metadata,
            // assets are read through an AssetFileDescriptor, and everything else goes through
            // CachedInfoTask by URL. The answers go to the top-level Audio391183* classes: they also keep a
            // bad status page's address, fill artist, album and year, and tell of a lost answer.
            final AudioItem track = pendingTrackItem;

            if (track != null) {
                if (track.type.isLiveStream()) {
                    // Example: a stream URL that failed once sits in lastFailedUrl, so asking
                    // about it again shows the dialog at once with empty metadata instead of
                    // fetching.
                    if (isNewFailedUrl(track.url)) {
                        pendingTrackItem = track;

                        MetadataFetchTask task = new MetadataFetchTask(new Audio391183FetchListener(this, track));

                        trackInfoLoader = task;

                        task.execute(new String[]{track.url});

                        return;
                    }

                    showTrackInfo(track, StreamMetadata.empty());

                    return;
                }

                pendingTrackItem = track;

                InfoCallback callback = new Audio391183TrackInfoCallback(this, track);

                // The asset path joins folder and URL: folder "music" and URL "a.mp3" give
                // "music/a.mp3", and a null or empty folder uses the URL alone. If openFd throws,
                // the lookup state is cleared before the runnable is posted, so no cancel acts on
                // a task that never ran.
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);

                    trackInfoLoader = task;

                    try {
                        String fileName = track.url;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();

                        trackInfoLoader = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Audio391183LoadRunnable(this, track));
                        }

                        return;
                    }
                }

                // Tracks that are neither live streams nor assets are looked up by URL.
                CachedInfoTask task = new CachedInfoTask(callback);

                trackInfoLoader = task;

                task.execute(new String[]{track.url});

                return;
            }

            // With no pending track there is nothing to fetch, so the progress dialog is removed
            // and a toast says so, again through the handler.
            if (handler != null) {
                handler.post(new Audio391183ErrorRunnable(this));
            }
        }
    }

    /**
     * Ends the track-info request that has been answered: there is no task to cancel and nothing
     * to fetch again after a rotation.
     */
    static void clearTrackInfo(Audio391183 owner) {
        owner.trackInfoLoader = null;
        owner.pendingTrackItem = null;
    }

    /**
     * A newly shown track opens the info dialog scrolled to the top.
     */
    static void prepareTrackInfoDialog(Audio391183 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog's view, if it has been made: each section's heading, rule and text are
     * shown together when the value is non-empty and hidden together otherwise. An empty title
     * falls back to track_has_no_title.
     */
    static void updateTrackInfoViews(Audio391183 owner) {
        if (owner.trackInfoView != null) {
            TextView titleText = (TextView) owner.trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                titleText.setText(owner.trackInfoTitle != null && owner.trackInfoTitle.length() > 0 ? owner.trackInfoTitle
                        : owner.getString(R.string.track_has_no_title));
            }

            View artistHeading = owner.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = owner.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) owner.trackInfoView.findViewById(R.id.artist_text);

            if (owner.trackInfoArtist != null && owner.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(owner.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = owner.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = owner.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) owner.trackInfoView.findViewById(R.id.album_text);

            if (owner.trackInfoAlbum != null && owner.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(owner.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = owner.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = owner.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) owner.trackInfoView.findViewById(R.id.year_text);

            if (owner.trackInfoYear != null && owner.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(owner.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = owner.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = owner.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) owner.trackInfoView.findViewById(R.id.shoutcast_text);

            if (owner.trackInfoShoutcast != null && owner.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(owner.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = owner.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = owner.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) owner.trackInfoView.findViewById(R.id.description_text);

            if (owner.trackInfoDescription != null && owner.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(owner.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) owner.trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // restore the scroll position once the dialog is laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, owner.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The share item is forced onto the toolbar when shareMenuVisible is set, and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a pending
     * request in progressPending is honoured now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // get refresh menu item

        if (needRefreshAction) {
            // The item is kept so that startRefreshAnimation and stopRefreshAnimation can swap its
            // action view; a spinner requested earlier starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * SEQUENTIAL is drawn with inactiveTint and SHUFFLE with defaultTint. Any other mode gets the
     * shuffle icon with inactiveTint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        int tint;
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            switch (newMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    tint = inactiveTint;

                    break;
                }

                case SHUFFLE: {
                    tint = defaultTint;

                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    return;
                }
            }

            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF is drawn with inactiveTint. ONE_TRACK switches to the repeat-one icon, and both ONE_TRACK
     * and ALL_TRACKS end with defaultTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        // choose button for current repeat mode and tint it accordingly

        int tint;
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (newMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    tint = inactiveTint;

                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    tint = defaultTint;

                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tint = defaultTint;

                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    return;
                }
            }

            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            default:
                break;

            case R.id.goto_current_track:
            {
                // This item only shows a toast that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
            }

            case R.id.refresh: {
                // Scroll and playback state are saved before the expansion replaces the playlist;
                // expandPlaylist also starts the spinner.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
            }

            case R.id.stop: {
                // Stop goes to the service only when it is bound, but the item counts as handled
                // either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;

                break;
            }

            case R.id.share: {
                // create intent to share

                String text = "";

                // While the service has a track, the text is its now-playing text plus its URL;
                // otherwise the playlist's current item is described through describeTrack. The
                // no_track placeholder is never shared, and empty text falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null) {
                        if (current.hasUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += current.url;
                        }
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();

                    if (trackIndex != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityHelper.getAppName(this, appIndex));
                }

                Intent i = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text);

                startActivity(i);

                handled = true;

                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the current shuffle and repeat modes in their submenus

        MenuItem actionShuffle = menu.findItem(R.id.shuffle_mode);

        if (actionShuffle != null) {
            SubMenu shuffleOptions = actionShuffle.getSubMenu();

            if (shuffleOptions != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                MenuItem item = shuffleOptions.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem actionRepeat = menu.findItem(R.id.repeat_mode);

        if (actionRepeat != null) {
            SubMenu repeatOptions = actionRepeat.getSubMenu();

            if (repeatOptions != null) {
                int id;
                Playlist.RepeatMode rm = getRepeatMode();

                switch (rm) {
                    // An unexpected mode falls into OFF, so the off item is checked.
                    default:
                    case OFF: {
                        id = R.id.repeat_mode_off;

                        break;
                    }

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;

                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;

                        break;
                    }
                }

                MenuItem item = repeatOptions.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the playlist manager's broadcasts. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
     * manager's current playlist with the stored modes, merge it with the service, and redraw the
     * list and icons; LOADED also saves the file and refreshes the controls, and EXPANDED stops
     * the spinner. PLAYLIST_NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // is bound and either has no playlist or holds the same playlist. Example: a
                // service holding a different playlist gives false, so this load leaves the
                // service alone.
                final boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode rm = getRepeatMode();
                final Playlist.ShuffleMode sm = getShuffleMode();

                final Playlist loadedPlaylist = Audio391183_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Whatever modes the loaded playlist carried are replaced by the ones stored
                    // in preferences.
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    mergePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    savePlaylistFile(); // write file to make refresh effect permanent

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateControls();

                    // The paused time display starts blinking again after the reload.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }

                return;
            }

            if ("com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist is then rebuilt from the resource arrays by expansion.
                expandPlaylist();

                return;
            }

            if ("com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode rm = getRepeatMode();
                final Playlist.ShuffleMode sm = getShuffleMode();

                final Playlist loadedPlaylist = Audio391183_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    mergePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();

                return;
            }

            // Only ERROR reaches the status switch; SAVED needs no reaction. The STATUS extra must
            // name a PlaylistStatus constant, because valueOf throws for any other name.
            if (!"com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusTextName = intent.getStringExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.STATUS");

                if (statusTextName != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(statusTextName);

                    switch (ps) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();

                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.BrimeVik.LDSHymns.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.BrimeVik.LDSHymns.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean blinkVisible = false; // toggles the current time text while paused

    /**
     * Updates the playback bar from service broadcasts, but only while the service plays this
     * activity's playlist. STATE_CHANGED updates buttons, title, seek bar and blinking, then
     * redraws the list. POSITION_CHANGED moves the seek bar and time text,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // note: don't handle updates for any non-playing playlist

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.BrimeVik.LDSHymns.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.STATE");

                intent.getIntExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    default: {
                        break;
                    }

                    case Preparing: {
                        // Preparing shows the service's now-playing text and the pause button, and
                        // puts the seek bar and time at zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Stopped blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {
                        // updateControls also restarts the once-a-second progress updates.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        startTimeBlink();

                        break;
                    }
                }

                RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null) {
                    a.notifyDataSetChanged();
                }

                return;
            }

            if ("com.BrimeVik.LDSHymns.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.BrimeVik.LDSHymns.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);

                    setCurrentTimeText(TimeFormatter.format(pos));
                }

                return;
            }

            if ("com.BrimeVik.LDSHymns.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. A real text is blanked while the
                // service is stopped and the title is not the placeholder; for example, "Song"
                // arriving while stopped with the title "Song" gives "".
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

                return;
            }

            // Only ERROR reaches the message handling; TRACK_CHANGED takes no action here.
            if (!"com.BrimeVik.LDSHymns.broadcast.TRACK_CHANGED".equals(action)
                    && "com.BrimeVik.LDSHymns.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Non-null only between onStart and onStop; the null checks in onStart keep each registration
     * single.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A color of -1 means no swatch color, so the bar background is left alone. The text color
     * always goes on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }
    
    /**
     * With tint -1 and no toolbar theme, defaultTint keeps its previous value. After this runs,
     * the shuffle and repeat buttons show the inactive tint until updateModeIcons repaints them
     * for the current modes.
     */
    private void applyThemeColors(int tint) {
        // without a given tint, derive the default tint from the toolbar theme

        if (tint == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

                defaultTint = tint;
            }
        } else {
            defaultTint = tint;
        }

        // set inactive colors for shuffle and repeat buttons

        inactiveTint = defaultTint;

        // inactiveTint starts equal to defaultTint and is replaced by ThemeUtils.getInactiveColor
        // when a toolbar theme exists. The shuffle and repeat buttons use inactiveTint; all other
        // controls use defaultTint.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTint);
        }

        // apply new tints to all control buttons, if they exist

        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(defaultTint);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(defaultTint);
        }

        ImageView previousTrackButton = (ImageView)findViewById(R.id.prev);

        if (previousTrackButton != null) {
            previousTrackButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextTrackButton = (ImageView)findViewById(R.id.next);

        if (nextTrackButton != null) {
            nextTrackButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView remainingTimeText = (TextView)findViewById(R.id.time_total);

        if (remainingTimeText != null) {
            remainingTimeText.setTextColor(defaultTint);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
                
            if (id == R.id.play) {
                // Play hands this playlist to the service and plays its current index, or index 0
                // without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist the move goes to the service. Otherwise only
                // the playlist cursor moves and the list is redrawn, without starting playback;
                // the same holds for next.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter a = recyclerView.getAdapter();

                        if (a != null) {
                            a.notifyDataSetChanged(); // just update UI to reflect new playlist state
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter a = recyclerView.getAdapter();

                        if (a != null) {
                            // just update UI to reflect new playlist state

                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (getRepeatMode()) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Asks the playlist manager to load the saved JSON file with the given max age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.action.LOAD", null, this, Audio391183_PlaylistManager.class);

        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", "Audio391183_playlist.json");
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }
    
    /**
     * The SAVE intent carries only the file name, so the playlist to write is handed over first
     * through setCurrentPlaylist.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.action.SAVE", null, this, Audio391183_PlaylistManager.class);

        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", "Audio391183_playlist.json");

        Audio391183_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument;
     * dismissing by back goes to the cancel listener.
     */
    private void showConfirmDialog(String messageString, DialogInterface.OnClickListener dlgOnClickListener, DialogInterface.OnCancelListener dlgCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageString)
                .setPositiveButton(android.R.string.ok, dlgOnClickListener)
                .setNegativeButton(android.R.string.cancel, dlgOnClickListener)
                .setOnCancelListener(dlgCancelListener)
                .create()
                .show();
    }

    /**
     * The time views are looked up on first use and then cached.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;
    private TextView trackTitle;
    private ImageButton play, pause;

    /**
     * serviceBound becomes true in onServiceConnected; bindRequested marks a bind that was issued
     * but may not be answered yet. onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set when cacheConnection connects. While it is null, the download, download-and-play and
     * delete actions start AudioCacheService with intents instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Pending sound request: code 1, 2 or 3 plus the track index, both -1 when none. They carry
     * the request across the permission dialogs, the settings screen and the permission results.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Looks up the seek bar on every call and does nothing without one. While the service plays
     * this playlist, the bar is enabled and scaled to the track duration, shows position and total
     * time, and takes the now-playing text when the title shows the placeholder; a playing track
     * restarts progressUpdater. Otherwise the bar is disabled and reset, the title shows no_track,
     * blinking stops and the list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    // A position of -1 from the service is shown as 0:00, and so is a duration of
                    // -1 below.
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    pos = audioService.getDuration();

                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            // Checked again at drag time, since the service may hold another
                            // playlist by then; the time text follows the thumb either way.
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null) {
                    a.notifyDataSetChanged(); // just update UI to reflect new playlist state
                }
            }
        }
    }

    /**
     * The pause button replaces play only when playing is true and the service plays this
     * playlist; otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();

        if (play == null) {
            play = (ImageButton)findViewById(R.id.play);
        }

        if (play != null) {
            if (showPause) {
                play.setVisibility(View.GONE);
            } else {
                play.setVisibility(View.VISIBLE);
            }
        }

        if (pause == null) {
            pause = (ImageButton)findViewById(R.id.pause);
        }

        if (pause != null) {
            if (showPause) {
                pause.setVisibility(View.VISIBLE);

                return;
            }

            pause.setVisibility(View.GONE);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible. stopTimeBlink stops the
     * blinking and leaves the text visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                int vis;

                if (blinkVisible) {
                    vis = View.VISIBLE;
                } else {
                    vis = View.INVISIBLE;
                }

                currentTimeView.setVisibility(vis);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity, so runnables posted to it run on the main thread; the lookup
     * callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops once it is not;
     * updateControls starts it again. A position of -1 shows 0:00, and the seek bar clamps the -1
     * progress to 0.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    String text;

                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(pos);

                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Moves the playlist cursor, then starts the service on that index, but only when the adapter
     * has the track and the service reference exists. trackTitle is dropped so the next
     * setTrackTitle finds the view again. If not bound, the same intent is also used to bind, and
     * updateControls then runs from onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;

            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            trackTitle = null;

            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

                return;
            }

            updateControls();
        }
    }
    
    /**
     * statusText is updated even when the view is missing, so the text survives until the view
     * appears or the state is saved.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * Fills the dialog fields. Metadata other than the empty instance adds its stream name below
     * the title after two line separators, so "Song" and "Radio" give "Song", a blank line, then
     * "Radio"; an empty name keeps the title alone. The stream text lists status, current and
     * unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
     * cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;

        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = metadata.getName().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getName() : item.title;

            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then does the dialog work through the handler: it removes
     * progress dialog 3, fills the fields, resets the scroll, marks the dialog shown and shows
     * dialog 2, which onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    setTrackInfo(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * Decides the current track of a freshly loaded playlist from the service's state. If the
     * service holds an unrelated playlist, nothing changes. If it holds the same playlist in
     * another object, its index is kept when it still points at the service's current item;
     * otherwise that item is searched in the new list, first by item and then by URL. Example:
     * service index -1 and current item found at 5 makes 5 current. The playback state is copied
     * and the new list goes to the service.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();

                    if (servicePlaylistTrackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistTrackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            servicePlaylistTrackIndex = newPlaylist.indexOf(current);

                            if (servicePlaylistTrackIndex == -1) {
                                servicePlaylistTrackIndex = newPlaylist.indexOf(current.url);
                            }
                        } else {
                            servicePlaylistTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(servicePlaylistTrackIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistTrackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the service reports.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void resetProgress() {
        // The seek bar may have been forgotten by onStop, so it is looked up again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startTimeBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Both icons follow the modes stored in preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Takes the service from the binder's serviceRef, which may yield null; every later use checks
     * for that. A non-empty service playlist that is the same playlist replaces the activity's
     * copy and the adapter's, while an empty service gets the activity's playlist. A pending
     * autoPlayTrack from the intent plays first; otherwise a set refreshPending starts track 0.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio391183.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio391183.this.serviceBound = true;

            updateControls();
            
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use the service's copy, since it is the one in use

                        playlist = servicePlaylist;

                        audioService.playerType = 0;

                        audioService.setAutoStart(false);

                        AudioListAdapter a = ((AudioListAdapter) recyclerView.getAdapter());

                        if (a != null) {
                            a.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    audioService.setAutoStart(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    // Cleared after use, so a later reconnection does not start the track again.
                    autoPlayTrack = -1;

                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);

                    refreshPending = false;
                }
            }

            updateModeIcons();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio391183.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Switches the cache service to audio_cache.dat first, then merges this activity's
            // cache file into it; the order matters because the merge targets the file just
            // selected.
            Audio391183.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio391183.this.cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio391183_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio391183.this.cacheBound = false;
            Audio391183.this.pendingLoader = null;
        }
    };

    /**
     * Blinking stops only once currentTimeView is known, and the time is then left visible.
     */
    private void stopTimeBlink() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, and
     * otherwise swaps in the current playlist. It then scrolls to the saved listIndex. A pending
     * autoPlayTrack, or track 0 while refreshPending is set, starts only when the service is
     * stopped or paused on a different playlist, so a paused session of this playlist is not
     * restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio391183));
        } else {
            AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();

            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        int listIndex;

        if (settings != null) {
            listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
     * playback state and current index. commit writes synchronously before the method returns.
     */
    private void savePlaybackState() {
        int listIndex;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private int startRotationIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on
     * a fresh start and cleared once used.
     */
    private int autoPlayTrack = -1;

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_NAMESPACE, MODE_PRIVATE);
    }

    /**
     * Reads the stored mode with SEQUENTIAL as default; valueOf throws if the stored name is not a
     * ShuffleMode constant. The playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode newMode = null;

        if (settings != null) {
            newMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (newMode == null) {
            if (playlist != null) {
                newMode = playlist.shuffleMode;
            } else if (audioService != null) {
                newMode = audioService.getShuffleMode();
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return newMode;
    }

    /**
     * Same lookup for the repeat mode, with OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode newMode = null;

        if (settings != null) {
            newMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (newMode == null) {
            if (playlist != null) {
                newMode = playlist.repeatMode;
            } else if (audioService != null) {
                newMode = audioService.getRepeatMode();
            } else {
                newMode = Playlist.RepeatMode.OFF;
            }
        }

        return newMode;
    }

    /**
     * Sets the mode on the activity's playlist, shuffling it for SHUFFLE. The service's copy is
     * shuffled only when its order differs from the activity's, or when there is no activity
     * playlist, so a service holding the same object is not shuffled twice. The mode is then
     * drawn, persisted and announced.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String messageString) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        // save playlist mode here

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());

                editor.commit();
            }
        }

        if (messageString != null && messageString.length() > 0) {
            showToast(messageString);
        }
    }

    /**
     * The service takes the new mode first, then the activity's playlist; the icon, preference and
     * toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String messageString) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        // save repeat mode here

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());

                editor.commit();
            }
        }

        if (messageString != null && messageString.length() > 0) {
            showToast(messageString);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen.
     */
    private void showToast(String messageString) {
        if (messageString != null && messageString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(messageString);

                toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires mounted external storage, a playlist, a valid index and a track that is not a live
     * stream; a ringtone also requires telephony. SetRingtoneService then receives the item, the
     * playlist folder and the ringtone type, and each failed check shows its own toast.
     */
    private void saveTrackAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(Audio391183.this, SetRingtoneService.class);

                            setRingtoneIntent.putExtra("com.BrimeVik.LDSHymns.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.BrimeVik.LDSHymns.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.BrimeVik.LDSHymns.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(Audio391183.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio391183.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio391183.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio391183.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio391183.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have a name; every caller passes one of them, and any
     * other value throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        final int nameId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: { nameId = R.string.alarm_sound; break; }
            case RingtoneManager.TYPE_NOTIFICATION: { nameId = R.string.notification_sound; break; }
            case RingtoneManager.TYPE_RINGTONE: { nameId = R.string.ringtone; break; }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(nameId);
    }

    /**
     * Below Android 6 writing settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * OK opens the system screen that grants WRITE_SETTINGS to this app's package, with request
     * code 50; any other button or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int responseCode) {
                switch (responseCode) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        grantIntent.setData(Uri.parse("package:com.BrimeVik.LDSHymns"));

                        startActivityForResult(grantIntent, 50);
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /** Called with the activity result code
     * @param requestCode Request code
     * @param resultCode Result code
     * @param returnedIntent Intent data
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // On return from that screen, a grant with a valid pending pair continues to the storage
        // permission step; without the grant the pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * Hands the manager a new playlist built for this activity's path, modes and owner class, then
     * sends the resource array ids and the file name with SAVE_AFTER_EXPANDING set. The spinner
     * starts at once, and the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio391183_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio391183/playlist_845425_483435_391183";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio391183_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILES_RES_ID", R.array.Audio391183_track_files);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio391183_track_titles);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio391183_track_descriptions);

        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio391183_track_types);
        
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", "Audio391183_playlist.json");
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * With no menu item yet, the request is kept in progressPending and applied by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        // without a menu item yet, remember to start once the menu is created
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a menu built later does not start
     * the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }
}
