/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. onStart takes the playlist from Podcast34464_PlaylistManager, picks
 * the track from the kept index or the TRACK_INDEX extra, binds AudioService and AudioCacheService
 * and registers three local broadcast receivers. onStop saves the cache, unbinds and unregisters,
 * so service calls check for a null reference first. Buttons, the options menu and a long-press
 * context menu turn into direct service calls or start-service intents. Service broadcasts then
 * update the seek bar, time labels, status line, play/pause buttons and menu item visibility, each
 * first checking that the update belongs to the playlist and trackIndex being shown.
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
 * Builds the episode screen through AndromoActivity hooks such as setContentView(),
 * onToolbarSwatchReady and onDelayedAdLoad. Playback state is read from the bound services and is
 * not kept here.
 */
public class Podcast34464_Episode extends AndromoActivity {
	/**
	 * Static, so one value serves every instance. When false, the Download, Cancel and Delete
	 * options items are hidden and the context menu leaves out its two download entries.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * The three receivers are non-null only between their registration in onStart and their
	 * removal in onStop. The null checks keep each one from being registered twice.
	 */
	private BroadcastReceiver audioReceiver;
	private BroadcastReceiver fileDownloaderReceiver;
	private BroadcastReceiver audioCacheReceiver;
	private AudioService audioService;
	/**
	 * audioBound becomes true only in onServiceConnected, while audioBindRequested is set just
	 * before bindService. onStop unbinds when either flag is set, so a bind that has not connected
	 * yet is released too.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Same pair as the audio flags, for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * The episode list being browsed. When the audio service already holds an equal playlist, this
	 * field is replaced by the service's instance, so current-index changes made by the player
	 * show up here.
	 */
	private Playlist playlist;
	/**
	 * View references are found lazily on first use. onStop clears statusText and seekBar, so the
	 * next start looks them up again.
	 */
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which is why every updater
	 * checks them before toggling visibility.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Its click handler is switched between the play and pause listeners, so a tap on the whole
	 * button area does whatever the visible button would do.
	 */
	private View buttonsView;
	private int toolbarSwatchColor;
	private LocalBroadcastManager broadcastManager;
	/**
	 * -1 means the index has not been looked up yet; onCreate fills it from ActivityHelper.
	 */
	int appIndex = -1;
	/**
	 * Position of the shown episode in playlist, or -1 when none is shown. It is saved under
	 * "Track" and compared with audioService.trackIndex to tell whether the player is on this
	 * episode.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Replaced in onStart by the preferred default play mode. The Play button and context item 15
	 * use it, while context item 14 forces STREAM.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Used only to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * ARGB tint for the play/pause icons and the text labels. It keeps this default when the
	 * toolbar theme gives no text color.
	 */
	private int themeColor = 0xdfffffff;
	/**
	 * Flipped on each blink tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast34464_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, passing this activity and the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained here because onStart, which always follows onCreate, registers the receivers
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast34464_activity_title);

		// Set the include layout in the place-holder layout

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by episode_controls. If inflation produced no view, the placeholder
		// is hidden so it takes no space.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated layout keeps its own id.
			viewStub.setInflatedId(View.NO_ID);
			View viewStubView = viewStub.inflate();
			if (viewStubView == null) {
				// Hide the place-holder layout if we didn't inflate a layout
				viewStub.setVisibility(View.GONE);
			}
		}

		// Looked up only after the stub is inflated, because the controls can live inside the
		// inflated layout. Registering them for a context menu makes a long press open
		// onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Keeps a value that is already set. Otherwise it resolves the index for this podcast's
		// class name, which is used for the app name at the end of showTrack.
		if (appIndex == -1) {
			appIndex = ActivityHelper.getAppIndex(this, "com.BrimeVik.LDSHymns.Podcast34464");
		}

		// Restores the episode index after recreation. If no playlist is held yet, the index is
		// only stored, and onStart shows it once the shared playlist has been fetched.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if ( (playlist != null) && (trackIndex != -1) ) {
				showTrack(trackIndex);
			}
		}
		if ( (playlist != null) && (trackIndex == -1) ) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast34464_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIdx);
			}
		}

		// Load ads

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Ads go into the content ad layout now, and again whenever onDelayedAdLoad fires.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

		// Use the music stream for the volume controls on this activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyThemeColor to take the text color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * -1 is the signal to resolve the color from the toolbar_theme attribute. Because -1 is also
	 * 0xFFFFFFFF, an opaque white passed in takes that path too. If the attribute resolves to 0,
	 * themeColor keeps its earlier value.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}

		// SRC_IN replaces the icon's colors with themeColor and keeps the icon's alpha shape, so
		// the play and pause glyphs take the tint.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		// Re-run when ads load late, using the same layout and placement as in onCreate.
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Runs when the activity is reused for a new episode. setIntent makes later getIntent() calls,
	 * such as the one in onStart, see the new TRACK_INDEX. The shared playlist replaces the
	 * current one only when the manager has one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		// Update the current task's intent with the new intent.
		setIntent(intent);

		Playlist shared = Podcast34464_PlaylistManager.getCurrentPlaylist();
		if (shared != null) {
			playlist = shared;
		}
		int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
		// -1, the value when the extra is absent, leaves the shown episode unchanged.
		if (trackIdx != -1) {
			showTrack(trackIdx);
		}
	}

	/**
	 * "Go to current track" shows only when the service holds this same playlist, the playlist has
	 * a current index, and that index differs from the shown one. For example, with the player on
	 * track 3 and track 5 shown it appears; with track 3 shown it is hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			boolean enable = false;
			if ( (playlist != null) && (audioService != null) ) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean isActivePlaylist = playlist.isSamePlaylist(currentPlaylist);
				int currentTrack = playlist.getCurrentIndex();
				enable = isActivePlaylist && (currentTrack != -1) && (currentTrack != trackIndex);
			}
			gotoCurrentTrackItem.setVisible(enable);
		}

		// Download needs a remote, uncached item in a downloadable state. Cancel needs a remote,
		// uncached item that is queued or downloading. Delete needs a cached item. Without the
		// cache service or a playlist, all three are hidden.
		if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
			String fromUrl = getCurrentFile();
			AudioItem playlistItem = playlist.getItem(trackIndex);
			// Download and cancel items apply only to remote items that are not yet cached,
			// delete only to a cached one.
			boolean setVisible = (playlistItem != null) && (playlistItem.hasUrl()) && (!audioCacheService.isCached(fromUrl));
			if (downloadItem != null) {
				downloadItem.setVisible(setVisible && canDownload(fromUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(setVisible && isQueuedOrDownloading(fromUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
			}
		} else {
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps references to the items so the update methods can toggle them later without
		// rebuilding the menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is on, the share item is pinned to the action bar with the share icon;
		// otherwise it is removed from the menu.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds through addMenuItem. Cases that
	 * return do their own work; cases that break fall through to the shared analytics call and
	 * return true at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Download and play. The PendingIntent is given to the cache service, which fires it
			// when the file is stored. A fresh request code from UniqueIdGenerator keeps it from
			// matching an earlier PendingIntent for the same activity, because Android reuses
			// pending intents whose request code and intent are equal.
			case 11: {
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						int requestCode = UniqueIdGenerator.next();
						PendingIntent autoplayIntent = Podcast34464.createAutoplayIntent(this, playlist, trackIndex, playlistItem.title, requestCode);
						// When bound, the call is direct. The fallback carries the same URI, the
						// autoplay flag and the PendingIntent as extras, so an unbound service
						// gets the same request.
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
						} else {
							// If the cache service is unavailable, start it with a download request.
							Intent downloadIntent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD", null,
							                                   getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", getCurrentFile());
							downloadIntent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			}

			// Download only. AUTOPLAY is false in the fallback intent, matching the second
			// argument of the direct call.
			case 12: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
					return true;
				}
				Intent downloadIntent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD", null,
				                                   getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", false);
				startService(downloadIntent);
				return true;
			}

			// Cancel needs the bound service; without it the item does nothing.
			case 13: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

			// Stream forces STREAM mode whatever the user's preferred default.
			case 14: {
				playWithMode(PlayerType.STREAM);
			}
			break;

			// Play uses the preferred mode read in onStart.
			case 15: {
				playWithMode(playbackMode);
			}
			break;

			// Pause applies only when the player is on this exact episode, not just this playlist.
			case 16: {
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			}

			// Stop is sent as an intent to the service whenever it holds this playlist, even if
			// another track of it is playing.
			case 17: {
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.BrimeVik.LDSHymns.audio.action.STOP", null,
									getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			// Rewind seeks the service to 0 and clears the saved progress of the playlist's
			// current item, which can differ from the shown one. The on-screen bar is reset only
			// when the shown episode is the one playing.
			case 18: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							audioCacheService.setProgress(playlistItem.url, 0);
						}
					}
					if ( (getSeekBar() != null) && (isCurrentTrackActive()) ) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

			// Delete uses the bound service when there is one; otherwise it starts the service
			// with a DELETE action and the URI.
			case 19: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFile());
					return true;
				}
				Intent deleteIntent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DELETE", null,
				                                   getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem playlistItem = playlist.getItem(trackIndex);

			// Check if we are showing Download vs Stream options

			if ((playlistItem != null) && (playlistItem.hasUrl()) && (!audioCacheService.isCached(getCurrentFile()))) {
				if (downloadsEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String file = getCurrentFile();
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused. If the cache service has no entry for it, the
				// state is none of these and Stream is shown.
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getState(file);
					canStream = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) &&
					            (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING) &&
					            (state != CacheItem.CacheState.PAUSED);
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying())) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying())) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears only once the seek bar is past zero.
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete is added whenever a cached copy exists, in either branch above.
			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips ids already in the menu, so an id added by more than one check appears only once.
	 * Group 0 and order 0 leave the items in the order they were added.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			//noinspection ResourceType
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * Compares only the playlists, not the track. It is true while any episode of this playlist is
	 * loaded in the player.
	 */
	private boolean isPlaylistActive() {
		if ( (audioService != null) && (playlist != null) ) {
			Playlist currentPlaylist = audioService.getPlaylist();
			return playlist.isSamePlaylist(currentPlaylist);
		} else {
			return false;
		}
	}

