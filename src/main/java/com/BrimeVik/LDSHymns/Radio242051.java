/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and keeps that
 * screen in step with a bound AudioService. onCreate either builds the playlist straight from
 * resource arrays or asks the Radio242051_PlaylistManager service to load or expand it, and the
 * manager answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist, a
 * synced service and a refreshed adapter. onStart binds the audio service and registers three
 * receivers, and onStop saves, unbinds and unregisters in mirror order, so the pair must stay
 * balanced. AudioServiceReceiver drives the title, time, seek bar, blinking and play/pause buttons
 * from service broadcasts, while the context menu leads to sharing, a two-step permission chain
 * for setting sounds, or a track-info dialog filled by background tasks.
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

/**
 * The activity receives control clicks and the list's callbacks itself; refreshList passes it to
 * AudioListAdapter, which is how onEpisodeClick and onCreateEpisodeContextMenu reach this code.
 */
public class Radio242051 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.EpisodeClickListener,
	AudioListAdapter.ContextMenuListener
{
	/**
	 * Ids of the managed dialogs built in onCreateDialog and refilled in onPrepareDialog: showing
	 * the progress dialog (3) is what starts a lookup, and the lookup's answer shows the info
	 * dialog (2).
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean verboseLogging = true;
	/**
	 * One checker shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * serviceBound turns true in onServiceConnected and false on disconnect; serviceStarted turns
	 * true as soon as bindService is called from onStart or playTrack, so a bind still in flight
	 * is already counted.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheLoader loaderTask;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * -1 means the app index has not been looked up; onCreate fills it once from ActivityHelper
	 * and sharing uses it to name the app.
	 */
	int appIndex = -1;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Toggles the time label each tick while playback of this playlist is paused; every place that
	 * stops it also forces the label back to VISIBLE so it is not left hidden mid-blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Self-rescheduling refresh of the time label and seek bar: each run reposts itself 1000 ms
	 * later while the service reports playing, so the chain ends by itself at the first run after
	 * playback stops. A position of -1 from the service is shown as "0:00".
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
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// With no seek bar the runnable is posted through the time view instead, so
					// the same chain keeps running on screens that lack a seek bar.
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Last text given to setTrackTitle; saved in onSaveInstanceState and put back into the title
	 * view on recreation.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * A sound request in progress across permission dialogs and screens: the code is 1 for
	 * ringtone, 2 for notification, 3 for alarm, and both fields return to -1 once the request
	 * ends or is refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track to start once the service is connected, read from the launching intent's
	 * "AutoPlayTrack" extra; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when the refresh spinner is asked for before the options menu exists, so
	 * onCreateOptionsMenu can start it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it follows playlistExpandable when the playlist
	 * comes through the manager.
	 */
	private boolean needRefreshAction;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	private Toast toast = null;
	/**
	 * This starting value remains only if applyToolbarColor gets -1 and finds no toolbar theme
	 * attribute.
	 */
	private int textColor = -536870913;    // text and icon color to use
	private int themeColor = -536870913;
	private boolean retainingInstance;
	/**
	 * Each flag decides whether its entry is added in onCreateEpisodeContextMenu and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from track-info code
	 * run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private MenuItem refreshMenuItem;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotationValue = -1;

	/**
	 * Saving here, on every trip to the background, is what lets refreshList scroll back to the
	 * same list row later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Persists the track-info dialog and the lookup in progress; the keys must match the reads in
	 * onCreate, which restarts a lookup when "GettingTrackInfo" was present.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		// Keeping the last failed stream URL lets onPrepareDialog skip refetching that stream
		// after a rotation.
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			// The scroll offset is read from the live dialog view so the recreated dialog reopens
			// at the same place via updateTrackInfoViews.
			if (trackInfoView != null)
			{
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null)
				{
					trackInfoScrollY = sv.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		// Standard system behavior (finish activity)
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * -1 as the background colour means no colour was found, and the control strip keeps its own;
	 * the text colour is passed on even when it is -1, which makes applyToolbarColor fall back to
	 * the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkVibrantBackgroundColor, int bodyTextColor)
	{
		if (darkVibrantBackgroundColor != -1)
		{
			toolbarColor = darkVibrantBackgroundColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(bodyTextColor);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Order matters here: the controls stub is inflated before buttons are looked up, the list is
	 * set up before refreshList can run, and saved state is restored before the playlist source is
	 * chosen because showingTrackInfo and needToQueryData affect the load age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio242051_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// setInflatedId(NO_ID) leaves the inflated radio_controls root with its own id; the
			// play, pause and stop buttons inside it are found below by their ids.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up lazily and kept; updatePlayPauseButtons repeats the same lookup in
		// case they were null here.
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
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// No null check: the audio_main layout must contain R.id.recycler or onCreate fails here.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIndex == -1)
		{
			appIndex = ActivityHelper.getAppIndex(this);
		}

		// True when a track-info lookup was running at recreation; it forces a zero max age on the
		// playlist load below.
		boolean needToQueryData = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
			{
				needToQueryData = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated screen does not start the requested track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = false;

		// While the manager is already loading or expanding, no second load is sent; its answer
		// arrives through PlaylistManagerReceiver once onStart registers it. The expandable flag
		// is recomputed only on a fresh start because recreation restored it from the bundle.
		if (Radio242051_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio242051_track_types, R.array.Radio242051_track_files);
			}
			if (Radio242051_PlaylistManager.isExpanding(this))
			{
				// The menu may not exist yet, so startRefreshAnimation may just set
				// startProgressWhenReady for onCreateOptionsMenu to act on.
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio242051_track_types, R.array.Radio242051_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: a fresh launch passes 24*60*60*1000 = 86,400,000 ms (one day) as the
				// max age, while a recreation with the info dialog showing or a lookup pending
				// passes 0.
				loadPlaylist(!showingTrackInfo && !needToQueryData? 24 * 60 * 60 * 1000: 0);
			}
			else
			{
				// A fixed playlist is built in place from the four resource arrays with no manager
				// round trip; getShuffleMode yields SEQUENTIAL here because both playlist and
				// audioService are still null this early.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio242051/radio_playlist_845425_483435_242051";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio242051_track_files,
					R.array.Radio242051_track_titles, R.array.Radio242051_track_descriptions, R.array.Radio242051_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				// audioService is not bound yet, so refreshList skips auto-play here;
				// onServiceConnected handles autoPlayTrack later.
				refreshList();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, linearLayout, AdConfig.AdPlacement.CONTENT);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotationValue = display.getRotation();
		}

		// -1 tells applyToolbarColor to take the text colour from the toolbar theme until a swatch
		// arrives.
		applyToolbarColor(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Runs on each return to the foreground: the bind is made once per start cycle and each
	 * receiver is registered only when its field is null, which onStop resets.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			Intent intent = new Intent("com.BrimeVik.LDSHymns.audio.action.START", null, this, AudioService.class);
			// The same player type value 3 is written into audioService.playerType wherever this
			// activity hands the service a playlist.
			intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// These actions must match the ones AudioServiceReceiver.onReceive compares against;
			// an action missing here is never delivered.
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
			IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Does nothing until the service is connected; onServiceConnected calls it again once
		// audioService is set.
		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving or expanding, to avoid a second save racing
		// the first.
		if (playlistExpandable && !Radio242051_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset, so the next onStart binds again. A bind still waiting for its
		// connection, or one whose service disconnected, is released too.
		if (serviceBound || serviceStarted)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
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

		// Dropping the cached title view makes updateNowPlaying rewrite the title on the next
		// connect, since it only sets the title when this field is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancelling the lookup and clearing its item keeps a late answer from reopening dialogs for a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio242051_activity_title);
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver call expandPlaylist; the max age is passed through for the manager
	 * to judge the saved file.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.action.LOAD", null, this, Radio242051_PlaylistManager.class);
		intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", "Radio242051_playlist.json");
		intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The playlist goes through a static setter because the intent carries only the file name, so
	 * it must be set before startService runs.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.action.SAVE", null, this, Radio242051_PlaylistManager.class);
		intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", "Radio242051_playlist.json");
		Radio242051_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Records the first fully visible row, the playback state name and the current track in this
	 * activity's private preferences; commit writes synchronously before onPause returns.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (for example an empty list) is stored as row 0 so refreshList scrolls to
			// the top.
			if (topItem == RecyclerView.NO_POSITION)
			{
				topItem = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topItem);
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
	 * On return from the stopped state, an expandable playlist is refreshed according to the
	 * manager's saved status: EXPANDED triggers a new expansion, SAVED reloads with a one-day max
	 * age, and other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.resume();
			PlaylistStatus status = Radio242051_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Bind callback that links the activity to the playing service: it resumes the blink,
	 * reconciles playlists and then runs any pending auto-play.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The checks after this line allow the reference to yield no service.
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null)
			{
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist; a service already holding the same
				// playlist keeps its own instance and the activity and adapter adopt it, so index
				// and state come from the copy that is playing; a different playlist playing is
				// left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track from the intent wins over autoPlayOnStart, and both requests
				// are cleared so a later reconnect does not replay them.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Switches the cache service to the shared cache file, then merges this radio's own cache file
	 * into it.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio242051_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			loaderTask = null;
		}
	};

	@Override
	public void onEpisodeClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateEpisodeContextMenu(ContextMenu contextMenu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone can only be offered on a device with a phone radio, per hasPhoneService.
			if (ringtoneEnabled && hasPhoneService())
			{
				contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track index and the group id picks the action; groups 11 to 19 handle
	 * downloading, cache and playback commands for that same index, and ids of -1 go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							// Storing the item and showing the progress dialog is enough:
							// onPrepareDialog picks the item up and starts the lookup.
							gettingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;

				case 1:
					if (ringtoneEnabled)
					{
						// A first step checks system-settings write access; without it
						// requestWriteSettings asks the user, and the group id doubles as the
						// request code that later picks the sound type.
						if (canWriteSettings())
						{
							setWithPermission(1, index);
						}
						else
						{
							requestWriteSettings(1, index);
						}
					}
					return true;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setWithPermission(2, index);
						}
						else
						{
							requestWriteSettings(2, index);
						}
					}
					return true;

				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setWithPermission(3, index);
						}
						else
						{
							requestWriteSettings(3, index);
						}
					}
					return true;

				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null)
							{
								String message = getListeningText(selectedItem);
								if (message.length() == 0)
								{
									// Falls back to naming the app when no listening text was
									// built.
									message = getString(R.string.listening_to, ActivityHelper.getAppName(this, appIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					return true;

				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Two PendingIntents are built with separate unique request codes so
							// they stay distinct: one to play the track once downloaded and one
							// that lets the service reload this playlist from its JSON file.
							int requestCode = UniqueIdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.BrimeVik.LDSHymns.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYLIST_MANAGER_PREFIX", Radio242051_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.BrimeVik.LDSHymns.extra.TITLE", title);
							}
							Intent loadIntent = Radio242051_PlaylistManager.createLoadIntent(this, "Radio242051_playlist.json");
							playIntent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0));
							PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (service != null)
							{
								// A bound cache service is called directly; otherwise the service
								// is started with a DOWNLOAD intent carrying the same autoplay
								// PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.url, false, true, service);
								}
								else
								{
									Intent intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", true);
									intent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY_INTENT", service);
									startService(intent);
								}
								// Leaves the switch for the common return path; when no
								// PendingIntent was made, the toast below reports it instead.
								break;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					return true;

				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Same download path as group 11 but with autoplay off and no
							// PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.url, false);
							}
							else
							{
								Intent intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;

				case 13:
					// Cancelling needs a bound cache service; without one the request is dropped.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					return true;

				case 14:
				case 15:
					playTrack(index);
					break;

				case 16:
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;

				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;

				case 18:
					if (audioService != null && playlist != null)
					{
						// Restarting the current track seeks the service to 0 and clears saved
						// progress; for any other track only the cached progress is cleared, and
						// the list is redrawn when either happened.
						boolean refreshList = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUrl(index), 0);
							}
							refreshList = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(index), 0);
							refreshList = true;
						}

						if (refreshList)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;

				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// A bound cache service deletes directly; otherwise a DELETE intent
							// starts the service to do it.
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					return true;

				default:
					return super.onContextItemSelected(item);
			}

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the share text, e.g. title "Hymn", album "A", no artist, year "1985" gives "Hymn (A,
	 * 1985)", then a space and the URL when the item has one, all inside the listening_to
	 * template. With no title the URL alone is used; a null item leaves the template's argument
	 * empty.
	 */
	private String getListeningText(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					message = title + " (";
					if (hasAlbum)
					{
						message += album;
						if (hasArtist)
						{
							message += ", " + artist;
						}
						if (hasYear)
						{
							message += ", " + year;
						}
					}
					else if (hasArtist)
					{
						message += artist;
						if (hasYear)
						{
							message += ", " + year;
						}
					}
					else if (hasYear)
					{
						message += year;
					}
					message += ")";
				}
				else
				{
					message = title;
				}
				if (item.hasUrl())
				{
					if (message.length() > 0)
					{
						message += " ";
					}
					message += item.url;
				}
			}
			else
			{
				String uri = item.url;
				if (uri != null && uri.length() > 0)
				{
					message = item.url;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * True when the cache service is bound and the file at its cache path exists; a null or empty
	 * name gives false.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Brings the service's playlist in line with a newly loaded or expanded one
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service is on another object of the same playlist, the current track is carried
		// over: the service's index is kept if it matches the service's current item, otherwise
		// the new playlist is searched by item and then by URL. If the service plays an unrelated
		// playlist, nothing changes; with no service playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.isSame(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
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
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the list shows the service's state for the
				// carried-over track.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Background pass over the playlist that reconciles cache entries with files on disk and with
	 * the service's playback, returning whether the list needs redrawing; the activity field must
	 * be set before execute because it is dereferenced unchecked, and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio242051 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean needToNotify = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both flags follow storage availability, so with no storage cached files are
				// treated as unusable and queued downloads wait.
				boolean autoDelete = StorageUtils.isStorageAvailable();
				boolean autoDownload = StorageUtils.isStorageAvailable();
				if (activity.audioService != null)
				{
					boolean isCurrentPlayPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item ensures no row
					// matches as the current track.
					AudioItem serviceItem = isCurrentPlayPlaylist? activity.audioService.getCurrentItem(): AudioItem.empty();

					// Synchronize the loaded playlist with the service
					for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.url;
							boolean isCurrent = item.isSameTrack(serviceItem);
							if (activity.audioCacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// An in-use entry loses that flag if its file is gone or storage
								// is unavailable; a DOWNLOADED entry becomes in use when its file
								// exists and is reset to NONE otherwise.
								if (cacheItem.inUse)
								{
									boolean canUse = autoDelete && activity.cachedFileExists(cacheItem.fileName);
									if (!canUse)
									{
										activity.audioCacheService.setInUse(url, false);
										needToNotify = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean canUse = autoDelete && activity.cachedFileExists(cacheItem.fileName);
									if (canUse)
									{
										activity.audioCacheService.setInUse(url, true);
									}
									else
									{
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									needToNotify = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloadable, non-live tracks start downloading; a row
								// still marked PLAYING or STREAMING that is not the service's
								// current track is set to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.url, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlayPlaylist || !isCurrent))
								{
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									needToNotify = true;
								}
							}

							// The current row takes STREAMING or PLAYING from the service, or
							// PAUSED; a stopped service leaves the row's state as it was.
							if (isCurrentPlayPlaylist && isCurrent)
							{
								CacheItem.CacheState newState = null;
								if (activity.audioService.isPlaying())
								{
									newState = activity.audioService.isStreaming()?
										CacheItem.CacheState.STREAMING: CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
								{
									newState = CacheItem.CacheState.PAUSED;
								}
								if (newState != null)
								{
									activity.audioCacheService.setState(url, newState);
									needToNotify = true;
								}
							}
						}
					}
				}
				else
				{
					// Synchronize the loaded playlist with the cache only
					for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.url;
							if (activity.audioCacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.inUse)
								{
									boolean canUse = autoDelete && activity.cachedFileExists(cacheItem.fileName);
									if (!canUse)
									{
										activity.audioCacheService.setInUse(url, false);
									}
									else
									{
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean canUse = autoDelete && activity.cachedFileExists(cacheItem.fileName);
									if (canUse)
									{
										activity.audioCacheService.setInUse(url, true);
									}
									else
									{
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}
								needToNotify = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return needToNotify;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// This method runs in the UI thread.

			boolean needToNotify = ((Boolean)result).booleanValue();
			// A cancelled task does not touch the list even if it found changes.
			if (!isCancelled() && needToNotify)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Below Android 6.0 the check is skipped and writing is treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * PHONE_TYPE_NONE (for example a Wi-Fi-only device) gives false; with no TelephonyManager the
	 * device is assumed to have a phone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return true;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles broadcasts from the playlist manager service, letting us update the playlist
		 * on the screen
		 *
		 * @param context A Context of the application package implementing this class.
		 * @param intent  The intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, because it compares the service
				// against the old playlist; getShuffleMode is also read before the swap, so the
				// loaded playlist inherits the previous one's shuffle mode.
				boolean updateService = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio242051_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded playlist is written back through the manager right away.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing saved was usable, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, without the save step, since expandPlaylist asks the
				// manager to save after expanding; the spinner stops even if no playlist arrived.
				boolean updateService = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio242051_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if (!"com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status must be a PlaylistStatus constant name, since valueOf throws
				// IllegalArgumentException otherwise; only an expansion error needs the spinner
				// stopped.
				String status = intent.getStringExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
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
	 * Creates the adapter on first use and swaps the playlist in afterwards, scrolls back to the
	 * row saved by savePlaybackState, then handles a pending auto-play once the service is bound.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio242051));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Check for auto-play
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlayPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or is paused on another
				// playlist. The requested track is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlayPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean isCurrentPlayPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlayPlaylist))
				{
					playTrack(0);               // play the first track
				}
			}
			else
			{
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE, written by setRepeatMode
	 * and setShuffleMode.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.BrimeVik.LDSHymns.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the playlist's mode first, then the service's, and SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is remembered so a spinner requested earlier, flagged by
		// startProgressWhenReady, can be started now.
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

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * If the menu item does not exist yet, the flag stays set and onCreateOptionsMenu starts the
	 * spinner later; otherwise the item's view becomes an indeterminate progress bar and the flag
	 * is cleared.
	 */
	private void startRefreshAnimation()
	{
		startProgressWhenReady = true;
		if (refreshMenuItem != null)
		{
			startProgressWhenReady = false;
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	/**
	 * Clearing the flag as well keeps a later menu rebuild from restarting a spinner that was
	 * stopped before the menu existed.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position is saved first so the refreshed list can return to it.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Prefers the service's now-playing text unless it is the no_track string, adding the
			// playing URL; without a playing track it describes the playlist's current item, and
			// it falls back to naming the app.
			case R.id.share:
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.hasUrl())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += playingItem.url;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						AudioItem selectedItem = playlist.getCurrentItem();
						message = getListeningText(selectedItem);
					}
				}
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, ActivityHelper.getAppName(this, appIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;

			// The shuffle items leave handled false, so the superclass also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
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
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm; a grant runs setAsSound
	 * with the remembered track, and the pending request is cleared in every case afterward.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted; do the task the user wanted to do
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted; do the task the user wanted to do
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted; do the task the user wanted to do
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; backing out of
	 * the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The track and sound type are remembered before the system write-settings screen opens,
	 * because the answer returns in onActivityResult under request code 50.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.BrimeVik.LDSHymns"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not consulted; access is judged by checking canWriteSettings again,
		// and a grant continues to the storage-permission step.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Write settings permission was granted
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step of setting a sound: storage permission. If it is missing, a rationale dialog may
	 * come first, then the request goes out under the sound-type code to
	 * onRequestPermissionsResult; if it is granted, the sound is set now and the pending request
	 * cleared.
	 */
	private void setWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio242051.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(Radio242051.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Needs mounted external storage and a valid track; live streams are refused, as is a ringtone
	 * on a device without a phone. SetRingtoneService does the work and replies with RINGTONE_SET
	 * or ERROR broadcasts to SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index))
				{
					selectedItem = playlist.getItem(index);
				}

				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.BrimeVik.LDSHymns.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.BrimeVik.LDSHymns.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.BrimeVik.LDSHymns.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used above are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		int id;

		switch (type)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + type);

			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
		}

		return getString(id);
	}

	/**
	 * The time view is looked up lazily, so the progress runnable and receivers can call this
	 * before the view was cached.
	 */
	private void setTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	// The following are used by the shuffle/repeat  buttons
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// The mode is applied to the service, the playlist and the stored preference; menu callers
		// pass null text, so they change it silently.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// The service's playlist may be the very same object as the activity's; setting both
		// covers the case where they differ.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		// Play hands the service this playlist and starts its current index, or 0 with no
		// playlist. Previous and next are sent to the service while it plays this playlist;
		// otherwise the selection moves locally and the list is redrawn.
		switch (view.getId())
		{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null)
					{
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", index);
					intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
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
				break;

			case R.id.next:
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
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
				break;

			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each with a toast.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	/**
	 * Most UI updates from the service are gated on this, so controls ignore playback of other
	 * playlists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles broadcasts from the AudioService.  This method will be called
		 * whenever the service tells this application that something has changed,
		 * letting us update the player controls on the screen
		 *
		 * @param context A Context of the application package implementing this class.
		 * @param intent  The intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are dropped before any view is touched.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.BrimeVik.LDSHymns.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.STATE");
				intent.getIntExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf throws for a
				// null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// A stop resets the bar and time, shows the play button, ends the blink and
					// blanks a real title, while a no_track title is kept.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing:
						// updateNowPlaying restarts the progress runnable, which ended when
						// playback stopped or paused.
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.BrimeVik.LDSHymns.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.BrimeVik.LDSHymns.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.BrimeVik.LDSHymns.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.BrimeVik.LDSHymns.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.NOW_PLAYING_TEXT");
				if (title != null && title.length() != 0)
				{
					// An update arriving while the service is stopped and a real title is shown
					// blanks the title; an empty update shows no_track.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}
				else
				{
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			}
			else if ("com.BrimeVik.LDSHymns.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.BrimeVik.LDSHymns.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.ERROR_MESSAGE");
				if (status != null)
				{
					setTrackTitle(status);
				}
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The index is set first so the list shows the selection even when nothing can play; without
	 * an adapter item or a bound service the method stops there. Clearing trackTitleView makes
	 * updateNowPlaying write the new title, and an unbound service is bound with the same play
	 * intent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null? adapter.getItem(index): null;
		if (item == null || audioService == null)
		{
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", index);
		startService(intent);
		trackTitleView = null;

		if (!serviceBound)
		{
			serviceStarted = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateNowPlaying();
		}
	}

	private void setTrackTitle(String titleText)
	{
		// Stored so onSaveInstanceState can put the title back after recreation.
		statusText = titleText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(titleText);
		}
	}

	private void updateNowPlaying()
	{
		// The title is written only when the view has not been cached yet; while playing, the
		// progress runnable is scheduled 1000 ms ahead.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				String label = "0:00";
				if (seekPosition != -1)
				{
					label = TimeFormatter.format(seekPosition);
				}
				setTimeText(label);

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean started)
	{
		// The pause button appears only for this playlist's playback, and exactly one of play and
		// pause is visible.
		started = started && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (started)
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
			if (started)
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
	 * Sends the manager a playlist shell with path, modes and owner through the static setter,
	 * with the track arrays passed as resource ids; the answer is PLAYLIST_EXPANDED or an ERROR
	 * broadcast, which stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.BrimeVik.LDSHymns.Radio242051.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio242051_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio242051/radio_playlist_845425_483435_242051";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio242051_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242051_track_files);
		intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242051_track_titles);
		intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242051_track_descriptions);
		intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242051_track_types);
		intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.FILENAME", "Radio242051_playlist.json");
		intent.putExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

///////////////////// Look for track info

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	int trackInfoScrollY; // scroll position of the track info dialog
	AudioItem gettingTrackInfoItem; // item being requested in dialog
	MetadataLoader trackInfoTask; // loads the track info in the background
	/**
	 * volatile so a value written by a background fetch is seen on the UI thread.
	 */
	volatile String lastFailedUrl;
	private View trackInfoView;

	/**
	 * Ends the track-info request that has been answered: no task is left to cancel and nothing
	 * is fetched again after a rotation.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/** A newly shown track opens the info dialog scrolled to the top. */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	// On start, set 'gettingTrackInfoItem' if its valid
	// On finish, Set gettingTrackInfoItem = null to indicate we're not doing anything
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// The lookup is marked finished at once; the dialog work is posted to uiHandler so it runs
		// on the UI thread.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The empty metadata object is compared by identity; real metadata adds the
					// stream name below the title after two line separators and builds the status,
					// listeners, peak, maximum and bitrate lines.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String newline = System.getProperty("line.separator");
						trackInfoTitle = metadata.getName().length() > 0?
							item.title + newline + newline + metadata.getName(): item.title;
						trackInfoShoutcast = getString(metadata.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so updateTrackInfoViews hides those
					// sections for this kind of item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewFailedUrl(item.url);
				}
			});
		}
	}

	/**
	 * Checks whether the URL differs from the last one that gave no usable result
	 *
	 * @param radionomyUrl
	 * @return true if the URL is not the last bad one
	 */
	private boolean isNewFailedUrl(String radionomyUrl)
	{
		// A null URL yields false, so a stream with no URL is treated as already failed and shows
		// empty info.
		return radionomyUrl != null && !radionomyUrl.equals(lastFailedUrl);
	}

	/**
	 * Runs on every showDialog: the info dialog is refilled from the fields, and the progress
	 * dialog starts the lookup that matches the item kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo)
				{
					updateTrackInfoViews();
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				if (gettingTrackInfoItem != null)
				{
					final AudioItem targetItem = gettingTrackInfoItem;
					// A stream whose URL failed last time is answered straight away with empty
					// metadata; otherwise a MetadataFetchTask fetches it.
					if (targetItem.type.isLiveStream())
					{
						if (!isNewFailedUrl(targetItem.url))
						{
							showTrackInfo(targetItem, StreamMetadata.empty());
							break;
						}
						gettingTrackInfoItem = targetItem;
						// Radio242051FetchListener also keeps a bad status page's stream in
						// lastFailedUrl.
						MetadataFetchTask task = new MetadataFetchTask(new Radio242051FetchListener(this, targetItem));
						trackInfoTask = task;
						task.execute(targetItem.url);
					}
					else
					{
						gettingTrackInfoItem = targetItem;
						// The tag readers answer on the UI thread, where
						// Radio242051TrackInfoCallback shows the tags they found.
						InfoCallback listener = new Radio242051TrackInfoCallback(this, targetItem);
						if (targetItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try
							{
								// Asset paths gain the playlist folder as a prefix, e.g. folder
								// "music" and url "a.mp3" open "music/a.mp3"; an IOException
								// clears the lookup and posts Radio242051LoadRunnable.
								String path = targetItem.url;
								if (playlist.folder != null && !"".equals(playlist.folder))
								{
									path = playlist.folder + "/" + path;
								}
								task.execute(getAssets().openFd(path));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (uiHandler != null)
								{
									uiHandler.post(new Radio242051LoadRunnable(this, targetItem));
								}
							}
						}
						else
						{
							// Items that are neither streams nor assets are read by CachedInfoTask
							// from their URL.
							CachedInfoTask task = new CachedInfoTask(listener);
							trackInfoTask = task;
							task.execute(targetItem.url);
						}
					}
				}
				else
				{
					// With no item to look up, the dialog is removed on the next UI pass, not left
					// spinning, and Radio242051ErrorRunnable says the info could not be got.
					if (uiHandler != null)
					{
						uiHandler.post(new Radio242051ErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Fills the track info dialog's view, if it has been made, from the trackInfo* fields. A
	 * section with an empty value is hidden with its heading and line.
	 */
	void updateTrackInfoViews()
	{
		if (trackInfoView != null)
		{
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				// An empty title shows the track_has_no_title text instead.
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
					trackInfoTitle: getString(R.string.track_has_no_title));
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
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
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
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
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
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
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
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
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied only when a description is shown, since
					// the other sections are short.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								// This must be done later.  When called immediately, it
								// does not take affect.
								scrollView.scrollTo(0, trackInfoScrollY);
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
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; the info dialog's OK
	 * and cancel clear showingTrackInfo so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the task, clears the item and
						// removes the dialog so the next request builds a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * -1 means take the text colour from the toolbar theme; themeColor is the theme's inactive
	 * variant of that colour. The play, pause and stop icons are tinted with SRC_IN and the title
	 * and time get the same colour.
	 */
	private void applyToolbarColor(int textColor)
	{
		if (textColor != -1)
		{
			// The caller gives us the text color.
			this.textColor = textColor;
		}
		else
		{
			// Fall back to the accent color of the toolbar theme
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}

		themeColor = this.textColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			themeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
		}

		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null)
		{
			playImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null)
		{
			titleTextView.setTextColor(this.textColor);
		}
		TextView timeTextView = (TextView)findViewById(R.id.time_current);
		if (timeTextView != null)
		{
			timeTextView.setTextColor(this.textColor);
		}
		ImageView stopImageView = (ImageView)findViewById(R.id.stop);
		if (stopImageView != null)
		{
			stopImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}
}
