/*
 * Runs a track list screen with a player bar and drives a separate AudioService that does the
 * playing. The screen binds to the service for direct calls and sends it start-service intents
 * carrying action strings and extras. AudioServiceReceiver turns the service's local broadcasts
 * into seek bar, label, title and button changes. The Playlist is built at once from resource
 * arrays or, when expandable, loaded, expanded and saved by Audio385760_PlaylistManager, which
 * answers through PlaylistManagerReceiver. onStart binds and registers three receivers and onStop
 * undoes both, while the fields playlist, audioService and statusText are state shared across the
 * handlers.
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
import java.lang.ref.WeakReference;

/**
 * Implements View.OnClickListener for the player bar buttons, while the two AudioListAdapter
 * interfaces bring row taps to onEpisodeClick and row long-press menus to
 * onCreateEpisodeContextMenu.
 */
public class Audio385760 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.EpisodeClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable hands it this
     * screen and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background pass that reconciles cache records with files on disk; onStop cancels it with
     * interruption allowed and drops the reference.
     */
    private Audio385760.CacheSyncTask cacheTask;
    /**
     * Index of this app section, -1 until onCreate looks it up through ActivityHelper; the share
     * actions pass it to ActivityHelper.getAppName for their fallback text.
     */
    int appIndex = -1;
    /**
     * Builds an event name by lowercasing the activity type and adding a suffix, so "Audio" gives
     * "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Action bar swatch colour from onToolbarSwatchReady, painted as the background of the
     * music_controls bar.
     */
    private int toolbarColor;
    /**
     * Reset to null when cacheConnection reports that the cache service has disconnected.
     */
    private AudioCacheControl pendingDialogTask;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio385760_activity_title);
    }

    /**
     * onStart registers this receiver with the local broadcast manager for the SetRingtoneService
     * RINGTONE_SET and ERROR actions, and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.BrimeVik.LDSHymns.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.BrimeVik.LDSHymns.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Null whenever the receiver is not registered: onStart creates and registers it only while
     * null, and onStop unregisters it and sets it back to null, so it is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Mirrors the audio service's broadcasts onto the player bar: state changes switch buttons,
     * blink and title, position changes move the seek bar, text changes set the title, and errors
     * show their message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are dropped while the service holds a different playlist, or none, so
            // playback started from another list never moves this screen's seek bar, buttons or
            // title.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.BrimeVik.LDSHymns.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.STATE");
                intent.getIntExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws IllegalArgumentException for any other text and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // A new track is loading: show its now-playing text, switch to the pause
                    // button, stop any blink left from a pause, and rewind bar and label to 0:00
                    // before any position for the new track arrives.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // refreshPlaybackState re-reads duration and position from the bound service,
                    // attaches the seek listener and, while playing, starts the one-second
                    // progress poller; stopping the blink leaves the time label visible.
                    case Playing:
                    {
                        refreshPlaybackState();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows the play button and starts blinking the current time label; the
                    // blink runs until another state change or stopBlink ends it.
                    case Paused:
                    {
                        updatePlayButtons(false);
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;
                    }
                    // Stopped rewinds the bar, shows the play button and blanks the title; a title
                    // already showing the no_track text is left alone so the placeholder stays
                    // visible.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Each state change redraws the whole list so every row is rebound against the new
                // state; recyclerView must already be set, which onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.BrimeVik.LDSHymns.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates apply only to a live seek bar; the value serves both as
                // progress, against the max taken from getDuration in refreshPlaybackState, and as
                // label text through TimeFormatter. A missing extra reads as 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.BrimeVik.LDSHymns.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.BrimeVik.LDSHymns.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no_track placeholder. When the service has
                // stopped and the title is not the placeholder, the incoming text is replaced by
                // an empty title; if the title is the placeholder, the incoming text is shown.
                String text = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && (!statusText.equals(getString(R.string.no_track))))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.BrimeVik.LDSHymns.broadcast.TRACK_CHANGED".equals(action)
                    && "com.BrimeVik.LDSHymns.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches this block; a TRACK_CHANGED broadcast matches no
                // branch and leaves the screen unchanged. A missing message keeps the current
                // title.
                String text = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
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

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * App-local broadcast manager set in onCreate; all three receivers register and unregister
     * through it, so they only hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Builds the screen: inflates the player controls into their stub, wires the controls to
     * onClick, sets up the list, restores saved state, reads an auto-play request, and then either
     * builds the playlist at once from resources or asks the playlist manager for it. It ends by
     * choosing the volume stream, loading the content ad and tinting the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio385760_activity_title);

        // The player bar lives in a ViewStub; once inflated, its buttons, seek bar and labels can
        // be reached through findViewById, which every later lookup relies on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();


            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached fields; the lookup here and the one in
        // updatePlayButtons run only while the field is still null.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat are not cached; they only need this screen as click
        // listener, and onClick tells them apart by view id.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler. setHasFixedSize tells the list that adapter changes do not alter its own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the section index as not yet looked up.
        if (appIndex == -1)
        {
            // Looked up once per instance; the value feeds only the share text fallbacks.
            appIndex = ActivityHelper.getAppIndex(this);
        }

        // true while the track info dialog is showing or still being fetched
        boolean trackInfoPending = false;
        // A saved state means the screen is being recreated; each key read here is written by
        // onSaveInstanceState under the same name, including "LastBad7Html" for lastFailedUrl.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was running when the old screen went
            // away; it counts as pending, so the playlist load below passes a maximum age of 0.
            if (pendingTrackInfoItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the title text; setTrackTitle stores it back into statusText and puts it on
            // the label when the label exists.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restores the menu state: whether a spinner is owed to the refresh item, whether the
            // refresh item stays, and whether the playlist is expandable.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen does not start the requested track again.
        if (intent != null && savedInstanceState == null)
        {
            // -1 when the launching intent names no track; a value of 0 or more is played by
            // whichever of onServiceConnected or refreshTrackList first runs with both a playlist
            // and a bound service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While Audio385760_PlaylistManager reports it is loading, no second load is requested
        // here. Expandability is worked out again only on a first start, since a recreated screen
        // restored it above, and a running expansion gets the refresh spinner.
        if (Audio385760_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio385760_track_types, R.array.Audio385760_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio385760_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Not loading: a non-expandable playlist is built right away from the resource arrays
            // and shown, while an expandable one gets the refresh action and a load request to the
            // manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio385760_track_types, R.array.Audio385760_track_files);
            if (!playlistExpandable)
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio385760" + "/" + "playlist_845425_483435_385760";

                // withResources reads four parallel resource arrays, files, titles, descriptions
                // and types, and returns the expander to finish; the modes come from the player
                // preferences so the rebuilt list keeps the stored shuffle and repeat choice.
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio385760_track_files,
                        R.array.Audio385760_track_titles,
                        R.array.Audio385760_track_descriptions,
                        R.array.Audio385760_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();

                refreshTrackList();
            }
            else
            {
                needRefreshAction = true;
                // 86400000 ms is one day. While track info was showing or still pending before
                // recreation, 0 is passed as the maximum age instead.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000 : 0;
                loadPlaylist(maxAge);
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotationIndex = display.getRotation();
        }

        // -1 means no swatch colour yet, so the active colour comes from the toolbar theme's text
        // colour; onToolbarSwatchReady calls this again once a swatch is known.
        applyThemeColors(-1);
    }

    /**
     * Builds the share line for one item: title, then the non-empty parts of album, artist and
     * year in parentheses, then a space and the URL when hasUrl holds. For title "Abide", no
     * album, artist "Choir" and year "1985", the text is "Abide (Choir, 1985)" before the URL. An
     * item without a title gives its URL alone, and a null item gives empty text; either way the
     * text passes through the listening_to format string.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of the three parts has text, and
                // commas go only between parts that are present.
                if (haveAlbum || haveArtist || haveYear)
                {
                    text += " (";
                    if (haveAlbum)
                    {
                        text += album;
                        if (haveArtist)
                        {
                            text += ", " + artist;
                        }
                        if (haveYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        text += artist;
                        if (haveYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        text += year;
                    }
                    text += ")";
                }

                if (item.hasUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else
            {
                // Without a title the URL stands alone; a null or empty URL becomes empty text.
                text = item.url;
                if (text == null || text.length() == 0)
                {
                    text = "";
                }
                else
                {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Request codes for the three sound targets, used both as permission request codes and as
     * pendingPermissionRequest; 50 is the activity result code for the system write-settings
     * screen. They must stay distinct, since onActivityResult and onRequestPermissionsResult tell
     * the flows apart by these values alone.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The sound request and track index waiting on a permission answer; -1 in both means nothing
     * is pending. They are set together and cleared together everywhere.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Before API 23 there is no runtime check here, so the answer is true; from 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * True when no TelephonyManager is available, and false only when the phone type is
     * PHONE_TYPE_NONE, as on a device without a phone radio. It hides the ringtone menu entry and
     * blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null)
        {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * First step for a sound request when system settings cannot be written: records the request,
     * then asks the user to open the system write-settings page. OK starts that page with
     * REQUEST_WRITE_SETTINGS and onActivityResult continues with requestStoragePermission; Cancel,
     * any other button or backing out clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int track)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI, which opens
                                // the page for this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.BrimeVik.LDSHymns"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Second step for a sound request: records it, and if external storage write permission is
     * missing, either shows the rationale dialog or asks the system straight away, then returns
     * with the request still pending. When permission is already granted, the sound is set at once
     * and the pending request is cleared.
     */
    private void requestStoragePermission(int requestCode, int track)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is true after the user has declined once
            // without blocking further requests, so an explanation comes before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The code passed is pendingPermissionRequest, which holds
                                        // the requestCode recorded above, so the answer reaches
                                        // the matching case in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio385760.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
            // Returning here keeps the pending request and track, which onRequestPermissionsResult
            // reads when the answer comes.
            return;
        }

        // Permission is granted: the request code maps to its RingtoneManager type, and any other
        // code sets nothing.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_SET_NOTIFICATION:
            {
                setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_SET_ALARM:
            {
                setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the cancel listener covers dismissing the dialog with the back key.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Cached views of the player bar, looked up on first use; onStop clears trackTitleView and
     * seekBar so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints for the controls; applyThemeColors replaces both, and the shuffle and repeat
     * indicators use inactiveColor while their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Track index to play once the service is available, or -1; it is consumed once, in
     * onServiceConnected or refreshTrackList.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 when no specific track is requested; onCreate starts it false and both
     * consumers reset it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance during a configuration change;
     * onPause sets it back to false.
     */
    private boolean configChanging;

    /**
     * Last text put on the title line by setTrackTitle; it survives recreation through the saved
     * state and is compared with the no_track placeholder to decide when the title is replaced or
     * blanked.
     */
    private String statusText;
    /**
     * True when the refresh spinner was asked for before the options menu had a refresh item;
     * onCreateOptionsMenu starts it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track list comes from the playlist manager rather than straight from resources;
     * it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private int lastRotationIndex = -1;

    /**
     * Picks the active colour, from the given swatch or, for -1, from the toolbar theme's text
     * colour, derives the inactive colour from it, and tints the player bar. Play, pause, prev,
     * next, the title and both time labels get the active colour; shuffle and repeat start
     * inactive until updateModeIcons tints them by mode.
     */
    private void applyThemeColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // resolveAttr gives 0 when the theme has no toolbar_theme attribute; activeColor then
            // keeps its current value and inactiveColor equals it.
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }


        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null)
        {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }

        img = (ImageView)findViewById(R.id.prev);
        if (img != null)
        {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.next);
        if (img != null)
        {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(activeColor);
        }
    }

    /**
     * One Toast reused for every message, so a new text replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stops the blink and forces the time label visible, since the blink may have left it hidden;
     * nothing happens until the label has been found.
     */
    private void stopBlink()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rewinds the seek bar and current time label, finding the bar first when it is not cached.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the text in statusText even when the label is missing, so the saved state and later
     * comparisons see it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playing and the
     * service is playing this screen's playlist, play otherwise. Passing true while another list
     * plays still shows play.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean currentPlaylist = (playing && isPlayingCurrentPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (currentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (currentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service for its position, updates bar and label, and reposts itself every 1000 ms
     * while the service is playing; it stops rescheduling once playback stops or the seek bar is
     * gone. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Re-reads everything from the service. It finds the seek bar again and, when the service
     * plays this playlist, enables it, sets max, position, total time and possibly the title,
     * starts the poller and attaches the seek listener. Otherwise it disables the bar, shows zeros
     * and the no_track title, stops the blink and redraws the list.
     */
    private void refreshPlaybackState()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean available = (audioService != null &&
                    isPlayingCurrentPlaylist());
            if (available)
            {
                seekBar.setEnabled(true);
                // With no track loaded only the bar is rewound; the time labels keep their text.
                if (audioService.hasTrack())
                {
                    // max is the duration in the same unit as positions, so a progress value is
                    // passed straight to seekTo below.
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when there is no cached label,
                    // no title, or the placeholder, so an error message already shown is kept.
                    // playTrack clears trackTitleView to force this replacement.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalPosition = audioService.getDuration();
                    if (totalPosition != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(totalPosition));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // The one-second poller starts only while playing; a paused track shows its
                    // last position.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
                    {
                        // fromUser filters out changes made by setProgress from the poller and
                        // broadcasts, so only a drag by the user seeks. The label follows the
                        // drag, and the seek is sent only while this playlist is still the
                        // service's.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // isPlayingCurrentPlaylist already holds in this branch, so the service's
                // isPlaying alone decides the buttons.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // recyclerView must be set; onStart runs this only after onCreate has set it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands one track to SetRingtoneService as the given sound type after a chain of checks:
     * external storage mounted, playlist present, valid index, item found, not a live stream, and
     * for ringtones a phone radio. Each failed check shows a long toast naming the problem
     * instead.
     */
    private void setTrackAsSound(int trackIndex, int type)
    {
        String stateNow = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(stateNow))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    // Live streams are refused, with the sound type named in the message.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Notification and alarm sounds skip the telephony check; the service gets
                        // the item, the playlist folder and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.BrimeVik.LDSHymns.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.BrimeVik.LDSHymns.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.BrimeVik.LDSHymns.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, and the callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return name;
    }

    /**
     * True only when the service is bound, a playlist exists, and isSamePlaylist says the
     * service's playlist is this one; player bar updates and seeks are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Dispatches player bar clicks by view id. Play, pause and stop go to the service as start
     * intents; prev and next go to the service only while it plays this playlist and otherwise
     * just move the local selection and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            Intent intent = null;
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this playlist before the play intent goes out, so the
                    // track index sent with it is read against this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    // An explicit intent: the service's own action string, no data URI, addressed
                    // to the service's class.
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int playlistIndex = 0;
                    if (playlist != null)
                    {
                        playlistIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist it moves to the previous track itself;
                // otherwise only the local selection moves and nothing plays.
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as prev; the local move passes AdvanceReason.MANUAL.
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each click steps to the next repeat mode and names it in a toast; ONE_TRACK, for
                // example, becomes ALL_TRACKS.
                switch (getRepeatMode())
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs when the bind from onStart or playTrack completes. It takes the service from the
     * binder, redraws the player bar, resumes the blink for a paused track of this playlist, then
     * reconciles playlists: an empty service receives this playlist without autostart, and a
     * service already on this playlist has its own instance adopted here and in the adapter. A
     * pending auto-play request is carried out, then the mode icons are updated.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Later steps check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackState();

            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist())
                {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes this screen's list and is
                // told not to start on its own.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(currentPlaylist))
                {
                    // Adopting the service's instance keeps its current index, order and state,
                    // and later shuffle, repeat and selection changes act on the very list the
                    // service plays.
                    playlist = currentPlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null)
                    {
                        audioListAdapter.setPlaylist(currentPlaylist);
                    }
                }

                // autoPlayTrack takes precedence over autoPlayPending; each is consumed here, so a
                // later reconnect does not play the track again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        // Runs when the connection is lost unexpectedly, not after unbindService; clearing
        // serviceBound lets onStart bind again.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Keeps the cache service reference, marks it bound, and calls changeFile with
     * "audio_cache.dat" before loadAndMerge with this screen's "Audio385760_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio385760_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingDialogTask = null;
        }
    };

    /**
     * Makes trackIndex current, then needs an item at that index in the adapter and a bound
     * service, returning early without either. It hands the playlist to the service without
     * autostart and sends a play intent for that index, then binds when not bound or refreshes the
     * player bar at once.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        AudioListAdapter contentListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if (contentListAdapter != null)
        {
            item = contentListAdapter.getItem(trackIndex);
        }
        if (item == null || audioService == null)
        {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoStart(false);

        Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        audioIntent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", trackIndex);

        startService(audioIntent);
        // Clearing the cached label makes refreshPlaybackState treat the title as unset and
        // replace it with the new now-playing text.
        trackTitleView = null;

        // BIND_AUTO_CREATE creates the service if needed; serviceBinding marks the bind as pending
        // so onStart does not bind a second time.
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackState();
        }
    }

    /**
     * Reads REPEAT_MODE from the player preferences, defaulting to OFF; the stored text must be a
     * RepeatMode constant name, since valueOf throws on anything else. The playlist, service and
     * OFF fallbacks are used only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * OFF uses the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, and ALL_TRACKS the plain icon in activeColor; the last setColorFilter call
     * decides the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores its name under
     * REPEAT_MODE with commit, which writes synchronously, and shows the text as a toast. Menu
     * selections pass null text, so only the player bar button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in inactiveColor; SHUFFLE changes only the tint to
     * activeColor and keeps the drawable the button already has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Brings both indicators in line with the stored modes; it runs once the service connects and
     * after a new playlist arrives.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the mode to the local playlist, shuffling it when turned on, then to the service's
     * playlist, stores the name under PLAYLIST_MODE and shows the text. Turning shuffle off only
     * sets the mode; neither list is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local playlist or hasSameOrder
            // reports a different order, so a list that already matches the freshly shuffled local
            // one is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null ||
                            currentPlaylist.hasSameOrder(playlist) == false))
            {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * Same pattern as getRepeatMode, with the key PLAYLIST_MODE and the default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Saves the fields onCreate restores, under the same keys. The scroll offset is read from the
     * live view and saved only while the info dialog shows; otherwise no offset is saved and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // A pending item is saved so the next instance knows a track info request was interrupted.
        if (pendingTrackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Runs during a configuration change, before the activity is rebuilt; configChanging records
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reads the default player type, binds to the audio service once, registers the three
     * receivers if they are not registered yet, and redraws the player bar, which shows the idle
     * state until the bind completes.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding covers the time between bindService and onServiceConnected, so an onStart
        // during that time does not bind twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; bindService alone does
            // not deliver it to onStartCommand.
            Intent serviceIntent = new Intent("com.BrimeVik.LDSHymns.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // The filter lists the service actions AudioServiceReceiver is registered for.
            IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.broadcast.STATE_CHANGED");
            filter.addAction("com.BrimeVik.LDSHymns.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BrimeVik.LDSHymns.broadcast.POSITION_CHANGED");
            filter.addAction("com.BrimeVik.LDSHymns.broadcast.TRACK_CHANGED");
            filter.addAction("com.BrimeVik.LDSHymns.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BrimeVik.LDSHymns.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            // The filter lists the playlist manager actions PlaylistManagerReceiver tests for.
            IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current state at once, the idle state while the service is not yet bound;
        // onServiceConnected refreshes again.
        refreshPlaybackState();
    }

    /**
     * Acts on the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, an unloaded one triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, because isSamePlaylist must compare the
                // service's list with the old local one; the service takes the new list only if it
                // had none or was playing the old one.
                boolean updateAudioService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored modes are read first and set on the new playlist, so a loaded file
                // cannot override the stored shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio385760_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateSelection runs after playlist is replaced, since it compares the
                    // service's list with that field.
                    updateSelection(playlist);
                    refreshTrackList();
                    updateModeIcons();

                    // Writes the loaded list back through the manager's SAVE action.
                    savePlaylist();

                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackState();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTask != null)
                                {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, so the list is expanded from its resource arrays.
                expandPlaylist();
            }
            else if ("com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, except the list is not saved here, because expandPlaylist
                // asked the manager to save after expanding, and the spinner stops whether or not
                // a playlist came back.
                boolean updateAudioService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio385760_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateSelection(playlist);
                    refreshTrackList();
                    updateModeIcons();

                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the screen, ending the spinner that expandPlaylist started. PLAYLIST_SAVED and
                // the loading and saving errors leave the screen as it is.
                String status = intent.getStringExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * On coming back from the stopped state an expandable list is refreshed: an EXPANDED status
     * expands again, SAVED reloads with a one-day (86400000 ms) maximum age, and any other status
     * leaves the list as it is. The ad loader is reset first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Audio385760_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Puts an indeterminate progress view on the refresh item; before the menu exists there is no
     * item, so startProgressWhenReady asks onCreateOptionsMenu to start it later.
     */
    private void startRefreshAnimation()
    {
        boolean updateRefresh = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            updateRefresh = false;
        }

        startProgressWhenReady = updateRefresh;
    }

    /**
     * Removes the spinner and drops any deferred start request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void updateSelection(Playlist newPlaylist)
    {
        // Nothing happens without a bound service. If isSame reports the service's list as the
        // object in the playlist field, which callers have already set to the new list, only the
        // playback state is copied. If the service holds a different playlist altogether, the
        // method returns and the service keeps its own list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                if (!currentPlaylist.isSame(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is trusted only when the item there is the track
                    // the service reports; otherwise the current item is searched in the new list,
                    // first as an item and then by URL. With index -1 and the current item at
                    // position 3 of the new list, the new list's current index becomes 3.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no list, or when the new list is the same playlist;
            // either way the service switches to the new object with player type 0.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its playlist
     * afterwards, scrolls to the row savePlaylistPosition stored, and carries out a pending
     * auto-play once a playlist and a bound service both exist.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio385760));
        }
        else
        {
            AudioListAdapter contentListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (contentListAdapter != null)
            {
                contentListAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is the first fully visible row saved in onPause or before a refresh, or 0
            // when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                // && binds tighter than ||, so this reads "stopped, or paused on another
                // playlist"; a service that is playing, or paused on this playlist, is not
                // interrupted. The request is dropped either way.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    // Without a pending auto-play the method ends before the flag is touched.
                    return;
                }
                boolean isCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Publishes the playlist through the manager's static setCurrentPlaylist and then sends the
     * SAVE action with the file name, so the list is in place before the service handles the
     * request.
     */
    private void savePlaylist()
    {
        String filename = "Audio385760_playlist.json";
        Intent intent = new Intent("com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.action.SAVE", null, this, Audio385760_PlaylistManager.class);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", filename);
        Audio385760_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the list from its JSON file, passing the maximum age in
     * milliseconds.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        String filename = "Audio385760_playlist.json";
        Intent intent = new Intent("com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.action.LOAD", null, this, Audio385760_PlaylistManager.class);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds a fresh expander-based playlist with this screen's path, load mode, stored modes and
     * owner, and sets it as the manager's current list. It then sends the EXPAND action, built on
     * the application context, with the four resource array ids, the JSON file name and a request
     * to save after expanding, and starts the refresh spinner.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio385760_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio385760" + "/" + "playlist_845425_483435_385760";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio385760_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILES_RES_ID", R.array.Audio385760_track_files);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio385760_track_titles);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio385760_track_descriptions);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio385760_track_types);
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", "Audio385760_playlist.json");
        intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds the audio service, unregisters the three receivers and drops the cached seek bar and
     * title label, so onStart can set everything up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio385760_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending also has to be undone, so both flags are checked, and both are
        // cleared so onStart binds afresh.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next refresh looks these views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves list scroll position, playback state and current index each time the screen leaves
        // the foreground.
        savePlaylistPosition();

        configChanging = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onEpisodeClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one valid row. A row without an item gets a generic header
     * and no track info entry; the ringtone entry also needs a phone radio, and each sound or
     * share entry appears only while its flag is on.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_CONTENT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony())
            {
                contextMenu.add(MENU_GROUP_CONTENT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu)
            {
                contextMenu.add(MENU_GROUP_CONTENT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu)
            {
                contextMenu.add(MENU_GROUP_CONTENT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu)
            {
                contextMenu.add(MENU_GROUP_CONTENT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position that onCreateEpisodeContextMenu passed to
        // contextMenu.add, and the group id selects the action. An id of -1 means the item did not
        // come from the track menu.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item and opens the progress dialog; onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == MENU_GROUP_CONTENT_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem selected = playlist.getItem(position);
                if (selected != null)
                {
                    selected.type.isLiveStream();
                    pendingTrackInfoItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Ringtone, notification and alarm first make sure system settings can be written, then go
        // through the storage permission step, which sets the sound once both are granted.
        switch (groupId)
        {
            case MENU_GROUP_CONTENT_RINGTONE:
            {
                if (showRingtoneMenu)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case MENU_GROUP_CONTENT_NOTIFICATION:
            {
                if (showNotificationMenu)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_SET_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;
            }
            case MENU_GROUP_CONTENT_ALARM:
            {
                if (showAlarmMenu)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_SET_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                    }
                }
                break;
            }
            case MENU_GROUP_CONTENT_SHARE:
            {
                if (showShareMenu)
                {
                    // Shares the item's formatted now-playing line as plain text through
                    // ACTION_SEND, or shows a toast when there is no playlist or no item.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null)
                        {
                            String text = formatNowPlaying(selected);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, ActivityHelper.getAppName(this, appIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            case MENU_GROUP_CONTENT_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        // Builds a play request for later: track index, player type, playlist id,
                        // the manager's action prefix, the title when present, and a PendingIntent
                        // that loads the saved playlist. Fresh request codes from
                        // UniqueIdGenerator keep these PendingIntents from matching and replacing
                        // one another, since the request code is part of a PendingIntent's
                        // identity.
                        int requestCode = UniqueIdGenerator.next();
                        Playlist trackPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.BrimeVik.LDSHymns.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);
                        if (trackPlaylist != null)
                        {
                            playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYLIST_ID", trackPlaylist.id);
                        }
                        playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio385760_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.BrimeVik.LDSHymns.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio385760_PlaylistManager.createLoadIntent(this, "Audio385760_playlist.json");
                        playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0));

                        PendingIntent resumeIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (resumeIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The pending play intent goes with the download, directly through the
                        // bound cache service or as an extra of a DOWNLOAD start intent with
                        // AUTOPLAY true.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(selected.url, false, true, resumeIntent);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", selected.url);
                            serviceIntent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY_INTENT", resumeIntent);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_CONTENT_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        // Plain download through the bound cache service when available, else a
                        // DOWNLOAD start intent with AUTOPLAY false; either way the click is
                        // reported handled.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selected.url, false);
                            return true;
                        }
                        Intent serviceIntent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", selected.url);
                        serviceIntent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_CONTENT_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; without it the click falls through and
                // is still reported handled.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null)
                    {
                        audioCacheService.cancelDownload(selected.url);
                        return true;
                    }
                }
                break;
            }
            // Both groups start the row's track.
            case MENU_GROUP_CONTENT_PLAY:
            case MENU_GROUP_CONTENT_PLAYING:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case MENU_GROUP_CONTENT_PAUSE:
            {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; otherwise the click falls through and is reported handled.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case MENU_GROUP_CONTENT_STOP:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case MENU_GROUP_CONTENT_RESTART:
            {
                if (audioService != null && playlist != null)
                {
                    // For the current track of this playlist the service seeks to 0 and the cached
                    // progress is reset; for any other row only the cached progress is reset,
                    // which needs the cache service. The list is redrawn when anything changed.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CONTENT_REMOVE:
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null)
                    {
                        // Deletes the row's cached file, through the bound cache service or a
                        // DELETE start intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(selected.url);
                            return true;
                        }
                        Intent serviceIntent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", selected.url);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Groups whose conditions failed end here and are still reported handled.
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Saves, in this activity's own preferences, the first fully visible row, falling back to 0
     * when no row is fully visible, plus the playlist's playback state name and current index.
     * commit writes synchronously.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the two managed dialogs. The track info dialog keeps its inflated view in
     * trackInfoView so updateTrackInfoViews can fill it, and OK or back marks it closed. The
     * progress dialog is indeterminate and can be cancelled; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling acts only while a fetch is running: it is aborted with
                        // interruption allowed, the pending item dropped, and the dialog discarded
                        // so it is built again next time.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is about to show. The info dialog is refilled from the
     * trackInfo fields while showingTrackInfo is set. The progress dialog starts the work for
     * pendingTrackInfoItem: a stream metadata fetch for live streams, an asset tag read for
     * bundled files, or a cached tag read by URL for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                updateTrackInfoViews(this);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A uri equal to lastFailedUrl skips fetching and shows the info at once with
                    // empty metadata.
                    if (isNewFailedUrl(item.url) == false)
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                    else
                    {
                        // Kept while the fetch runs, so a recreation in the meantime saves it.
                        pendingTrackInfoItem = item;


                        // The top-level TrackListener also keeps a bad status page's address in
                        // lastFailedUrl.
                        com.BrimeVik.LDSHymns.TrackListener listener = new com.BrimeVik.LDSHymns.TrackListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        // trackInfoTask holds the fetch so that cancelling the progress dialog or
                        // destroying the screen can stop it; the stream URL is its single
                        // argument.
                        metadataTask.execute(new String[] {item.url});
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    // The tag readers answer on the UI thread, where the top-level
                    // TrackInfoCallback removes the progress dialog before the info dialog shows.
                    InfoCallback callback = new com.BrimeVik.LDSHymns.TrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            // Asset names are relative to the playlist folder: with folder "hymns"
                            // and URL "001.mp3" the name is "hymns/001.mp3", while an empty or
                            // null folder leaves the URL as it is. playlist must be non-null here.
                            String assetName;
                            String path = item.url;
                            String subPath = playlist.folder;
                            if (subPath == null || "".equals(subPath))
                            {
                                assetName = path;
                            }
                            else
                            {
                                assetName = subPath + "/" + path;
                            }
                            // openFd throws an IOException for a missing asset, and also for one
                            // stored compressed, since only uncompressed assets can be opened as
                            // file descriptors.
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // On failure the request is cleared and a TrackLoadRunnable for the
                            // item is posted to the main-thread handler.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new com.BrimeVik.LDSHymns.TrackLoadRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        CachedInfoTask cachedTask = new CachedInfoTask(callback);
                        trackInfoTask = cachedTask;
                        // Any other item is read by URL, the URL being the single argument.
                        cachedTask.execute(new String[] {item.url});
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch (its answer was lost). On a later
                // turn of the main loop the progress dialog is removed and a toast says so.
                if (handler != null)
                {
                    handler.post(new com.BrimeVik.LDSHymns.TrackErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Fills the track info dialog's view, once it is made, from the trackInfo* fields, and hides
     * every optional section whose text is null or empty. The screen calls it when it prepares
     * the dialog; the track-info callbacks call it once they have set the fields.
     */
    static void updateTrackInfoViews(Audio385760 owner)
    {
        View trackInfoView = owner.trackInfoView;
        if (trackInfoView != null)
        {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
            {
                // An empty or missing title shows the track_has_no_title text instead.
                String title = (owner.trackInfoTitle != null && owner.trackInfoTitle.length() > 0) ?
                        owner.trackInfoTitle : owner.getString(R.string.track_has_no_title);
                titleView.setText(title);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView contentText = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // Each optional section, artist here and then album, year, stream status and
            // description, shows its heading, divider and text together only when its field has
            // text, and hides all three otherwise.
            if (owner.trackInfoArtist != null && owner.trackInfoArtist.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (contentText != null)
                {
                    contentText.setText(owner.trackInfoArtist);
                    contentText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (contentText != null)
                {
                    contentText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            contentText = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (owner.trackInfoAlbum != null && owner.trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (contentText != null)
                {
                    contentText.setText(owner.trackInfoAlbum);
                    contentText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (contentText != null)
                {
                    contentText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            contentText = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (owner.trackInfoYear != null && owner.trackInfoYear.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (contentText != null)
                {
                    contentText.setText(owner.trackInfoYear);
                    contentText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (contentText != null)
                {
                    contentText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            contentText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (owner.trackInfoShoutcast != null && owner.trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (contentText != null)
                {
                    contentText.setText(owner.trackInfoShoutcast);
                    contentText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (contentText != null)
                {
                    contentText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            contentText = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (owner.trackInfoDescription != null && owner.trackInfoDescription.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (contentText != null)
                {
                    contentText.setText(owner.trackInfoDescription);
                    contentText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text has been laid out;
                    // scrolling earlier would be clamped to the old content height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0,owner.trackInfoScrollY);
                            }
                        });

                    }
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (contentText != null)
                {
                    contentText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ends the track info request that has been answered: there is no task left to cancel and
     * nothing to fetch again after a rotation.
     */
    static void clearTrackInfo(Audio385760 owner)
    {
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
    }

    /** A newly shown track opens the info dialog scrolled to the top. */
    static void prepareTrackInfoDialog(Audio385760 owner)
    {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Removes the progress dialog when run; the weak reference lets a destroyed screen be
     * collected while the runnable waits in the queue, and a collected screen turns the run into a
     * no-op.
     */
    private static class TrackErrorRunnable implements Runnable
    {
        private WeakReference<Audio385760> context;

        public TrackErrorRunnable(Audio385760 activity)
        {
            context = new WeakReference<Audio385760>(activity);
        }

        @Override
        public void run()
        {
            Audio385760 activity = context.get();
            if (activity != null)
            {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }


    /**
     * Same weak reference pattern; when run it removes the progress dialog and shows the item's
     * info with empty metadata.
     */
    private static class TrackLoadRunnable implements Runnable
    {
        private WeakReference<Audio385760> context;
        private AudioItem item;

        public TrackLoadRunnable(Audio385760 activity, AudioItem item)
        {
            context = new WeakReference<Audio385760>(activity);
            this.item = item;
        }

        @Override
        public void run()
        {
            Audio385760 activity = context.get();
            if (activity != null)
            {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                activity.showTrackInfo(item, StreamMetadata.empty());
            }
        }
    }

    /**
     * Clears the running request at once, then posts the rest to the handler, which belongs to the
     * main thread, so callers on other threads may use it. The posted step removes the progress
     * dialog, fills the fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields for a track shown with stream metadata. Any metadata except the
     * StreamMetadata.empty() instance itself, compared by identity, adds the stream name under the
     * title and builds the stream status text; artist, album and year are always cleared and the
     * description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String shoutcastText;

        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            // Title and name are joined by two line separators: title "Evening" and name "Radio
            // One" give "Evening", a blank line, then "Radio One". An empty name leaves the title
            // alone.
            if (metadata.getName().length() > 0)
            {
                trackInfoTitle = item.title + separator + separator + metadata.getName();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // One line each: online or offline by whether status is non-zero, then current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = getString(
                    (metadata.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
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
     * A null uri is never new. While lastFailedUrl is null, every non-null uri counts as new.
     */
    private boolean isNewFailedUrl(String uri)
    {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * The running fetch, or null; cancelled by the progress dialog's cancel and by onDestroy.
     */
    MetadataLoader trackInfoTask;
    /**
     * The info dialog's content view, set when onCreateDialog inflates it and null until then.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved across recreation and reset to 0 for each newly
     * shown track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog; a null or empty optional section is hidden.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Volatile, so a value written on one thread is seen on others; isNewFailedUrl compares stream
     * URLs with it.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog is meant to be on screen; saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The item whose info is being fetched, or null when none; saved across recreation.
     */
    AudioItem pendingTrackInfoItem;


    /**
     * Answers a tag read: onComplete removes the progress dialog, clears the request, fills the
     * fields and opens the info dialog, while onError and onBlocked only remove the dialog and
     * clear the request. The weak reference lets a destroyed screen be collected.
     */
    private static class TrackInfoCallback
    {
        private AudioItem item;
        private WeakReference<Audio385760> context;

        public TrackInfoCallback(Audio385760 context, AudioItem item)
        {
            this.context = new WeakReference<Audio385760>(context);
            this.item = item;
        }

        public void onProgress(String html)
        {
        }

        public void onComplete(String artist, String album, String year, String description)
        {
            Audio385760 activity = context.get();
            if (activity != null)
            {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                activity.trackInfoTask = null;
                activity.pendingTrackInfoItem = null;
                activity.trackInfoTitle = item.title;
                activity.trackInfoShoutcast = "";
                activity.trackInfoArtist = artist;
                activity.trackInfoAlbum = album;
                activity.trackInfoYear = year;
                activity.trackInfoDescription = description;
                activity.showingTrackInfo = true;
                activity.showDialog(DIALOG_TRACK_INFO);
            }
        }

        public void onError()
        {
            Audio385760 activity = context.get();
            if (activity != null)
            {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                activity.trackInfoTask = null;
                activity.pendingTrackInfoItem = null;
            }
        }

        public boolean onCancelled()
        {
            return false;
        }

        public void onServerError()
        {
        }

        public void onBlocked()
        {
            onError();
        }
    }

    /**
     * Hands loaded stream metadata to showTrackInfo for the item it was built with, if the screen
     * still exists.
     */
    private static class TrackListener implements MetadataFetchTask.FetchListener
    {
        private AudioItem pendingTrackInfoItem;
        private WeakReference<Audio385760> context;
        public TrackListener(Audio385760 activityContext, AudioItem pendingTrackInfoItem)
        {
            this.context = new WeakReference<>(activityContext);
            this.pendingTrackInfoItem = pendingTrackInfoItem;
        }

        @Override
        public void onMetadataLoaded(StreamMetadata metadata)
        {
            Audio385760 activity = context.get();
            if (activity != null)
            {
                activity.showTrackInfo(pendingTrackInfoItem, metadata);
            }
        }
    }

    /**
     * Ids for the managed dialogs, used with showDialog, removeDialog and the dialog callbacks;
     * other ids go to the base class.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Reconciles cache records with files on disk and with current playback in doInBackground,
     * then redraws the list if any record changed. The activity field must be set before execute,
     * as doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio385760 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both flags come from the same storage check; while storage is unavailable every
                // file check fails, so in-use records are released, DOWNLOADED ones fall back to
                // NONE, and queued downloads are not restarted.
                boolean cacheAllowed = StorageUtils.isStorageAvailable();
                boolean downloadQueuedTracks = StorageUtils.isStorageAvailable();
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
                    // When another playlist plays, a placeholder item stands in; rows are then not
                    // treated as current below, since those updates also require
                    // isCurrentPlaylist.
                    AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked before each row, so a cancel from onStop ends the
                    // walk early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.url;

                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // An in-use record keeps its mark only while storage is available,
                                // the record has a file name, and the file still exists at
                                // getFilePath.
                                if (cacheItem.inUse)
                                {
                                    boolean ok = false;
                                    if (cacheAllowed)
                                    {
                                        ok = (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    }
                                    if (!ok)
                                    {
                                        activity.audioCacheService.setInUse(fromUri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded file that still exists becomes in use, and a
                                    // missing one drops the record to NONE; the list is redrawn in
                                    // both cases.
                                    boolean ok = false;
                                    if (cacheAllowed)
                                    {
                                        ok = (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    }

                                    if (ok)
                                    {
                                        activity.audioCacheService.setInUse(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted for downloadable, non-stream
                                // items; a record still marked PLAYING or STREAMING for anything
                                // but the current track of this playlist is set to STOPPED.
                                if (downloadQueuedTracks && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.url, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, chosen by isStreaming, and PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run, and play states are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.url;
                            if (activity.audioCacheService.containsItem(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.inUse)
                                {
                                    boolean ok = false;
                                    if (cacheAllowed)
                                    {
                                        ok = (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    }
                                    if (!ok)
                                    {
                                        activity.audioCacheService.setInUse(fromUri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean ok = false;
                                    if (cacheAllowed)
                                    {
                                        ok = (activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    }

                                    if (ok)
                                    {
                                        activity.audioCacheService.setInUse(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, unboxed here; nothing is redrawn after a
            // cancel.
            boolean dataChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && dataChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Inflates the options menu, pins the share item as an always-shown action with its icon or
     * removes it, and keeps the refresh item only while needRefreshAction is set. Keeping
     * refreshMenuItem lets the spinner methods reach it, and a spinner requested earlier starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu items matching the stored shuffle and repeat
     * modes; the off item stands for OFF and any mode without its own case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Repeat items take effect only with a playlist, and shuffle items
     * always apply their mode; share, stop, go-to-current-track and refresh are handled here. Any
     * item not marked handled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        String text;
        switch (itemId)
        {
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.share:
            {
                text = "";
                // Without a track in the service the share text comes from the playlist's current
                // item; otherwise it is the service's now-playing text, unless that is the
                // placeholder, followed by the current item's URL.
                if (audioService == null || audioService.hasTrack() == false)
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                else
                {
                    String currentStatus = audioService.getNowPlayingText();
                    if (currentStatus != null && currentStatus.length() > 0 &&
                            currentStatus.equals(getString(R.string.no_track)) == false)
                    {
                        text = getString(R.string.listening_to, currentStatus);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                }
                // With nothing to share, the text falls back to listening_to with the app name.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ActivityHelper.getAppName(this, appIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so refreshTrackList can
                // scroll back to it.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }



    /**
     * Refresh item kept by onCreateOptionsMenu, or null when the menu has none or is not built
     * yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * Group ids that name each context action; onCreateEpisodeContextMenu and
     * onContextItemSelected must use the same values, and each must differ from the others since
     * the group alone selects the action.
     */
    static private final int MENU_GROUP_CONTENT_RINGTONE = 1;
    static private final int MENU_GROUP_CONTENT_NOTIFICATION = 2;
    static private final int MENU_GROUP_CONTENT_ALARM = 3;
    static private final int MENU_GROUP_CONTENT_SHARE = 4;
    static private final int MENU_GROUP_CONTENT_TRACK_INFO = 6;
    private static final int MENU_GROUP_CONTENT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CONTENT_DOWNLOAD = 12;
    private static final int MENU_GROUP_CONTENT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_CONTENT_PLAY = 14;
    private static final int MENU_GROUP_CONTENT_PLAYING = 15;
    private static final int MENU_GROUP_CONTENT_PAUSE = 16;
    private static final int MENU_GROUP_CONTENT_STOP = 17;
    private static final int MENU_GROUP_CONTENT_RESTART = 18;
    private static final int MENU_GROUP_CONTENT_REMOVE = 19;

    /**
     * Flags that add the matching entries to the context menu and let their handlers act.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    /**
     * Whether the share item shows as an action in the options menu; when false it is removed.
     */
    private boolean showShareAction = true;
    /**
     * Default play mode, replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The bound audio service, or null before the first bind completes and after onDestroy.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound is true from onServiceConnected until onStop or a lost connection;
     * serviceBinding is true from bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, kept apart from the
     * activity-private file that getPreferences uses for the list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.BrimeVik.LDSHymns.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Bound audio cache service, or null; set by cacheConnection and used for downloads, progress
     * resets and deletes.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private Playlist playlist;
    /**
     * Visibility the next blink tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the screen on the main thread, so everything posted to it runs there.
     */
    private final Handler handler = new Handler();

    /**
     * The blink task flips the time label's visibility on each tick. It starts when playback
     * pauses and is stopped by stopBlink.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run() {
            // A label not yet found skips the tick without flipping the flag.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * -1 means no action bar swatch, which leaves the bar's background alone; the status bar
     * swatch goes to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarSwatchColor, int statusBarSwatchColor)
    {
        if (actionBarSwatchColor != -1)
        {
            toolbarColor = actionBarSwatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusBarSwatchColor);
    }

    /**
     * Stops a running info fetch and forgets its item before the screen goes away, then drops the
     * service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen's result code is not used; canWrite is asked again, and on success
        // the storage step continues with the recorded request, otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first result is checked, since each request asks for one permission; an empty
     * array, which the system sends when the request is interrupted, counts as denied. The pending
     * request is cleared after every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }
}