	/**
	 * Null or empty input gives false, so a broadcast without a FILE extra does not match when
	 * getCurrentFile also returns "".
	 */
	private boolean isCurrentFile(String file) {
		if ( (file != null) && (file.length() > 0) ) {
			return file.equals(getCurrentFile());
		} else {
			return false;
		}
	}

	/**
	 * Stricter than isPlaylistActive: the player's trackIndex must also equal the shown
	 * trackIndex.
	 */
	private boolean isCurrentTrackActive() {
		if ( (audioService != null) && (playlist != null) ) {
			Playlist currentPlaylist = audioService.getPlaylist();
			return (playlist.isSamePlaylist(currentPlaylist)) && (audioService.trackIndex == trackIndex);
		} else {
			return false;
		}
	}

	/**
	 * False when the cache service is unbound, so cancel entries stay hidden until it connects.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState stateObj = audioCacheService.getState(file);
		if ( (stateObj == CacheItem.CacheState.QUEUED) || (stateObj == CacheItem.CacheState.DOWNLOADING) ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True for any state except queued, downloading, downloaded or playing, including NONE for an
	 * unknown file. False while the cache service is unbound.
	 */
	private boolean canDownload(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState stateObj = audioCacheService.getState(file);
		if ((stateObj != CacheItem.CacheState.QUEUED && stateObj != CacheItem.CacheState.DOWNLOADING &&
				stateObj != CacheItem.CacheState.DOWNLOADED) && (stateObj != CacheItem.CacheState.PLAYING)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks the view up again after onStop has cleared the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Exactly one of play and pause is visible. Passing true shows pause and also routes taps on
	 * buttonsView to the pause listener.
	 */
	private void setPlayPauseVisibility(boolean showPause) {
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		}

		if (this.playButton != null) {
			this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns the shown episode's URL, which is the key for every cache and progress call. Returns
	 * "" when there is no playlist or the index has no item; callers check for a non-empty
	 * incoming URI before comparing.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem playlistItem = playlist.getItem(trackIndex);
			if (playlistItem != null) {
				return playlistItem.url;
			}
		}
		return "";
	}

	/**
	 * Items that return handle themselves. Preferences and Share only build an intent and reach
	 * the shared startActivity at the end.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFile());
					return true;
				}
				Intent deleteIntent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DELETE", null,
				                                 getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
				return true;
			}

			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
					return true;
				}
				Intent downloadIntent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD", null,
				                                   getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.BrimeVik.LDSHymns.extra.AUTOPLAY", false);
				startService(downloadIntent);
				return true;
			}

			// Jumps to the playlist's current index. A toast explains the failure when there is no
			// current track or no playlist.
			case R.id.goto_current_track: {
				int messageId;
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
						return true;
					}
					messageId = R.string.no_current_track;
				} else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							audioCacheService.setProgress(playlistItem.url, 0);
						}
					}
					if ( (getSeekBar() != null) && (isCurrentTrackActive()) ) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

			// Builds "title (artist, album, date) url", leaving out missing parts. For title T and
			// artist A only, the text is "T (A) url"; with album B only, "T (B) url". A date that
			// does not parse is dropped, so a date-only item gives "T () url".
			case R.id.share: {
				// Prepare to share the text

				String title = getTitle().toString();
				if (playlist != null) {
					String trackTitle = "";
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						String itemTitle = playlistItem.title;
						String artist = playlistItem.artist;
						String album = playlistItem.album;
						String itemDate = playlistItem.year;
						boolean hasArtist = false;
						if (artist != null && artist.length() > 0) {
							hasArtist = true;
						}
						boolean hasAlbum = false;
						if (album != null && album.length() > 0) {
							hasAlbum = true;
						}
						boolean hasDate = false;
						if (itemDate != null && itemDate.length() > 0) {
							hasDate = true;
						}
						if (hasArtist || hasAlbum || hasDate) {
							String parens = itemTitle + " (";
							if (hasArtist) {
								parens += artist;
								if (hasAlbum) {
									parens += ", " + album;
								}
								if (hasDate) {
									Date dateValue = DateParser.parse(itemDate);
									if (dateValue != null) {
										// The date is formatted by DateUtils as an abbreviated
										// date with no time.
										parens += ", " + DateUtils.formatDateTime(
												this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								parens += album;
								if (hasDate) {
									Date dateValue = DateParser.parse(itemDate);
									if (dateValue != null) {
										parens += ", " + DateUtils.formatDateTime(
												this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date dateValue = DateParser.parse(itemDate);
								if (dateValue != null) {
									parens += DateUtils.formatDateTime(
											this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							itemTitle = parens + ")";
						}
						trackTitle = itemTitle + " " + playlistItem.url;
					}
					// With a playlist but no item at trackIndex, the shared text is empty. Without
					// a playlist, the activity title is used instead.
					title = trackTitle;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				// The title is wrapped in the listening_to format string as plain text for
				// ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			}
			break;

			case R.id.stop: {
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.BrimeVik.LDSHymns.audio.action.STOP", null,
					                               getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saved so recreation (for example on rotation) brings back the same episode through
		// onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Always call the superclass method first
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Always call the superclass method first
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// Order matters. The playlist and track come first so the later binds and syncPlaybackUi
		// compare against the right episode. The binds are asynchronous, so syncPlaybackUi here
		// finds no audio service until onServiceConnected runs and calls it again.
		super.onStart();

		if (playlist == null) {
			playlist = Podcast34464_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int currentTrack = -1;
			// An index kept from before (restored or shown earlier) wins over the launch intent,
			// so coming back to the activity keeps the same episode.
			if (trackIndex != -1) {
				currentTrack = trackIndex;
				showTrack(currentTrack);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIdx != -1) {
						showTrack(trackIdx);
					}
				}
			}
		}

		// Read on every start, so a change made in PodcastPreferences applies when the user
		// returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// PLAYER_TYPE 2 is the same value written to audioService.playerType and matched in the
		// state broadcasts, marking the podcast player.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.BrimeVik.LDSHymns.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 2); // Podcast playlist
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running for downloads after
		// onStop unbinds. When it is already bound, the same file switch and merge done on
		// connection are repeated.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && (audioCacheService != null)) {
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast34464_cache.dat");
		}

		// Each receiver covers one service's broadcasts on the local bus, so only this process can
		// deliver them. onStop nulls the fields, so each start registers exactly one of each.
		if (audioReceiver == null) {
			// Subscribe to LocalBroadcastManager for status change messages from the audio service
			IntentFilter intentFilter = new IntentFilter("com.BrimeVik.LDSHymns.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.BrimeVik.LDSHymns.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.BrimeVik.LDSHymns.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.BrimeVik.LDSHymns.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.BrimeVik.LDSHymns.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			// Instantiate a new receiver
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			// Subscribe to LocalBroadcastManager for status change messages from the file downloader
			IntentFilter intentFilter = new IntentFilter("com.BrimeVik.LDSHymns.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			// Instantiate a new receiver
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (audioCacheReceiver == null) {
			// Subscribe to LocalBroadcastManager for status change messages from the audio cache
			IntentFilter intentFilter = new IntentFilter("com.BrimeVik.LDSHymns.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate a new receiver
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		// The cache is saved before unbinding, because audioCacheService is set to null just
		// below.
		super.onStop();
		
		// Save the audio cache
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbind from the various services
		
		if (audioBound || audioBindRequested) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cleared so the next start finds fresh views rather than holding on to these.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int toolbarRgb) {
		if (swatchRgb != -1) {
			toolbarSwatchColor = swatchRgb;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
			musicControlsLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColor(toolbarRgb);
	}

	@Override
	public void onBackPressed() {
		// The activity is finished explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	/**
	 * Bridges the asynchronous bind to the UI. On connect, the controls are synced and the shown
	 * playlist is matched up with the one the player holds.
	 */
	private ServiceConnection audioServiceConnection  = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to the audio service; get the service instance from the binder
			ServiceBinder binder = (ServiceBinder)service;
			// The binder exposes the service through serviceRef. If that yields no instance, the
			// connection stays unbound and nothing else runs.
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;

			syncPlaybackUi();

			// If the player has an empty playlist, it gets ours. If it holds the same one, ours is
			// swapped for its instance. If it holds a different one that is idle, it is replaced.
			// A different playlist that is preparing, playing or paused is left alone.
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// The player has no playlist yet, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					// Already the same playlist.
					playlist = currentPlaylist;
				} else if ( (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
				            (currentPlaylist.playbackState != AudioService.PlaybackState.Playing) &&
							(currentPlaylist.playbackState != AudioService.PlaybackState.Paused) ) {
					// If the server is currently busy preparing or playing, leave it alone. Otherwise,
					// set up the server to play the requested playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Refreshes the menu so "go to current track" reflects the newly known player
				// state.
				supportInvalidateOptionsMenu();
				// If playback is paused on the track being shown, blink the current time.
				if ( (audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
				     (audioService.getState() == AudioService.PlaybackState.Paused) ) {
					AudioItem playlistItem = playlist.getCurrentItem();
					AudioItem currentAudioItem = audioService.getCurrentItem();
					if ( (playlistItem != null) && (playlistItem.isSameTrack(currentAudioItem)) ) {
						startBlink();
					}
				}
			} else {
				// Check to see if we have a playlist on the player
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0) {
					int playerType = audioService.playerType;
					if (playerType == 2) {
						String playerClassName = getClass().getName();
						if (playerClassName.equals(currentPlaylist.ownerClassName) ||
						    playerClassName.contains(currentPlaylist.folder)) {
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The service connection was lost; the references are dropped so the null checks skip
			// service calls until a new connection.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheServiceConnection  = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the audio cache service; get the service instance from the binder
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.changeFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast34464_cache.dat");
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						updateCacheStatus(playlistItem.url);
						// Saved progress is restored only when the player is not on this episode;
						// when it is, the live position written by syncPlaybackUi is kept.
						if (!((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
										(audioService.trackIndex == trackIndex))) {
							restoreProgress(playlistItem.url);
						}
					}
					// Runs even when the shown index has no item, so the cache menu items still
					// match the newly bound service.
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Acts only when the player is on the shown episode. The cache entry is marked PAUSED before
	 * the PAUSE intent goes out, so the cached state and the status line agree without waiting for
	 * a broadcast.
	 */
	private void pausePlayback() {
		if ( (audioService != null) && (playlist != null) ) {
			Playlist currentPlaylist = audioService.getPlaylist();
			boolean isActivePlaylist = (playlist.isSamePlaylist(currentPlaylist)) && (audioService.trackIndex == trackIndex);
			if (isActivePlaylist) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentFile(), CacheItem.CacheState.PAUSED);
				}
				Intent intent = new Intent("com.BrimeVik.LDSHymns.audio.action.PAUSE", null,
								getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Same visibility rule as in onPrepareOptionsMenu, also hiding the item when trackIndex is -1.
	 * The menu is rebuilt only when visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			boolean newVisibility = false;
			if ( (audioService != null) && (trackIndex != -1) && (isPlaylistActive()) ) {
				if ( (playlist == null) || (playlist.getCurrentIndex() != trackIndex) ) {
					newVisibility = true;
				}
			}
			if (wasVisible != newVisibility) {
				gotoCurrentTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Mirrors onPrepareOptionsMenu, except Cancel here shows only for DOWNLOADING and not for
	 * QUEUED. menuItemChanged limits menu rebuilds to real changes, which matters because download
	 * progress broadcasts call this often.
	 */
	private void updateCacheMenuItems() {
		boolean menuItemChanged = false;
		if ( (audioCacheService != null) && playlist != null) {
			String fromUrl = getCurrentFile();
			AudioItem playlistItem = playlist.getItem(trackIndex);
			boolean setVisible = (playlistItem != null) && (playlistItem.hasUrl()) && (!audioCacheService.isCached(fromUrl));
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean showDownload = setVisible && canDownload(fromUrl);
				if (wasVisible != showDownload) {
					downloadItem.setVisible(showDownload);
					menuItemChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean showCancelDownload = setVisible && ((audioCacheService != null) && (audioCacheService.getState(fromUrl) == CacheItem.CacheState.DOWNLOADING));
				if (wasVisible != showCancelDownload) {
					cancelDownloadItem.setVisible(showCancelDownload);
					menuItemChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean showDelete = audioCacheService.isCached(getCurrentFile());
				if (wasVisible != showDelete) {
					deleteItem.setVisible(showDelete);
					menuItemChanged = true;
				}
			}
		} else {
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				if (wasVisible) {
					downloadItem.setVisible(false);
					menuItemChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				if (wasVisible) {
					cancelDownloadItem.setVisible(false);
					menuItemChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				if (wasVisible) {
					deleteItem.setVisible(false);
					menuItemChanged = true;
				}
			}
		}
		if (menuItemChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Makes index the shown episode and redraws every label and control for it. An index with no
	 * item returns early and leaves trackIndex and the screen unchanged.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem playlistItem = playlist.getItem(index);
		if (playlistItem == null) {
			return;
		}

		trackIndex = index;

		// Get the track title and description

		String title = playlistItem.title;
		String description = playlistItem.description;
		String dateString = "";
		// A parsable year becomes an abbreviated relative span counted in minutes or more, and an
		// unparsable one is shown as it is. A null or empty year leaves the date label hidden.
		if (playlistItem.year != null && playlistItem.year.length() > 0) {
			Date date = DateParser.parse(playlistItem.year);
			Date now = new Date();
			if (date != null) {
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateString = playlistItem.year;
			}
		}

		// Place Title, Track in playlist, and Date together at the top

		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if ( (trackIndex != -1) && (playlist != null) ) {
			// Shows a 1-based position, so index 0 in a 12-item playlist reads "1 of 12".
			String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackInfo);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		
		textView = (TextView)findViewById(R.id.date_text);
		if ( (dateString != null) && (dateString.length() > 0) ) {
			if (textView != null) {
				textView.setText(dateString);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		// Set the track description

		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null) {
			if (description == null) {
				description = getString(R.string.no_description);
			}
			textView.setText(description);
		}

		// Set the artist name

		TextView heading = (TextView)findViewById(R.id.artist_heading);
		View line = findViewById(R.id.artist_line);
		textView = (TextView)findViewById(R.id.artist_text);
		// The artist section is driven by this local value, and stays hidden while it is empty.
		String artistName = "";
		if (artistName.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(artistName);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		// Set the cache status

		updateCacheStatus(playlistItem.url);

		// Make sure the progress bar is hidden

		String fromUri = playlistItem.url;
		// The download bar is hidden unless this file is downloading, so switching episodes does
		// not leave another file's progress on screen. Without the cache service the state stays
		// NONE and the bar is hidden.
		CacheItem.CacheState stateObj = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			stateObj = audioCacheService.getState(fromUri);
		}
		if (stateObj != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// Restore the progress bar

		restoreProgress(playlistItem.url);
		
		// Set the total duration

		if (playlistItem.duration > 0) {
			// The duration is scaled by 1000 into the millisecond units that service positions and
			// the seek bar use. For example, 90 becomes a maximum of 90000. A duration of 0 or
			// less leaves the total label and the bar maximum as they were.
			setTotalTime(TimeFormatter.format(playlistItem.duration * 1000));
			SeekBar seekBar = getSeekBar();
			if (seekBar != null) {
				seekBar.setMax(playlistItem.duration * 1000);
			}
		}

		// Show the Go To Track menu item if the selected track is not the current playing track

		updateGotoTrackItem();

		// Show or Hide the Download and Delete menu items

		updateCacheMenuItems();

		// Play/pause follows the player's global playing flag, and the status follows its playback
		// state, using the same cases as the STATE_CHANGED broadcast.
		if (audioService != null) {
			boolean playing = audioService.isPlaying();
			setPlayPauseVisibility(playing);
			AudioService.PlaybackState state = audioService.getState();
			CacheItem.CacheState cacheState = null;

			if (state == AudioService.PlaybackState.Playing) {
				syncPlaybackUi();
				stopBlink();
				String file = getCurrentFile();
				// The file's own cache state wins. PLAYING is shown only when the cache has no
				// entry.
				cacheState = resolveCacheState(file, CacheItem.CacheState.PLAYING);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				cacheState = CacheItem.CacheState.PAUSED;
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				String file = getCurrentFile();
				cacheState = resolveCacheState(file, CacheItem.CacheState.STOPPED);
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem playlistItem2 = playlist.getItem(trackIndex);
					if (playlistItem2 != null) {
						// "Buffering" is shown only for a remote item that is not cached, because
						// a cached file needs no network fetch.
						if (playlistItem2.hasUrl() && ((audioCacheService == null) || !audioCacheService.isCached(playlistItem2.url))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}

			if (cacheState != null) {
				setStatusState(cacheState);
			}
		}

		String analyticsTitle = getActivityTitleForAnalytics();
		String text = "Podcast (" + ActivityHelper.getAppName(Podcast34464_Episode.this,
				appIndex) + ")";
	}

	/**
	 * Tries the options in order: local asset plays directly; live streams and items without a URL
	 * are ignored; the cache service is then required; a cached copy plays; STREAM mode plays from
	 * the URL; otherwise the file is downloaded and played on arrival. Every play request seeks to
	 * the seek bar position, so playback resumes where the bar shows.
	 */
	private void playWithMode(PlayerType playMode) {
		if ( (playlist == null) || !playlist.isValidIndex(trackIndex) ) {
			return;
		}
		// The playlist is handed to the player with auto-start before any PLAY intent, so
		// TRACK_INDEX refers to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoStart(true);
		}
		AudioItem playlistItem = playlist.getItem(trackIndex);
		if (playlistItem == null) {
			return;
		}

		if (playlistItem.isAsset()) {
			// Local items are played directly
			Intent intent = new Intent("com.BrimeVik.LDSHymns.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
			intent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 2);
			// The seek bar position in milliseconds is also stored as the file's progress, so a
			// later start from elsewhere resumes there.
			int position = getSeekPosition();
			intent.putExtra("com.BrimeVik.LDSHymns.extra.SEEK_TO", position);
			if (audioCacheService != null) {
				audioCacheService.setProgress(playlistItem.url, position);
			}
			setStatusState(CacheItem.CacheState.PLAYING);
			startAudioIntent(intent);
			return;
		}

		if (playlistItem.type.isLiveStream() || !playlistItem.hasUrl()) {
			return;
		}

		// Remote playback relies on the cache for state and progress, so without it the user gets
		// a toast and nothing starts.
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isCached(playlistItem.url)) {
			// Play the cached copy
			Intent intent = new Intent("com.BrimeVik.LDSHymns.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
			intent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.BrimeVik.LDSHymns.extra.SEEK_TO", position);
			audioCacheService.setProgress(playlistItem.url, position);
			// Shows STREAMING only if the player is already streaming this same track; otherwise
			// it shows PLAYING.
			setStatusState((audioService != null) && playlistItem.isSameTrack(audioService.getCurrentItem()) && audioService.isStreaming()
					? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAudioIntent(intent);
			return;
		}

		if (playMode == PlayerType.STREAM) {
			Intent intent = new Intent("com.BrimeVik.LDSHymns.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
			intent.putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.BrimeVik.LDSHymns.extra.SEEK_TO", position);
			audioCacheService.setProgress(playlistItem.url, position);
			// The reverse of the cached case: PLAYING only if the player already has this track
			// and is not streaming, otherwise STREAMING.
			setStatusState((audioService != null) && playlistItem.isSameTrack(audioService.getCurrentItem()) && !audioService.isStreaming()
					? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAudioIntent(intent);
			return;
		}

		// Download mode: the position is saved first so the autoplay that follows the download
		// starts from it. Missing storage or a refused download each produce a toast. A file that
		// cannot be downloaded, such as one already downloading, does nothing.
		if (canDownload(playlistItem.url)) {
			String fromUri = playlistItem.url;
			if ( (fromUri != null) && (fromUri.length() > 0) ) {
				if (StorageUtils.isStorageAvailable()) {
					audioCacheService.setProgress(playlistItem.url, getSeekPosition());
					// The episode plays once it is in: the cache service then fires this intent.
					PendingIntent playWhenDone = Podcast34464.createAutoplayIntent(this, playlist, trackIndex, playlistItem.title, UniqueIdGenerator.next());
					if (!audioCacheService.startDownload(fromUri, false, true, playWhenDone)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (this.timeCurrent == null) {
			this.timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (this.timeCurrent != null) {
			this.timeCurrent.setText(currentTime);
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Falls back only when the cache reports NONE or is unbound. For example, a file the cache
	 * lists as DOWNLOADED stays DOWNLOADED even when the player is playing it.
	 */
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallbackState) {
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getState(file);
		}
		if (cacheState != CacheItem.CacheState.NONE) {
			return cacheState;
		}
		return fallbackState;
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its display text.
	 */
	private void setStatusState(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null && state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
			statusText.setText(state.getDisplayText(Podcast34464_Episode.this));
		} else if (statusText != null) {
			statusText.setText("");
		}
	}

	private void startBlink() {
		// Blinking only starts the timer; its runnable below does the toggling.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Forces the label back to visible so stopping mid-blink cannot leave the time hidden. It does
	 * nothing before timeCurrent has been looked up.
	 */
	private void stopBlink() {
		if ( (blinkTimer != null) && (timeCurrent != null) ) {
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	// Toggles the current time between visible and invisible while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
		    // Each tick sets the visibility from blinkVisible and then flips it, so the label
		    // alternates between shown and hidden.
		    if (timeCurrent != null) {
		    	timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
		    	blinkVisible = !blinkVisible;
		    }
	    }
	});

	/**
	 * Polls the player once a second while it plays. It re-posts itself through the seek bar only
	 * while playing, so a pause, a stop or the seek bar being cleared in onStop ends the loop. The
	 * position is drawn only when the player is on the shown episode.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( (seekBar == null) || (audioService == null) ||
			     !( (audioService.isPlaying()) || (audioService.isPaused()) ) ) {
				return;
			}
			boolean isRelevant = ( (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
			                       (audioService.trackIndex == trackIndex) );
			if (isRelevant) {
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Applies the position saved in the cache, in milliseconds. A saved 0 or a missing entry
	 * leaves the seek bar and label unchanged.
	 */
	private void restoreProgress(String file) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(file);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
		}
	}

	/**
	 * Resets both the bar and the label, even when the seek bar view cannot be found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Without the cache service the status line is left unchanged.
	 */
	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			setStatusState(audioCacheService.getState(uri));
		}
	}

	private void hideDownloadProgress() {
		// Hide the progress bar
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private int getSeekPosition() {
		// Get the seek bar position
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Re-finds the seek bar on each call. When the player is prepared on the shown episode, the
	 * live duration and position are used and polling starts if it is playing. Otherwise the
	 * position saved in the cache is shown, or 0. With no bound audio service nothing changes.
	 */
	private void syncPlaybackUi() {
		// Update the seek bar, times and play/pause buttons

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ( (seekBar != null) && (audioService != null) ) {
			boolean isRelevant = false;
			isRelevant = ( (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
			               (audioService.trackIndex == trackIndex) );

			if ( (audioService.isPrepared()) && isRelevant ) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				String timeStr = "0:00";
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					timeStr = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTime(timeStr);
				// The total label shows "0:00" when the player reports no positive duration.
				duration = audioService.getDuration();
				timeStr = "0:00";
				if (duration > 0) {
					timeStr = TimeFormatter.format(duration);
				}
				setTotalTime(timeStr);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem playlistItem = null;
				if (playlist != null) {
					playlistItem = playlist.getItem(trackIndex);
				}
				if ((audioCacheService != null) && (playlistItem != null)) {
					int position = audioCacheService.getProgress(playlistItem.url);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Update listener for the user swiping the slider
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					if (fromTouch && (audioService != null)) {
						boolean isRelevant = ( (playlist != null) &&
						                       (playlist.isSamePlaylist(audioService.getPlaylist())) &&
						                       (audioService.trackIndex == trackIndex) );
						if (isRelevant) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}
			});

			// Pause shows only when the player is playing this exact episode; otherwise Play
			// shows.
			setPlayPauseVisibility(!audioService.isPlaying() ? false : isRelevant);
		}
	}

	/**
	 * Sends the intent as a start command first. If not yet bound, it also binds with the same
	 * intent, and the connection callback then syncs the controls; if bound, the sync happens
	 * right away.
	 */
	private void startAudioIntent(Intent intent) {
		this.startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}

	/**
	 * Turns player broadcasts into control updates for the shown episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.BrimeVik.LDSHymns.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.STATE");
				int playerType = intent.getIntExtra("com.BrimeVik.LDSHymns.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.BrimeVik.LDSHymns.extra.CURRENT_ITEM");
				// State changes apply only for the podcast player (type 2) when the playlist's
				// current index is the shown one and the item is the same track. Anything else
				// resets the controls to a stopped look.
				if ( (playerType == 2) && (playlist != null) && (audioItem != null) &&
				     (playlist.getCurrentIndex() == trackIndex) && (audioItem.isSameTrack(playlist.getCurrentItem())) ) {
					// valueOf needs the STATE extra to be an exact PlaybackState constant name.
					AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
					boolean showPause = playState == AudioService.PlaybackState.Playing;
					setPlayPauseVisibility(showPause);

					CacheItem.CacheState cacheState = null;
					if (playState == AudioService.PlaybackState.Playing) {
						syncPlaybackUi(); // Added to restore the progress bar.
						stopBlink();
						String file = getCurrentFile();
						cacheState = resolveCacheState(file, CacheItem.CacheState.PLAYING);
					} else if (playState == AudioService.PlaybackState.Paused) {
						startBlink();
						cacheState = CacheItem.CacheState.PAUSED;
					} else if (playState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						String file = getCurrentFile();
						cacheState = resolveCacheState(file, CacheItem.CacheState.STOPPED);
					} else if (playState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null) {
								if (playlistItem.hasUrl() && ((audioCacheService == null) || !audioCacheService.isCached(playlistItem.url))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					if (cacheState != null) {
						setStatusState(cacheState);
					}

					// Starting playback can move the playlist's current track, so the "go to
					// current track" item is re-checked.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetSeekBar();
					setPlayPauseVisibility(false);
					stopBlink();
				}
			} else if ("com.BrimeVik.LDSHymns.broadcast.POSITION_CHANGED".equals(action)) {
				// Progress for the shown file is drawn and also saved to the cache, so it can be
				// restored after the screen is rebuilt.
				String uri = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILE");
				if (isCurrentFile(uri)) {
					int position = intent.getIntExtra("com.BrimeVik.LDSHymns.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(uri, position);
					}
				}
			} else if ("com.BrimeVik.LDSHymns.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.BrimeVik.LDSHymns.broadcast.TRACK_CHANGED".equals(action)) {
				int track = intent.getIntExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", -1);
				// The track is redrawn only when the index of this playlist actually changed. For
				// -1, showTrack finds no item and returns.
				if (track != trackIndex && isPlaylistActive()) {
					showTrack(track);
				}
			} else if ("com.BrimeVik.LDSHymns.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Turns file downloader broadcasts into status text and the download bar. Each action is
	 * applied only when its FROM_URI matches the shown episode.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.BrimeVik.LDSHymns.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");

				// Is this the item we are on?
				if ( (fromUri != null) && (fromUri.length() > 0) ) {
					if (fromUri.equals(getCurrentFile())) {
						long bytesRead = intent.getLongExtra("com.BrimeVik.LDSHymns.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.BrimeVik.LDSHymns.extra.TOTAL_BYTES", 0);
						// With a known total, the text shows progress of total and the bar's
						// maximum is set from the total, both converted by
						// TimeFormatter.toKiloBytes. The bar hides once progress reaches its
						// maximum. Without a total, only the byte count is shown.
						if (total > 0) {
							String format;
							String message;

							format = context.getString(R.string.downloading_x_of_y_bytesize);
							message = TimeFormatter.formatProgressOfTotal(context, bytesRead, total, format);
							setStatusMessage(message);

							int progress = TimeFormatter.toKiloBytes(bytesRead);
							int max = TimeFormatter.toKiloBytes(total);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						} else {
							// Show X, unknown total
							String format = context.getString(R.string.downloading_x_bytesize);
							String message = TimeFormatter.formatProgress(context, bytesRead, format);
							setStatusMessage(message);
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.BrimeVik.LDSHymns.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");

				// Is this the item we are on?
				if ( (fromUri != null) && (fromUri.length() > 0) ) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						// Hide the progress bar
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			} else if ("com.BrimeVik.LDSHymns.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");

				// Is this the item we are on?
				if ( (fromUri != null) && (fromUri.length() > 0) ) {
					// A non-empty error message is shown through the error_message format string;
					// otherwise the generic ERROR state text is shown.
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.ERROR_MESSAGE");
						if ( (errorMessage != null) && (errorMessage.length() > 0) ) {
							String message = context.getString(R.string.error_message, errorMessage);
							setStatusMessage(message);
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
						// Hide the progress bar
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Turns cache service broadcasts into status and menu updates. Apart from LOADED, each action
	 * is applied only when the URI extra matches the shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.LOADED".equals(action)) {
				String uri = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILENAME");
				// Only loads of the two files used in changeFile and loadAndMerge refresh the menu
				// items.
				if ( (uri != null) && ((uri.equals("audio_cache.dat") || (uri.equals("Podcast34464_cache.dat")))) ) {
					updateCacheMenuItems();
				}
			} else if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");

				// Is this the item we are on?
				if ( (fromUri != null) && (fromUri.length() > 0) ) {
					if (fromUri.equals(getCurrentFile())) {
						updateCacheMenuItems();
					}
				}
			} else if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"com.BrimeVik.LDSHymns.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");

				// Is this the item we are on?
				if ( (fromUri != null) && (fromUri.length() > 0) ) {
					if (fromUri.equals(getCurrentFile())) {
						// Hide the progress bar
						hideDownloadProgress();
						updateCacheMenuItems();
						setStatusState(CacheItem.CacheState.DOWNLOADED);
						// Records DOWNLOADED in the cache together with the player's position when
						// an audio service is bound; with no service, progress stays -1 and only
						// the state is set.
						if ((audioCacheService != null) && (playlist != null)) {
							int progress = -1;
							if (audioService != null) {
								progress = audioService.getPosition();
							}
							if (progress != -1) {
								audioCacheService.setProgressAndState(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");

				// Is this the item we are on?
				if ( (fromUri != null) && (fromUri.length() > 0) ) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// "Deleted" stays on screen for 4500 ms. Then the status goes back to
							// playing, paused or the file's cache state, and the menu items are
							// refreshed.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusState(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusState(CacheItem.CacheState.PAUSED);
										} else if (audioCacheService != null) {
											setStatusState(audioCacheService.getState(getCurrentFile()));
										}
									} else if (audioCacheService != null) {
										setStatusState(audioCacheService.getState(getCurrentFile()));
									}
									updateCacheMenuItems();
								}
							}, 4500);
						}
						Toast toast = Toast.makeText(Podcast34464_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
						if (toast != null) {
							toast.show();
						}
					}
				}
			} else if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");

				// Is this the item we are on?
				if ( (fromUri != null) && (fromUri.length() > 0) ) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						updateCacheMenuItems();
					}
				}
			} else if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");

				// Is this the item we are on?
				if ( (fromUri != null) && (fromUri.length() > 0) ) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.ERROR_MESSAGE");
						if ( (errorMessage != null) && (errorMessage.length() > 0) ) {
							String message = context.getString(R.string.error_message, errorMessage);
							setStatusMessage(message);
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.BrimeVik.LDSHymns.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries its URI under FILE rather than FROM_URI.
				String fromUri = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FILE");

				// Is this the item we are on?
				if ( (fromUri != null) && (fromUri.length() > 0) ) {
					if (fromUri.equals(getCurrentFile())) {
						String stateString = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.STATUS");
						if (stateString != null) {
							// valueOf needs the STATUS extra to name a CacheState constant
							// exactly.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);
							setStatusState(state);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

}
