/*
 * Runs a playlist screen for audio tracks: it lists the tracks in a RecyclerView, drives playback
 * through a bound AudioService, and mirrors the service's state in a seek bar, time and title
 * views and play/pause buttons. The playlist is either built at once from bundled resource arrays
 * or requested from Audio382713_PlaylistManager by intent; the manager answers with local
 * broadcasts that replace the playlist field, refresh the adapter and sync the service's copy.
 * onStart binds the service and registers the receivers, and onStop unbinds and unregisters them,
 * so service broadcasts reach the screen only while it is started. Shuffle and repeat modes live
 * in shared preferences and are copied onto the local and the service playlist. A per-track
 * context menu covers track info dialogs, sharing, cache downloads and setting a track as
 * ringtone, notification or alarm sound, gated by a write-settings check and a storage permission
 * request.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

@SuppressWarnings("deprecation")
public class Audio382713 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.EpisodeClickListener,
    AudioListAdapter.ContextMenuListener
{
    private static boolean verboseLogging = true;

    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Holds -1 until onCreate fills it from ActivityHelper; the share paths pass it to
     * ActivityHelper.getAppName when they have no track text of their own.
     */
    int appIndex = -1;

    /**
     * Cleared when the cache service disconnects, so nothing keeps pointing at an indicator tied
     * to a dead connection.
     */
    private AudioCacheControl busyIndicator;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * onStop cancels this task and drops the reference, so a sync started while the screen ran
     * does not redraw the list after the screen has stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; a disconnect clears only
     * audioServiceBound, so this reference can outlive the binding.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * True from the call to bindService until the connection answers; it keeps onStart and
     * playTrack from binding twice, and onStop unbinds when either this or audioServiceBound is
     * set.
     */
    private boolean bindingPending = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the track info dialog (id 2) is meant to be showing; the dialog's OK button and
     * its cancel listener clear it, and it is saved in the instance state so a recreated screen
     * knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * The background fetch behind the progress dialog (id 3); cancelling that dialog or destroying
     * the screen cancels it.
     */
    MetadataLoader trackInfoTask;
    /**
     * The track whose info is being fetched; onSaveInstanceState stores it, and onCreate treats a
     * restored value as a dialog in progress so onPrepareDialog can start the fetch again.
     */
    AudioItem pendingInfoItem;
    /**
     * The track info fields are filled by fillTrackInfo or by the tag-reading callbacks, drawn by
     * updateTrackInfoViews, and saved and restored with the instance state so the dialog shows the
     * same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * isDifferentFromLastBad compares a live stream's URL with this value, so a stream whose
     * metadata query failed once is shown without a new query; it is saved in the instance state
     * and restored in onCreate.
     */
    volatile String lastFailedUrl;
    /**
     * Vertical scroll offset of the info dialog's ScrollView: captured in onSaveInstanceState
     * while the dialog shows, set to 0 for freshly fetched info, and reapplied by
     * updateTrackInfoViews.
     */
    int trackInfoScrollY;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; several
     * handlers compare it with R.string.no_track to decide whether the title may be replaced or
     * cleared.
     */
    private String statusText;
    /**
     * Flipped by the blink runnable on each tick to hide and show the current time in turn.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the receivers, so
     * it must be set before the screen starts.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The list the adapter shows; it may be replaced by the service's own copy on connect or by
     * the manager's playlist on a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; whichever of
     * onServiceConnected and refreshPlaylistAdapter consumes it sets it back to -1 so the request
     * runs once.
     */
    private int autoPlayIndex = -1;
    /**
     * Display rotation noted at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * When set and no auto-play index is waiting, the service connection or the adapter refresh
     * starts track 0 and clears the flag.
     */
    private boolean refreshPending;
    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu applies it, and it is kept in the instance state across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and restored from the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Null whenever the menu has no refresh item, which makes updateRefreshMenu defer the spinner
     * through progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set while the system retains state for a configuration change and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * True when the playlist is built by Audio382713_PlaylistManager from the resource arrays; it
     * turns on the save in onStop, the reload in onRestart and the refresh action.
     */
    private boolean playlistExpandable;

    /**
     * The pending request code and track index for the sound-setting flow, each -1 when idle; they
     * carry the request across the permission dialogs and the system settings screen, and every
     * ending of the flow resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Starting values for the active and inactive tint; applyToolbarColors replaces them during
     * onCreate and again when the toolbar swatch is ready.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;

    /**
     * These switches gate the matching context menu entries and their handlers; the share action
     * flag decides in onCreateOptionsMenu whether the share item stays in the bar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Built when the screen object is created on the main thread, so runnables posted here run on
     * the UI thread even when the posting code does not.
     */
    private final Handler handler = new Handler();

    /**
     * Keys in the file that getPrefs opens; the stored text must be an enum constant name, since
     * getShuffleMode and getRepeatMode read it back with valueOf.
     */
    private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The three request codes serve both as runtime-permission request codes and as values of
     * pendingPermissionRequest; handleRingtonePermission and onRequestPermissionsResult map each
     * one to a RingtoneManager sound type.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

    /**
     * Connection for the playback service; connecting merges the two playlists and may start an
     * auto-play request, disconnecting only clears the bound flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is read from the binder's serviceRef; a null result is tolerated,
            // because every later use below checks audioService first.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            audioServiceBound = true;
            // Controls are refreshed before the playlists are merged so the seek bar and title
            // match the service at once.
            refreshControls();
            // A paused service playing this playlist makes the current time start blinking as soon
            // as the screen binds.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                // Adopt the service's copy of this playlist, or hand ours to the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist is adopted as the local
                // object and given to the adapter, so screen and service share one current index
                // and state; a non-empty service playlist of another list is left untouched so its
                // playback goes on, and an empty or missing one is replaced with the local
                // playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                }

                // An auto-play index takes precedence over a pending refresh, and both are cleared
                // afterwards so neither request is run a second time by refreshPlaylistAdapter.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the preferences, not from the service, after the
            // merge.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it selects the cache file and merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio382713_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The busy indicator is dropped together with the connection that fed it.
            busyIndicator = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view may not have been looked up yet; until setCurrentTimeText finds it,
            // the ticks do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }});

    /**
     * Polls the service position into the seek bar and time text; refreshControls posts it, and it
     * reposts itself every 1000 ms only while the service reports playing, so a pause or stop ends
     * the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                // A position of -1 means the service has none; the time text then reads 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // Update the progress indicator every second while playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }};

    /**
     * Turns service broadcasts into UI updates; it is registered in onStart and handles state,
     * position, now-playing text and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts about other playlists
            if (!isPlayingCurrentPlaylist()) return;

            // STATE_CHANGED carries the PlaybackState constant name; Enum.valueOf throws on a null
            // or unknown name, so the service must send an exact name.
            if ("com.BrimeVik.LDSHymns.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.STATE");
                intent.getIntExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing is shown as playing: the pause button appears, blinking stops
                        // and the seek bar and time restart from zero.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stop clears the title unless it already shows the no-track text, so
                        // that message stays visible after a stop.
                        if (statusText != null && !statusText.equals(
                            getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row for the current track shows the
                // new state.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.BrimeVik.LDSHymns.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent; the value is the same
                    // unit TimeFormatter formats for the time text.
                    int seekPosition = intent.getIntExtra("com.BrimeVik.LDSHymns.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.BrimeVik.LDSHymns.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track message; otherwise, when the service is stopped
                // and the title does not already read no-track, the title is blanked, for example
                // a late title for a stopped track shows as an empty line.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else if ("com.BrimeVik.LDSHymns.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.BrimeVik.LDSHymns.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.BrimeVik.LDSHymns.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's answers to load, expand, save and error requests; the
     * playlist itself is read from the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: false with no service, true
                // when the service has no playlist, true when it holds this same playlist, and
                // false when it holds a different one, so another list keeps playing.
                boolean needToRestart = !(audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().
                    isSamePlaylist(playlist)));
                // The modes come from the preferences before the swap, so the loaded playlist
                // takes the user's current shuffle and repeat settings instead of the ones saved
                // with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio382713_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is refreshed so the list opens on
                    // the track the service is playing.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylistFile();
                    if (needToRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.
                        getState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            }
            else if ("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for a loaded playlist; no save follows here because the expand
                // request already asks the manager to save after expanding.
                boolean needToRestart = !(audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().
                    isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio382713_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();
                    if (needToRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh spinner stops whether or not an expanded playlist came back.
                hideRefreshProgress();
            }
            else if (!"com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.
                    getStringExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.STATUS");
                // An error without a status is ignored, which also keeps valueOf from being called
                // with null.
                if (errorStatus == null) return;

                PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                switch (status) {
                    // Only an expand error touches the UI, by stopping the refresh spinner started
                    // when the expansion began.
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // Support functions
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) nowPlaying += ", " + artist;
                        if (hasYear) nowPlaying += ", " + year;
                    }
                    else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) nowPlaying += ", " + year;
                    }
                    else if (hasYear)  nowPlaying += year;
                    nowPlaying += ")";
                }
                if (audioItem.hasUrl()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += audioItem.url;
                }
            }
            else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) nowPlaying = audioItem.url;
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    // Name of the analytics event for this activity type
    private static String getAnalyticsEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when a service is bound and its playlist is the same playlist as the one shown;
     * the receivers, buttons and seek bar all use this to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.
            isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no write-settings check exists and the answer is true; from API 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okCancelListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button constant it
        // receives.
        new AlertDialog.Builder(this).setMessage(message).
            setPositiveButton(android.R.string.ok, okCancelListener).setNegativeButton(android.R.string.cancel, okCancelListener).
            setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First stage of the sound-setting flow when writing settings is not allowed: the request is
     * stored, OK opens the system write-settings page for this package with request code 50, and
     * onActivityResult resumes from the stored values.
     */
    private void showSettingsPermissionDialog(int requestId, int arg) {
        pendingPermissionRequest = requestId;
        pendingPermissionArg = arg;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.BrimeVik.LDSHymns"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel or any other button ends the flow, so a later settings result
                            // has nothing to resume.
                            pendingPermissionRequest = -1;
                            pendingPermissionArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                }
            });
    }

    /**
     * Counts a device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhone = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * Null or empty messages are ignored; the single Toast is made lazily with empty text and then
     * retexted for each message.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Second stage of the sound-setting flow: with storage permission granted it acts at once and
     * clears the pending request; if a rationale should be shown it explains first and OK requests
     * the permission; otherwise it requests straight away, and onRequestPermissionsResult finishes
     * the job.
     */
    private void handleRingtonePermission(int requestId, int arg) {
        pendingPermissionRequest = requestId;
        pendingPermissionArg = arg;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // requestId must be one of the three REQUEST_PERMISSION_* codes. Any other value does
            // nothing and only clears the pending state.
            switch (requestId) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                    setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                    setAsSound(arg, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
            return;
        }
        // The system answers true here after the user has refused the permission before, so the
        // explanation dialog is shown first.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored pending code, equal to requestId,
                                // so onRequestPermissionsResult maps the answer to the right sound
                                // type.
                                ActivityCompat.requestPermissions(
                                Audio382713.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
        }
        else {
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestId);
        }
    }

    /**
     * Both indicators are drawn from the modes read by the getters, which consult the preferences
     * first.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Reads the stored mode name, with SEQUENTIAL as the default for a missing key; the playlist,
     * the service and finally SEQUENTIAL are consulted only when no preferences object is
     * returned. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PREFS_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL and any other value draw the shuffle icon in the inactive tint; SHUFFLE keeps the
     * current drawable and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    btn.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each where
     * needed, then redraws the indicator, stores the mode and shows msg when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist oldPlaylist = null;
        if (audioService != null) oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = shuffleMode;
            // Shuffle the service copy only if its content differs from the local one
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
                    !oldPlaylist.hasSameOrder(playlist) : true))
                oldPlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);

        // Save the current shuffle mode in the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new mode.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Same lookup order as getShuffleMode: the stored name with OFF as default, then the playlist,
     * the service and OFF when no preferences object is returned; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.
                getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * OFF draws the repeat icon dimmed, ONE_TRACK draws the repeat-one icon highlighted, and
     * ALL_TRACKS draws the repeat icon highlighted; the last color filter set is the one that
     * stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (repeatMode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getThemeColor(
                            Audio382713.this, R.attr.colorPrimary));
                    btn.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first through its own setter, then the local playlist, the indicator and
     * the stored preference follow; msg is shown only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        // Save the current repeat mode in the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Maps the name through the cache service's getFilePath and checks that the file exists;
     * without a cache service or with a null or empty name the answer is false.
     */
    private boolean isCachedFile(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
            new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and both
         * services through it.
         */
        Audio382713 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;

            if (activityPlaylist != null && activity.audioCacheService != null) {
                // Both flags come from the same storage check, so saving to the cache folder and
                // starting queued downloads are allowed or refused together.
                boolean canSaveToCacheFolder = StorageUtils.isStorageAvailable();
                boolean canDownloadQueuedFiles = StorageUtils.isStorageAvailable();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for "no current track" when the service is playing
                    // another playlist, so no item matches it.
                    AudioItem currentTrack = (isSamePlaylist ? activity.audioService.getCurrentItem() :
                        AudioItem.empty());
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i ++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String uri = audioItem.url;
                        boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // An item marked in use loses the mark when storage is unavailable or
                            // its cached file has gone.
                            if (cacheItem.inUse) {
                                if (!canSaveToCacheFolder || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setInUse(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canSaveToCacheFolder && activity.isCachedFile(cacheItem.fileName))
                                    activity.audioCacheService.setInUse(uri, true);
                                else
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            // Start queued downloads, except for live streams
                            CacheItem.CacheState state = cacheItem.state;
                            // Live streams and items that cannot be downloaded stay queued and are
                            // not started.
                            if (canDownloadQueuedFiles &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.url, false);
                                }
                            }

                            // Items that no longer match the current track are stopped
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                     state == CacheItem.CacheState.STREAMING) &&
                                    (!isSamePlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Mirror the player state on the current track
                        if (isSamePlaylist && isCurrentTrack) {
                            // Playing maps to STREAMING or PLAYING depending on whether the
                            // service streams; paused maps to PAUSED; any other player state skips
                            // the item without counting a change.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) continue;
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound service only the file checks run; no player state is
                    // mirrored onto the items.
                    int limit = activity.playlist.size();
                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.url;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.inUse) {
                                // An in-use item whose file is still there is skipped without
                                // counting a change.
                                if (canSaveToCacheFolder && activity.isCachedFile(cacheItem.fileName)) continue;
                                activity.audioCacheService.setInUse(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (canSaveToCacheFolder && activity.isCachedFile(cacheItem.fileName))
                                    activity.audioCacheService.setInUse(uri, true);
                                else
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Returned as an Object holding a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The list is redrawn on the UI thread only when an item changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Opens the shared preferences file that holds the shuffle and repeat modes; it is separate
     * from the per-screen file that getPreferences opens for the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.BrimeVik.LDSHymns.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the menu checkbox for the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(shuffleId);
                if (item != null) item.setChecked(true);
            }
        }

        // Check the menu for the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode not listed below check the "off" item.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = subMenu.findItem(repeatId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the bar with its icon when enabled and removed from the menu
        // otherwise.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // With a refresh action the item is kept, and a spinner requested before the menu existed
        // is shown now; without one the item is removed and the field nulled so updateRefreshMenu
        // defers instead of touching a removed item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) updateRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items left unprocessed fall through to the superclass; the shuffle items set the mode
        // but still leave processed false.
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // With no playlist the repeat items do nothing here and are passed on to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                processed = true;
                // The list position is saved before the playlist is expanded again from the
                // resource arrays.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop intent uses the service's own stop action and class, sent through
                    // startService so it reaches the running service.
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio382713.this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            case R.id.share: {
                String msg = "";

                // Share the now-playing text, else the current playlist item, else the app name
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track text is not shared; for title X the text becomes listening_to
                    // with X, and the current item's URL is appended after a space.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, trackTitle);
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasUrl()) {
                        if (msg.length() > 0) msg += " ";
                        msg += currentTrack.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When neither the service nor the playlist gives any text, the app name is shared
                // instead.
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to,
                        ActivityHelper.getAppName(this, appIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                processed = true;
                break;
            }

            default:
                break;
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The stored track index is used because the result carries only the request code; both
        // pending values are cleared after any code, including ones passed to the superclass.
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings page opened by
        // showSettingsPermissionDialog; the grant is read from canWriteSettings rather than from
        // resultCode, and a grant resumes the flow at the storage permission stage with the stored
        // values.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionArg != -1)
                        handleRingtonePermission(pendingPermissionRequest,
                            pendingPermissionArg);
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Play hands the local playlist to the service before asking it to play the current index
        // (0 without a playlist); prev and next go to the service only while it plays this
        // playlist, otherwise they just move the local cursor and redraw the list.
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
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
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with
            // its own toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the retention of state for a configuration change; onPause clears the mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The play mode preference is read again on every start, since it can change while the
        // screen is stopped.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the audio service, starting it if needed
        if (!audioServiceBound && !bindingPending) {
            // bindingPending is set before bindService so a second start or playTrack does not
            // bind again before the connection answers; BIND_AUTO_CREATE creates the service if it
            // is not running.
            bindingPending = true;
            Intent intent = new Intent("com.BrimeVik.LDSHymns.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when onStop has nulled it, so a start never
        // registers a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter =
                    new IntentFilter("com.BrimeVik.LDSHymns.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.BrimeVik.LDSHymns.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.BrimeVik.LDSHymns.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.BrimeVik.LDSHymns.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.BrimeVik.LDSHymns.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.BrimeVik.LDSHymns.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.BrimeVik.LDSHymns.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter =
                new IntentFilter("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
        }

        // The controls are refreshed right away; when the service connects later,
        // onServiceConnected refreshes them again.
        refreshControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio382713_PlaylistManager.isBusySaving(this)) savePlaylistFile();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service but don't stop it, so playback continues
        if (audioServiceBound || bindingPending) {
            // Unbinding while the bind is still pending also withdraws that request, so no
            // connection arrives for a stopped screen.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingPending = false;
        }

        // Unregister the local broadcast receivers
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

        // The cached title view and seek bar are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // List position and player state are saved on every pause, which refreshPlaylistAdapter
        // reads back.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved so a recreated screen can run the same info request again.
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner, refresh-action and expandable flags are saved so onCreate can rebuild the
        // menu state without recomputing it.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio382713_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public final void onEpisodeClick(int idx)
    {
        // A negative index from the adapter is ignored.
        if (idx < 0) return;

        playTrack(idx);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int idx)
    {
        // Each entry's item id holds the track index and its group id the action, which
        // onContextItemSelected reads back; invalid indexes get no menu entries.
        if (playlist != null && playlist.isValidIndex(idx)) {
            AudioItem audioItem = playlist.getItem(idx);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, idx, 0,
                    R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs a phone as well as its switch.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, idx, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, idx, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, idx, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, idx, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index; -1 marks an item this screen did not create.
        int idx = item.getItemId();
        if (idx == -1)
            return super.onContextItemSelected(item);

        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
            // The item is stored and the progress dialog (id 3) is shown; onPrepareDialog starts
            // the actual fetch for the stored item.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1: // Set Ringtone
                if (ringtoneMenuEnabled) {
                    // Each sound type runs the same flow: the write-settings check first, then the
                    // storage permission stage.
                    if (canWriteSettings())
                        handleRingtonePermission(REQUEST_PERMISSION_SET_RINGTONE, idx);
                    else
                        showSettingsPermissionDialog(REQUEST_PERMISSION_SET_RINGTONE, idx);
                }
                break;

            case 2: // Set Notification Sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        handleRingtonePermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, idx);
                    else
                        showSettingsPermissionDialog(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, idx);
                }
                break;

            case 3: // Set Alarm Sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        handleRingtonePermission(REQUEST_PERMISSION_SET_ALARM_SOUND, idx);
                    else
                        showSettingsPermissionDialog(REQUEST_PERMISSION_SET_ALARM_SOUND, idx);
                }
                break;

            case 4: // Share
                if (shareMenuEnabled) {
                    intent = null;

                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem == null) {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        } else {
                            // Uses the same text layout as the now-playing share; an empty result
                            // falls back to the app name.
                            String msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to,
                                    ActivityHelper.getAppName(this, appIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, because PendingIntent
                        // matching ignores extras: with one shared code a later request for
                        // another track would reuse the earlier intent and its old track index.
                        int requestCode = UniqueIdGenerator.next();
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.BrimeVik.LDSHymns.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", idx);
                        playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio382713_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("com.BrimeVik.LDSHymns.extra.TITLE", itemTitle);

                        // Lets the service reload the playlist if it no longer has it
                        Intent loadIntent = Audio382713_PlaylistManager
                            .createLoadIntent(this, "Audio382713_playlist.json");
                        // The load intent is wrapped as a service PendingIntent with a second
                        // unique code and passed along with the play intent.
                        playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                UniqueIdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.
                            getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a bound cache service the download is started directly with the
                        // play PendingIntent; otherwise the same request is sent to
                        // AudioCacheService by intent with the autoplay extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url,
                                false, true, autoPlayIntent);
                        } else {
                            intent = new Intent(
                                "com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI",
                                audioItem.url);
                            intent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY",
                                true);
                            intent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY_INTENT",
                                autoPlayIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent without autoplay goes to AudioCacheService.
                            audioCacheService.download(audioItem.url, false);
                            return true;
                        }
                        intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            case 14:
            case 15: // Play
                playTrack(idx);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // Pause
                // Pause and stop act only on the track the service is playing from this playlist.
                if (audioService != null && playlist != null && playlist.
                    isSamePlaylist(audioService.getPlaylist()) && playlist.
                    isCurrentIndex(idx)) {
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null && playlist.
                    isSamePlaylist(audioService.getPlaylist()) && playlist.
                    isCurrentIndex(idx)) {
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18: // Play from the beginning
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    // For the service's current track of this playlist the player seeks to 0 and
                    // the saved progress is reset; for any other track only the saved progress in
                    // the cache is reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(idx), 0);
                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(idx), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent goes
                        // to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.url);
                            return true;
                        }
                        intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI",
                                audioItem.url);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached for the groups handled above, which report the item as consumed even when their
        // conditions were not met.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track info dialog, whose view is kept in trackInfoView for
        // updateTrackInfoViews; dialog 3 is the indeterminate progress dialog shown while info is
        // fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                    setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface iface)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch, forgets the item and
                        // removes dialog 3, so the next request builds a fresh dialog; this runs
                        // only while a task is recorded.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }});
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the saved fields each time it is shown; dialog 3 starts the
        // fetch for the pending item, which also runs again when the system reshows the dialog
        // after recreation.
        if (id == 2) {
            if (showingTrackInfo) updateTrackInfoViews();
        } else if (id == 3) {
            final AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {
                // Live streams ask the stream server for metadata, unless their URL equals
                // lastFailedUrl. In that case the info is shown without a query.
                if (infoItem.type.isLiveStream()) {
                    // Live streams: query the stream server, unless it failed before
                    if (isDifferentFromLastBad(infoItem.url)) {
                        pendingInfoItem = infoItem;
                        // Audio382713FetchListener also keeps a bad status page's address in
                        // lastFailedUrl.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio382713FetchListener(this, infoItem));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { infoItem.url });
                        return;
                    }
                    showTrackInfo(infoItem, StreamMetadata.empty());
                    return;
                }

                pendingInfoItem = infoItem;
                // The tag readers answer on the UI thread, where Audio382713TrackInfoCallback removes
                // the progress dialog before the info dialog is shown.
                InfoCallback tagListener = new Audio382713TrackInfoCallback(this, infoItem);

                // Asset tracks are opened from the APK; for folder f and url a.mp3 the path is
                // f/a.mp3, and with an empty folder the url alone is used.
                if (infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = infoItem.url;
                        String folder = playlist.folder;
                        String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException ex) {
                        // If the asset cannot be opened the request is forgotten and
                        // Audio382713LoadRunnable is posted with the item.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) handler.post(new Audio382713LoadRunnable(this, infoItem));
                        return;
                    }
                }

                // Any other track's tags are read by a CachedInfoTask from its URL.
                CachedInfoTask remoteTask = new CachedInfoTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { infoItem.url });
                return;
            }

            // With no item to load (its answer was lost), the progress dialog is removed and
            // Audio382713ErrorRunnable says the info could not be got.
            if (handler != null) handler.post(new Audio382713ErrorRunnable(this));
        }
    }

    /**
     * Ends the track-info request that has been answered: there is no task to cancel and nothing
     * to fetch again after a rotation.
     */
    void resetTrackInfo()
    {
        // Clearing both fields keeps onSaveInstanceState from saving the item and onDestroy from
        // cancelling a finished task.
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    /** A newly shown track opens the info dialog scrolled to the top. */
    void prepareTrackInfoDialog()
    {
        // trackInfoScrollY is what updateTrackInfoViews scrolls the description to.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's view, if it has been made. The screen calls it when it prepares
     * dialog 2; the fuller track-info callbacks call it once they have set the fields.
     */
    void updateTrackInfoViews()
    {
        if (trackInfoView != null) {
            // The title falls back to the no-title text when empty.
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional field shows its heading, divider line and text together, or hides all
            // three with GONE so the dialog leaves no empty space.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        }
    }

    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata)
    {
        // StreamMetadata.empty() is compared by identity, so only that exact object or null counts
        // as no stream data.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            final String newln = System.getProperty("line.separator");
            // A non-empty stream name is added under the track title after a blank line, giving
            // "Title", two line breaks, then "Name".
            trackInfoTitle = (metadata.getName().length() > 0 ? audioItem.title + newln + newln +
                metadata.getName() : audioItem.title);
            // The stream block has five lines: online when status is non-zero and offline
            // otherwise, current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            trackInfoShoutcast =
                getString(metadata.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newln +
                getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + newln +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newln +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newln +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Stream info has no artist, album or year, so those fields are blanked and their rows
        // hidden; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private boolean isDifferentFromLastBad(String url)
    {
        boolean canTry = false;

        // A null URL is never tried; with no failure recorded yet, any non-null URL may be tried.
        if (url != null && !url.equals(lastFailedUrl))
            canTry = true;

        return canTry;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // The request is ended at once so a save or destroy in between does not act on it; the UI
        // work is posted to the handler because the caller may be off the UI thread.
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll is reset so new info opens at the top.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.url);
                }});
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an expanded-but-unsaved state is
        // expanded again, and a saved one is reloaded with a max age of 86400000 ms.
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio382713_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    private void playTrack(int idx)
    {
        // The cursor moves even without a service, and the item is read from the adapter, so a
        // missing adapter or item means nothing is sent.
        if (playlist != null) playlist.setCurrentIndex(idx);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) audioItem = adapter.getItem(idx);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            // The service is given the local playlist before the PLAY intent with the track index,
            // so it plays from this list.
            intent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", idx);
            startService(intent);
            // The cached title view is dropped so setTrackTitle looks it up again.
            trackTitleView = null;

            // Bind the service if not bound yet; the connection then refreshes the display
            if (!audioServiceBound) {
                bindingPending = true;
                // Binding with the same play intent makes onServiceConnected refresh the controls
                // once the service answers.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }

            else refreshControls();
        }
    }

    private void stopBlink()
    {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            // The time is forced visible after the timer stops, because the last tick may have
            // hidden it.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        if (blinkTask != null) blinkTask.start();
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param readCacheAgeMilliseconds The maximum age of the saved playlist.
     */
    private void startPlaylistLoad(long readCacheAgeMilliseconds)
    {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved playlist
        // qualifies, which makes the receiver expand from resources.
        Intent intent = new Intent("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.action.LOAD", null,
            this, Audio382713_PlaylistManager.class);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME",
            "Audio382713_playlist.json");
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.MAX_AGE_MILLISECS",
            readCacheAgeMilliseconds);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio382713_PlaylistManager.class);

        // The manager expands a shell playlist handed over through the static setCurrentPlaylist,
        // so that call must come before startService; the resource array ids travel in the intent.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio382713/playlist_845425_483435_382713";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio382713_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandPlaylistIntent.putExtra(
            "com.BrimeVik.LDSHymns.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio382713_track_files);
        expandPlaylistIntent.putExtra(
            "com.BrimeVik.LDSHymns.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio382713_track_titles);
        expandPlaylistIntent.putExtra(
            "com.BrimeVik.LDSHymns.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio382713_track_descriptions);
        expandPlaylistIntent.putExtra(
            "com.BrimeVik.LDSHymns.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio382713_track_types);
        expandPlaylistIntent.putExtra(
            "com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME",
            "Audio382713_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save again.
        expandPlaylistIntent.putExtra(
            "com.BrimeVik.LDSHymns.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        // The refresh spinner is shown now or deferred until the menu exists; hideRefreshProgress
        // stops it when the expansion answers.
        updateRefreshMenu();
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        progressPending = false;
    }

    private void setTrackTitle(String title)
    {
        // The text is stored even if the view is missing, so it can be saved and applied again
        // after recreation.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(
            R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private String getSoundTypeLabel (int soundType)
    {
        // Only the three RingtoneManager types have labels; any other type throws
        // IllegalArgumentException.
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    private void setAsSound (int position, int type)
    {
        // The checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and a phone for ringtones; each failure shows a toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // External storage is required
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) :
            null);
        if (audioItem == null) {
            Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones need a phone
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, the playlist folder and the sound type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.BrimeVik.LDSHymns.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.BrimeVik.LDSHymns.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.BrimeVik.LDSHymns.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    private void updateRefreshMenu()
    {
        // Show the refresh progress now, or remember to show it once the menu exists
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up if onStop dropped it, then both bar and time return to zero.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Shows PAUSE while playing this playlist, otherwise PLAY.
     *
     * @param servicePlaying Whether the service is playing.
     */
    private void updatePlayPauseButtons(boolean servicePlaying)
    {
        // For servicePlaying true while the service plays another playlist, the result is false
        // and the play button stays visible.
        boolean isPlaying = (servicePlaying && isPlayingCurrentPlaylist());

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void refreshControls()
    {
        // The seek bar is looked up on every call, since onStop clears the cached one.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // While the service plays this playlist the bar is enabled and, with a track loaded,
            // set to the track's duration and position; otherwise the UI is reset to the no-track
            // state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title has
                    // been set or the title shows the no-track message.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String positionString;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }
                    setCurrentTimeText(positionString);
                    int totalTime = audioService.getDuration();
                    // A duration of -1 means unknown and shows as 0:00.
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    // Update the progress indicator periodically
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar _seekBar, int progress,
                            boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time text follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar _seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar _seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset the UI to no-track state
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The list is redrawn so no row keeps showing a playing state.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The time views are looked up lazily and cached for later calls.
        if (currentTimeView == null) currentTimeView =
            (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) totalTimeView =
            (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void savePlaylistFile()
    {
        // The manager reads the playlist from its static current playlist, so setCurrentPlaylist
        // must run before startService delivers the SAVE intent.
        Intent savePlaylist = new Intent("com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.action.SAVE", null,
            this, Audio382713_PlaylistManager.class);
        savePlaylist.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME",
            "Audio382713_playlist.json");

        // The playlist is handed to the manager directly rather than through the intent
        Audio382713_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylist);
    }

    private void savePlaylistState()
    {
        // Remember the first visible list item and the player state
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            int firstVisItem = layoutManager.
                findFirstCompletelyVisibleItemPosition();
            if (firstVisItem == RecyclerView.NO_POSITION) firstVisItem = 0;
            // getPreferences opens this screen's private file; refreshPlaylistAdapter reads
            // listIndex back from it.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is checked by the shared checker with the string "material".
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onToolbarSwatchReady(int commandColor, int titleColor)
    {
        // A command color of -1 leaves the controls' background as it is; the title color goes to
        // applyToolbarColors either way.
        if (commandColor != -1) {
            toolbarColor = commandColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    @Override
    public void onCreate (Bundle bundle)
    {
        super.onCreate(bundle);

        // Must be set before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio382713_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking an id
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();
            if (musicControls == null) viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // This screen is the click listener for play, pause, prev, next and both indicators;
        // onClick tells them apart by view id.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);

        // The recycler view is required; later code calls getAdapter on it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = ActivityHelper.getAppIndex(this);
        }

        // True when the info dialog was up or an info request was pending, which makes the
        // playlist load below use a max age of 0 instead of 86400000 ms.
        boolean wasShowingTrackInfo;
        if (bundle != null) {
            wasShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastFailedUrl = bundle.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) wasShowingTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // The saved title is put back into the view straight away.
            if (statusText != null) setTrackTitle(statusText);

            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        // A recreated screen does not start the requested track again.
        if (intent != null && bundle == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // While the manager is already expanding, no new load or build starts; a fresh start only
        // recomputes the flags and a busy load shows the spinner.
        if (!Audio382713_PlaylistManager.isExpanding(this)) {
            // Expandability is decided from the track type and file arrays; an expandable list is
            // loaded through the manager and shows the refresh action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio382713_track_types,
                    R.array.Audio382713_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the bundled resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio382713/playlist_845425_483435_382713";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio382713_track_files,
                        R.array.Audio382713_track_titles,
                        R.array.Audio382713_track_descriptions,
                        R.array.Audio382713_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // A playlist built directly from resources is shown at once without a manager
                // round trip.
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio382713_track_types,
                        R.array.Audio382713_track_files);
            }
            if (Audio382713_PlaylistManager.isBusyLoading(this)) {
                updateRefreshMenu();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady later passes a real title color.
        applyToolbarColors(-1);
    }

    private void applyToolbarColors(int titleColor)
    {
        // With -1 the active tint comes from the toolbar theme's text color, and if the theme
        // attribute does not resolve the previous highlight color is kept.
        if (titleColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                highlightColor = titleColor;
            }
        } else highlightColor = titleColor;

        // The inactive tint equals the active one unless the toolbar theme gives an inactive
        // variant.
        dimColor = highlightColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), highlightColor);
        }

        // Recolor the PLAY/PAUSE images
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(
            highlightColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(
            highlightColor, PorterDuff.Mode.SRC_IN);

        // Recolor the track title and time displays
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(highlightColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(highlightColor);

        // Recolor the PREV, NEXT, shuffle, and repeat images
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(
            highlightColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(
            highlightColor, PorterDuff.Mode.SRC_IN);

        // Both indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator set
        // the tint for the actual modes.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(
            dimColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(
            dimColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(highlightColor);
    }

    private void syncPlaylistWithService(Playlist activityPlaylist) {
        // Without a service or a playlist there is nothing to sync.
        if (audioService == null || activityPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            if (!servicePlaylist.isSame(playlist)) {

                // A service playlist of another list is left alone, so its playback is not
                // replaced.
                if (!servicePlaylist.isSamePlaylist(activityPlaylist)) {
                    return;
                }

                // Find the service's current track in the activity playlist
                int newIdx = servicePlaylist.getCurrentIndex();
                if (newIdx == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIdx),
                    audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        newIdx = activityPlaylist.indexOf(audioItem);
                        if (newIdx == -1) newIdx = activityPlaylist.indexOf(audioItem.url);
                    } else newIdx = -1;
                }
                if (activityPlaylist.isValidIndex(newIdx))
                    activityPlaylist.setCurrentIndex(newIdx);
            }

            // The local playlist takes over the service's playback state.
            activityPlaylist.playbackState = audioService.getState();
        }
        // Reached when the service has no playlist or holds this same playlist; the local object
        // becomes the service's playlist.
        audioService.setPlaylist(activityPlaylist);
        audioService.playerType = 0;
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled and the service reference dropped so no callback
        // reaches a destroyed screen through them.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void refreshPlaylistAdapter()
    {
        // The adapter is created once with this screen as its click and context-menu listener;
        // later calls give the existing adapter the new playlist.
        if (recyclerView == null) return;

        // Create the adapter, or hand the playlist to the existing one
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio382713);
            recyclerView.setAdapter(adapter);
        } else {
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore the first visible item
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisItem = prefs.getInt("listIndex", 0);
            // Scrolls back to the first visible row that savePlaylistState stored, or row 0.
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisItem);
        }

        // Start a requested track unless the service is busy with this playlist
        if (playlist != null && audioService != null) {
            // A hard start happens only when the service is stopped, or paused on another
            // playlist; for example a service playing another list is neither, so the request is
            // dropped and autoPlayIndex is still reset.
            if (autoPlayIndex >= 0) {
                boolean playingCurrentService = playlist.
                    isSamePlaylist(audioService.getPlaylist());
                boolean doHardStart = (audioService.isStopped() ||
                    audioService.isPaused() && !playingCurrentService);
                if (doHardStart) playTrack(autoPlayIndex);

                autoPlayIndex = -1;
            } else {
                // Without a pending refresh there is nothing to start.
                if (!refreshPending) return;
                boolean playingCurrentService = playlist.
                    isSamePlaylist(audioService.getPlaylist());
                boolean doHardStart = (audioService.isStopped() ||
                    audioService.isPaused() && !playingCurrentService);
                if (doHardStart) playTrack(0);
            }
            // Reached only with a service; without one autoPlayIndex and refreshPending stay set
            // so onServiceConnected can act on them.
            refreshPending = false;
        }
    }
}
