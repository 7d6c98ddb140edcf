/*
 * Runs playback for one Playlist at a time on the main thread. onStartCommand turns action intents
 * into play, pause, stop, next and previous, and the MediaPlayer callbacks for prepared,
 * completion and error drive the rest. Every state change goes through setState, which mirrors the
 * state into the playlist, broadcasts it and moves the service into or out of the foreground.
 * Bound screens call the package-private methods directly, while the static instance lets playlist
 * managers on other threads swap in a fresh playlist copy through the main looper.
 */
package com.BrimeVik.LDSHymns;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist that a screen hands over, one track at a time, with a MediaPlayer: bundled
 * tracks from the assets (the playlist's folder), the others from their address. Screens bind it
 * (action START) to read its state and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions; it tells them what happens with local broadcasts. While it plays it stays in the
 * foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Preparing lasts from playCurrent until onPrepared; it counts as holding a track but not as
	 * prepared.
	 */
	public enum PlaybackState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION = "com.BrimeVik.LDSHymns.audio.action.";
	private static final String EXTRA = "com.BrimeVik.LDSHymns.extra.";
	private static final String BROADCAST = "com.BrimeVik.LDSHymns.broadcast.";
	private static final String NOTIFICATION_CHANNEL = "playback";
	/** The download cache that every screen shares with AudioCacheService. */
	private static final String DOWNLOAD_CACHE = "audio_cache.dat";

	/** The running service, for the playlist managers' hooks. */
	private static volatile AudioService instance;

	/** The player type of the screen that plays (its PLAYER_TYPE): 0 for the audio lists. */
	int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	/** The position in the playlist of the track held (preparing, playing or paused), -1 while none is. */
	int trackIndex = -1;
	private MediaPlayer player;
	/**
	 * Changed only through setState, so the playlist's copy and the screens stay in step with it.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Milliseconds as MediaPlayer reports them in onPrepared; reset to -1 for each new track.
	 */
	private int duration = -1;
	/** The current track plays from its downloaded copy. */
	private boolean playingDownload;
	/** Where the next track started (or resumed) by PLAY begins, in milliseconds (its SEEK_TO). */
	private int startPosition;
	/** Resume when the audio focus, lost for a while, comes back. */
	private boolean autoStart;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Set only after the broadcaster is ready; being volatile lets any thread read the latest
		// service.
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder holding this service, through which a screen reaches
		// the service object.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without an action, is ignored.
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			// PLAYER_TYPE is taken from any action that carries it and otherwise kept, so it
			// remembers the last screen that sent one.
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			if (action.equals(getPlayAction())) {
				// SEEK_TO is stored before play so that start() can apply it once the player is
				// ready; without the extra it is 0, which start() skips.
				startPosition = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
				play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
			} else if (action.equals(getPauseAction())) {
				pause();
			} else if (action.equals(getStopAction())) {
				stop();
			} else if (action.equals(getNextAction())) {
				// When next returns false nothing changes here, and the current track, if any,
				// keeps playing.
				if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
					playCurrent();
				}
			} else if (action.equals(getPreviousAction())) {
				if (playlist != null) {
					// previous reports nothing, so whatever track is current afterwards is played
					// again on a new player.
					playlist.previous();
					playCurrent();
				}
			}
		}
		// START_NOT_STICKY means the system does not recreate the service by itself after its
		// process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releasing here frees the player even when no stop came first.
		releasePlayer();
		instance = null;
		super.onDestroy();
	}

	String getPlayAction() {
		return ACTION + "PLAY";
	}

	String getPauseAction() {
		return ACTION + "PAUSE";
	}

	String getStopAction() {
		return ACTION + "STOP";
	}

	String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	String getNextAction() {
		return ACTION + "NEXT";
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	PlaybackState getState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is ready: playing or paused. */
	boolean isPrepared() {
		return isPlaying() || isPaused();
	}

	/** Playing from an address rather than from the app's own files or a downloaded copy. */
	boolean isStreaming() {
		// A downloaded copy counts as local; for example, a REMOTE track played from the cache is
		// not streaming.
		return isPlaying() && currentItem != null && !currentItem.isAsset() && !playingDownload;
	}

	/** A track is loaded: preparing, playing or paused. */
	boolean hasTrack() {
		// Preparing already counts, so screens see the new track before it can play.
		return state != PlaybackState.Stopped && currentItem != null;
	}

	/** The track loaded, or null. */
	AudioItem getCurrentItem() {
		return hasTrack() ? currentItem : null;
	}

	/** The title of the track loaded, or the "no track" text. */
	String getNowPlayingText() {
		if (!hasTrack()) {
			return getString(R.string.no_track);
		}
		// A track with a null or empty title shows its url instead.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
	}

	/** The position in the track in milliseconds, -1 when there is none. */
	int getPosition() {
		// Preparing also gives -1, because the player is not asked until onPrepared has run.
		return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
	}

	/** The track's length in milliseconds, -1 while unknown. */
	int getDuration() {
		// Gives -1 while Preparing, because duration is set only in onPrepared.
		return hasTrack() ? duration : -1;
	}

	void seekTo(int millis) {
		// Seeks are ignored when no track is ready; a seek also broadcasts the new position.
		if (player != null && (isPlaying() || isPaused())) {
			player.seekTo(millis);
			sendPosition(millis);
		}
	}

	/** Tells where in the track playback is, so that a screen can keep the position of that track. */
	private void sendPosition(int millis) {
		// Callers must hold a track, because this reads currentItem.url.
		send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis)
				.putExtra(EXTRA + "FILE", currentItem.url));
	}

	Playlist.ShuffleMode getShuffleMode() {
		// Without a playlist the modes read as SEQUENTIAL and OFF, and setRepeatMode drops the new
		// mode.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * A playlist manager (on its own thread) loaded a playlist from its file: a stopped service
	 * that holds the same playlist takes the loaded copy.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		// The same object is both compared and stored, so isSamePlaylist between the loaded copy
		// and the service's current playlist decides whether it is taken.
		replaceStoppedCopy(loaded, loaded);
	}

	/**
	 * A playlist manager (on its own thread) made the given playlist anew from its sources: a
	 * stopped service that holds the same playlist takes the new copy.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		replaceStoppedCopy(expanded, expanded);
	}

	/** On the main thread, a running service that is stopped and holds the same playlist takes the replacement instead. */
	private static void replaceStoppedCopy(final Playlist same, final Playlist replacement) {
		// Posting to the main looper keeps the swap on the thread where all other playback code
		// reads playlist, so the check and the assignment cannot interleave with a command.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// A service that is preparing, playing or paused keeps its playlist, so the
				// current index and state are not replaced beneath the player.
				if (service != null && same != null && service.isStopped() && same.isSamePlaylist(service.playlist)) {
					service.playlist = replacement;
				}
			}
		});
	}

	/** Plays the track at a position of the playlist; a paused track given again (or -1) resumes. */
	private void play(int index) {
		// Without a playlist, PLAY only broadcasts an error; the service is not stopped.
		if (playlist == null) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		// This is the resume path. For example, with track 3 paused, PLAY with index 3 or -1
		// continues the same player at its paused point (or at SEEK_TO, if one came), while index
		// 4 starts track 4. If focus is refused, the track stays paused and nothing is broadcast.
		if (isPaused() && (index == -1 || currentItem.isSameTrack(playlist.getItem(index)))) {
			if (requestFocus()) {
				start(player);
			}
			return;
		}
		// A valid index becomes current. An invalid one resets to 0 only when the playlist has no
		// current track yet; otherwise the current track plays again, so index 7 in a five-track
		// list with current 2 plays track 2. A shuffle happens after the index is set, once per
		// explicit start.
		if (playlist.isValidIndex(index) || playlist.getCurrentIndex() == -1) {
			playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		playCurrent();
	}

	private void playCurrent() {
		// The previous player is released first, so the service never holds more than one
		// MediaPlayer.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		trackIndex = playlist.getCurrentIndex();
		// Reset for each track so that getDuration reports unknown until the new track is
		// prepared.
		duration = -1;
		if (currentItem == null) {
			// When the playlist has no current item, the service stops.
			stop();
			return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Assets are opened as folder/url, or as url alone when the playlist has no
				// folder; for example, folder hymns and url 1.mp3 open hymns/1.mp3.
				String folder = playlist.folder;
				AssetFileDescriptor file = getAssets().openFd(
						folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url);
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				// setDataSource takes what it needs from the descriptor before returning, so
				// closing it here does not end playback.
				file.close();
			} else {
				// A downloaded copy in the app's shared download cache plays from storage.
				AudioCacheMap downloads = AudioCacheService.getCacheMap(DOWNLOAD_CACHE);
				playingDownload = downloads != null && downloads.isCached(currentItem.url);
				// Only a copy that isCached accepts, meaning in use and with a file name, is
				// played; otherwise the track streams from its url.
				player.setDataSource(playingDownload ? downloads.getFilePath(currentItem.url) : currentItem.url);
			}
			// Preparing is broadcast before the track change and prepareAsync, so screens already
			// see a held track while the data loads.
			setState(PlaybackState.Preparing);
			send(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
			send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
			// prepareAsync returns at once; onPrepared or onError follows later on the looper of
			// the thread that made the player.
			player.prepareAsync();
		} catch (IOException e) {
			// An asset that cannot be opened, or an address the player rejects, stops the service
			// and reports the track's title.
			stop();
			sendError(getString(R.string.error_unable_to_play, currentItem.title));
		}
	}

	private void pause() {
		// Pausing does nothing unless a track is playing; the paused position is broadcast so that
		// it can be saved.
		if (isPlaying()) {
			player.pause();
			setState(PlaybackState.Paused);
			sendPosition(player.getCurrentPosition());
		}
	}

	private void stop() {
		releasePlayer();
		trackIndex = -1;
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		setState(PlaybackState.Stopped);
		// stopSelf ends the started service, but a screen that is still bound keeps it alive until
		// it unbinds.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private boolean requestFocus() {
		// Asks for lasting music focus; any answer other than GRANTED counts as refused.
		return ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The duration is read before focus is checked, so it is known even when the track stays
		// paused.
		duration = mp.getDuration();
		if (requestFocus()) {
			start(mp);
		} else {
			// Without focus the prepared track waits as Paused, so a later PLAY resumes it through
			// play's paused branch.
			setState(PlaybackState.Paused);
		}
	}

	/** Starts the player, first at the position that PLAY asked for, if any. */
	private void start(MediaPlayer mp) {
		if (startPosition > 0) {
			// The requested start point is used once and then cleared, so a later resume continues
			// where playback paused instead of jumping back.
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// next, given TRACK_ENDED, decides whether playback goes on; false stops the service,
		// which also removes the notification.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The title is read before stop. Returning true tells MediaPlayer the error was handled,
		// so onCompletion is not called after it.
		String title = currentItem != null ? currentItem.title : "";
		stop();
		sendError(getString(R.string.error_unable_to_play, title));
		return true;
	}

	@Override
	public void onAudioFocusChange(int change) {
		if (change == AudioManager.AUDIOFOCUS_GAIN) {
			// Resumes only after a pause that a focus loss caused; the flag is cleared on every
			// gain.
			if (autoStart && isPaused()) {
				player.start();
				setState(PlaybackState.Playing);
			}
			autoStart = false;
		} else if (isPlaying()) {
			pause();
			// A permanent AUDIOFOCUS_LOSS pauses without autoStart, while a transient loss,
			// including one that allows ducking, pauses and sets autoStart true.
			autoStart = change != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The state is copied into the playlist so that list rows in AudioListAdapter can draw
			// it without asking the service.
			playlist.playbackState = newState;
		}
		// CURRENT_ITEM travels as a Parcelable AudioItem and is null while no track has ever been
		// loaded.
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
		if (newState == PlaybackState.Stopped) {
			// Stopped leaves the foreground and removes the notification as well.
			stopForeground(true);
		} else {
			// Every other state posts the notification again, so its title follows the current
			// track. Paused then leaves the foreground, but stopForeground(false) keeps the
			// notification shown.
			startForeground(R.id.audio_playback_notification, buildNotification());
			if (newState == PlaybackState.Paused) {
				stopForeground(false);
			}
		}
	}

	private Notification buildNotification() {
		// createNotificationChannel with an existing id makes no new channel, so calling it on
		// every state change adds nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_playback_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
		// The notification opens the screen whose class name the playlist records, or HomeActivity
		// when none is recorded, and passes it trackIndex and a fromNotification flag.
		Intent open = new Intent().setClassName(this, playlist != null && playlist.ownerClassName != null
				? playlist.ownerClassName : HomeActivity.class.getName());
		open.putExtra("TRACK_INDEX", trackIndex);
		open.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap always carries the latest trackIndex.
		return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
				.setContentTitle(getNowPlayingText())
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOnlyAlertOnce(true)
				.build();
	}

	private void sendError(String message) {
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void send(Intent broadcast) {
		// Every broadcast gets CATEGORY_DEFAULT, so receivers' filters must include that category
		// to match.
		broadcaster.sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
