/*
 * Drives a third list screen, of children's songs, through the same driver. The tests cover
 * opening from home, playback and seeking, the controls, and shuffle and repeat with their kept
 * modes. They also cover track info with tags, a lost answer and a station's status, sharing, and
 * setting a ringtone with both permissions. Its info helper only sets the pending item and shows
 * the progress dialog, so tests that ask twice remove the info dialog themselves. The last test
 * sends LOAD, EXPAND and LOAD in turn to its playlist manager and checks the whole run of
 * broadcasts, first against a missing file and then against a saved one.
 */
package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the Audio391183 list, driven from the screen with AudioService bound and started as the phone
 * would; its playlist manager's LOAD, EXPAND and SAVE.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio391183Test extends AudioScreenDriver<Audio391183> {

	public Audio391183Test() {
		super(Audio391183.class);
	}

	/** Info on a track that is not in the list, as the long-press menu asks for it. */
	private Dialog infoOn(AudioItem track) throws InterruptedException {
		// pendingTrackItem is the item the progress dialog, id 3, fetches info for; infoDialog
		// then returns the dialog that answers.
		screen.get().pendingTrackItem = track;
		screen.get().showDialog(3);
		return infoDialog();
	}

	@Test
	public void theHomeScreenOpensTheListOfItsTracks() {
		// Home-screen entry 2 leads here; its list holds three songs.
		openFromHome(2);

		assertEquals("Children's Songs", screen.get().getTitle().toString());
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Song Three", rowTitle(2));
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void aTappedTrackPlaysAndTheSeekBarMovesIt() {
		open();
		playRow(1);
		run(1000);
		assertPlaying(1, "Song Two");
		assertEquals("0:03", text(R.id.time_total));
		assertEquals("0:01", text(R.id.time_current));

		SeekBar seekBar = (SeekBar) screen.get().findViewById(R.id.seekbar);
		// The max is the track length in milliseconds, 3000 for a three-second track.
		assertEquals(3000, seekBar.getMax());
		// A drag to 2500 ms: the clock shows whole seconds, so it reads 0:02, not 0:03.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
		run(0);
		assertTrue(service.getPosition() >= 2500);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void aTrackAskedForAtLaunchPlaysAndARotationDoesNotRestartIt() {
		assertTheTrackAskedForAtLaunchPlaysOnce(1, "Song Two");
	}

	@Test
	public void pausePlayPreviousNextAndStop() {
		open();
		playRow(0);
		run(1000);
		tap(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals("Paused", rowState(0));
		tap(R.id.play);
		assertPlaying(0, "Song One");
		assertTrue(service.getPosition() >= 1000);

		// Two nexts from row 0 reach row 2, and prev from there plays row 1.
		tap(R.id.next);
		tap(R.id.next);
		assertPlaying(2, "Song Three");
		tap(R.id.prev);
		assertPlaying(1, "Song Two");

		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(shows(R.id.play) && !shows(R.id.pause));
		assertNull(rowState(1));
	}

	@Test
	public void shuffleAndRepeatTellTheirModeAndAreKeptForTheNextStart() {
		open();
		ImageView play = (ImageView) screen.get().findViewById(R.id.play);
		ImageView shuffle = (ImageView) screen.get().findViewById(R.id.indicator_shuffle);
		// Each tap on the shuffle indicator flips the mode and tells the new one in a toast.
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEveryTappedTrackPlaysTheWholeListShuffled();
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		playRow(0);
		// The tracks are three seconds long, so run(3000) carries the tapped one past its end.
		run(3000);
		assertPlaying(0, "Song One");
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		playRow(2);
		run(3000);
		// Row 2 is the last, so under repeat all it wraps to row 0.
		assertPlaying(0, "Song One");
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		playRow(2);
		run(3000);
		// With repeat off, the list ends after row 2 and the service stops.
		assertTrue(service.isStopped());

		// Menu choices set the modes directly. After the screen is rebuilt, the tint shows that
		// shuffle was kept, and the next repeat tap, going from one to all, shows that repeat was
		// kept.
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		screen.pause().stop().destroy();
		open();
		shuffle = (ImageView) screen.get().findViewById(R.id.indicator_shuffle);
		assertEquals(((ImageView) screen.get().findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePlayingTrackSurvivesRotatingAndLeaving() {
		open();
		playRow(2);
		screen.recreate();
		run(0);
		assertPlaying(2, "Song Three");

		screen.pause().stop().destroy();
		open();
		assertPlaying(2, "Song Three");
	}

	@Test
	public void trackInfoShowsTheTagsOrWhatTheListKnowsOrTellsOfALostAnswer() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Primary Choir");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songbook");
		open();
		longPress(1, "Track info");
		Dialog info = infoDialog();
		assertEquals("Song Two", shown(info, R.id.title_text));
		assertEquals("Primary Choir", shown(info, R.id.artist_text));
		assertEquals("Songbook", shown(info, R.id.album_text));
		assertNull(shown(info, R.id.year_text));
		assertEquals("The second song.", shown(info, R.id.description_text));

		// Kept on rotation (Robolectric does not bring managed dialogs back: the test does what the system does).
		screen.recreate();
		run(0);
		// Id 2 is the info dialog; shown again on the rebuilt screen, it must still hold the
		// stubbed artist.
		screen.get().showDialog(2);
		info = ShadowDialog.getLatestDialog();
		assertEquals("Primary Choir", shown(info, R.id.artist_text));
		((AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
		run(0);
		assertFalse(info.isShowing());

		// A bundled track that cannot be opened: its title and description, no tags.
		info = infoOn(new AudioItem("lost.wav", "Lost Song", "Not bundled.", AudioItem.TrackType.ASSET));
		assertEquals("Lost Song", shown(info, R.id.title_text));
		assertNull(shown(info, R.id.artist_text));
		assertEquals("Not bundled.", shown(info, R.id.description_text));

		// The answer was lost (as when the system brings the progress dialog back): a toast says so.
		screen.get().showDialog(3);
		run(0);
		// The progress dialog had no request to wait for, so it removed itself and a toast tells
		// of the failure.
		assertNull(shadowOf(screen.get()).getDialogById(3));
		assertEquals("Could not get the track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStationsStatusIsShownAndABadStatusPageIsNotAskedAgain() throws Exception {
		String stream = "http://localhost:" + StubFileServer.PORT + "/live";
		AudioItem station = new AudioItem(stream, "Live", null, AudioItem.TrackType.STREAM);
		Path page = pages.getRoot().toPath().resolve("7.html");
		Audio391183 list = open();
		try (StubFileServer server = new StubFileServer(pages.getRoot())) {
			// The status line reads as 3 listeners, 1 online, 8 most so far, 100 room, 5 unique,
			// 64 kbit/s, then the song shown under the station.
			Files.write(page, "<html><body>3,1,8,100,5,64,Sunbeam</body></html>".getBytes("UTF-8"));
			Dialog info = infoOn(station);
			assertEquals("Live\n\nSunbeam", shown(info, R.id.title_text));
			assertTrue(shown(info, R.id.shoutcast_text).startsWith("The stream is online.\nListeners: 3 (5 unique)"));

			Files.delete(page);
			// infoOn does not remove the info dialog, so the test does, letting the next show
			// build it for the station's new state.
			list.removeDialog(2);
			assertNull(shown(infoOn(station), R.id.shoutcast_text));
			// The failed fetch is recorded; once the page is back, the screen still does not ask
			// for it.
			assertEquals(stream, list.lastFailedUrl);
			Files.write(page, "<html><body>3,1,8,100,5,64,Sunbeam</body></html>".getBytes("UTF-8"));
			list.removeDialog(2);
			assertNull(shown(infoOn(station), R.id.shoutcast_text));
		}
	}

	@Test
	public void shareSendsTheLongPressedTrackAndFromTheMenuThePlayingOne() {
		open();
		longPress(0, "Share");
		Intent sent = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("Listening to Song One", sent.getStringExtra(Intent.EXTRA_TEXT));

		playRow(2);
		menu(R.id.share);
		assertEquals("Listening to Song Three", shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsRingtoneAsksForTheSettingsAndStorageThenSetsTheTrack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		longPress(1, "Set as ringtone");
		AlertDialog explained = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request), shown(explained, android.R.id.message));
		explained.getButton(Dialog.BUTTON_POSITIVE).performClick();
		run(0);
		Intent asked = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
		assertEquals(Uri.parse("package:com.BrimeVik.LDSHymns"), asked.getData());

		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The result code passed back is 0, yet the screen goes on, because the app op now reads
		// allowed.
		shadowOf(screen.get()).receiveResult(asked, 0, null);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.get().onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });

		Intent order = shadowOf(app).getNextStartedService();
		// The order names the folder the track's file is in; the service is then started by hand
		// and polled until a default ringtone is set.
		assertEquals("Audio391183", order.getStringExtra("com.BrimeVik.LDSHymns.SetRingtoneService.AUDIO_FOLDER"));
		Robolectric.buildService(SetRingtoneService.class, order).create().startCommand(0, 1);
		await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
	}

	@Test
	public void thePlaylistManagerExpandsSavesAndLoadsThePlaylist() throws Exception {
		String prefix = "com.BrimeVik.LDSHymns.Audio391183.PlaylistManager.";
		String extra = "com.BrimeVik.LDSHymns.PlaylistManager.extra.";
		// Deleting the file first makes the opening LOAD find nothing.
		app.deleteFile("Audio391183_playlist.json");
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.path = "Audio391183/playlist_845425_483435_391183";
		Audio391183_PlaylistManager.setCurrentPlaylist(shell.build());
		service.setPlaylist(shell.build());

		List<Intent> told = new ArrayList<>();
		for (String action : new String[] {"LOAD", "EXPAND", "LOAD"}) {
			// Each action gets the same extras, including the resource arrays and the
			// save-after-expanding flag.
			Intent intent = new Intent(prefix + "action." + action, null, app, Audio391183_PlaylistManager.class)
					.putExtra(extra + "FILENAME", "Audio391183_playlist.json")
					.putExtra(extra + "FILES_RES_ID", R.array.Audio391183_track_files)
					.putExtra(extra + "TITLES_RES_ID", R.array.Audio391183_track_titles)
					.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio391183_track_descriptions)
					.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio391183_track_types)
					.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
			// Broadcasts from all three runs are gathered in order for one check at the end.
			told.addAll(answers(Audio391183_PlaylistManager.class, intent));
			// The stopped player that held the list takes the expanded one.
			if (action.equals("EXPAND")) assertSame(Audio391183_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
		}
		// The first LOAD finds no file. EXPAND then expands and saves, because saving after
		// expanding was asked for. The second LOAD reads that saved file.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", names(told));
		// The copy just saved and loaded counts as FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio391183_PlaylistManager.getStatus(app));
		Playlist loaded = Audio391183_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio391183", loaded.folder);
		assertEquals("Song Three", loaded.getItem(2).title);
	}
}
