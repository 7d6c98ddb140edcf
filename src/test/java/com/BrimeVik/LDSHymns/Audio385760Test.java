/*
 * Runs a second hymn screen through the same driver and the same checks of playing, controls,
 * modes, track info, station status, sharing and sounds, using its named dialog ids and fields in
 * place of bare numbers. Its set-as-sound test stops at the intent handed to SetRingtoneService
 * and reads the track, folder and sound type from its extras. The last part starts the screen's
 * playlist manager directly with action intents. It reads back the broadcasts the manager sends
 * and the status it keeps, and checks a full expand, save and load cycle against a file in app
 * storage.
 */
package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertEquals;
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
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the Audio385760 list (the Audio382713 screen over its own playlist, in its own code), driven from the
 * screen with AudioService bound and started as the phone would; its playlist manager's LOAD, EXPAND and SAVE.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio385760Test extends AudioScreenDriver<Audio385760> {

	public Audio385760Test() {
		super(Audio385760.class);
	}

	/** Asks for track info on an item as the long-press menu does; the system prepares the info dialog on every show. */
	private Dialog trackInfo(AudioItem item) throws InterruptedException {
		// Robolectric prepares a managed dialog only when it builds it, so removing it first
		// forces a rebuild for the new item.
		screen.get().removeDialog(Audio385760.DIALOG_TRACK_INFO);
		screen.get().pendingTrackInfoItem = item;
		screen.get().showDialog(Audio385760.DIALOG_GETTING_TRACK_INFO);
		return infoDialog();
	}

	@Test
	public void theHomeScreenOpensTheListOfItsTracks() {
		// Home-screen entry 1 leads here; the list has four tracks, and rowTitle(3) is the last.
		openFromHome(1);

		assertEquals("More Hymns", screen.get().getTitle().toString());
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Closing Hymn", rowTitle(3));
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsPauseStepSeekAndStop() {
		open();
		playRow(1);
		run(1000);
		assertPlaying(1, "Evening Hymn");
		assertEquals("0:03", text(R.id.time_total));
		assertEquals("0:01", text(R.id.time_current));

		tap(R.id.pause);
		assertTrue(service.isPaused());
		// The paused row is labelled while the player keeps the track loaded.
		assertEquals("Paused", rowState(1));
		tap(R.id.play);
		assertPlaying(1, "Evening Hymn");
		// Next from row 1 and then prev return to row 1; neither step reaches either end of the
		// list.
		tap(R.id.next);
		assertPlaying(2, "Sabbath Hymn");
		tap(R.id.prev);
		assertPlaying(1, "Evening Hymn");

		SeekBar seekBar = (SeekBar) screen.get().findViewById(R.id.seekbar);
		// fromUser true is what a drag by the user passes; the service must seek to at least 2000
		// ms and the clock must read 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		run(0);
		assertTrue(service.getPosition() >= 2000);
		assertEquals("0:02", text(R.id.time_current));

		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatToastReachThePlayerAndAreKeptForTheNextStart() {
		open();
		ImageView play = (ImageView) screen.get().findViewById(R.id.play);
		ImageView shuffle = (ImageView) screen.get().findViewById(R.id.indicator_shuffle);
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());

		assertEveryTappedTrackPlaysTheWholeListShuffled();
		// Row 0 plays first, and each repeat tap after it is checked on the service itself as well
		// as in the toast.
		playRow(0);
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// Shuffle, turned on earlier, is still set on the service after the repeat changes.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

		// The screen is destroyed and reopened; the indicator tint and the next repeat tap show
		// that shuffle and repeat all were kept.
		screen.pause().stop().destroy();
		open();
		shuffle = (ImageView) screen.get().findViewById(R.id.indicator_shuffle);
		assertEquals(((ImageView) screen.get().findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		// From the kept all-tracks mode, one tap wraps to OFF, and the service follows.
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void trackInfoShowsTheTagsKeepsThemOnRotationAndTellsOfAnUnreadableOrLostAnswer() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
		// Artist and album are stubbed but not year, so the year section is left out.
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
		open();
		longPress(2, "Track info");
		Dialog info = infoDialog();
		assertEquals("Sabbath Hymn", shown(info, R.id.title_text));
		assertEquals("The Choir", shown(info, R.id.artist_text));
		assertEquals("Hymns", shown(info, R.id.album_text));
		assertNull(shown(info, R.id.year_text));
		assertEquals("Sung on the Sabbath.", shown(info, R.id.description_text));

		screen.recreate();
		run(0);
		// Robolectric does not bring managed dialogs back: do what the system does on a rotation.
		screen.get().showDialog(Audio385760.DIALOG_TRACK_INFO);
		assertEquals("The Choir", shown(ShadowDialog.getLatestDialog(), R.id.artist_text));

		// A track whose file cannot be opened: its title and description without tags.
		info = trackInfo(new AudioItem("gone.wav", "Lost Hymn", "Not bundled.", AudioItem.TrackType.ASSET));
		assertEquals("Lost Hymn", shown(info, R.id.title_text));
		assertNull(shown(info, R.id.artist_text));
		assertEquals("Not bundled.", shown(info, R.id.description_text));

		// As when the system brings the progress dialog back after the request it waited for was lost.
		screen.get().showDialog(Audio385760.DIALOG_GETTING_TRACK_INFO);
		run(0);
		// The progress dialog had nothing to wait for, so it removed itself and told of the
		// failure.
		assertNull(shadowOf(screen.get()).getDialogById(Audio385760.DIALOG_GETTING_TRACK_INFO));
		assertEquals("Could not get the track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStationsStatusIsShownAndABadStatusPageIsNotAskedAgain() throws Exception {
		String stream = "http://localhost:" + StubFileServer.PORT + "/live";
		AudioItem station = new AudioItem(stream, "Live", null, AudioItem.TrackType.STREAM);
		Path page = pages.getRoot().toPath().resolve("7.html");
		// The fields read in order: 3 listeners, 1 online, 8 most so far, 100 room, 2 unique, 64
		// kbit/s, then the song.
		byte[] status = "<html><body>3,1,8,100,2,64,Come Come Ye Saints</body></html>".getBytes("UTF-8");
		open();
		try (StubFileServer server = new StubFileServer(pages.getRoot())) {
			Files.write(page, status);
			Dialog info = trackInfo(station);
			assertEquals("Live\n\nCome Come Ye Saints", shown(info, R.id.title_text));
			assertEquals("The stream is online.\nListeners: 3 (2 unique)\nMost listeners so far: 8\n"
					+ "Room for listeners: 100\nBitrate: 64 kbit/s", shown(info, R.id.shoutcast_text));

			// With the page gone, the fetch fails and the screen records the stream as
			// lastFailedUrl.
			Files.delete(page);
			assertNull(shown(trackInfo(station), R.id.shoutcast_text));
			assertEquals(stream, screen.get().lastFailedUrl);
			Files.write(page, status);
			// Restoring the page changes nothing, because the failed stream is not fetched again.
			assertNull(shown(trackInfo(station), R.id.shoutcast_text));
		}
	}

	@Test
	public void shareSendsTheLongPressedTrackAndFromTheMenuThePlayingOne() {
		open();
		longPress(0, "Share");
		Intent sent = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("Listening to Morning Hymn", sent.getStringExtra(Intent.EXTRA_TEXT));

		// Row 3 plays, so the menu's share names it instead of the long-pressed row 0.
		playRow(3);
		shadowOf(screen.get()).clickMenuItem(R.id.share);
		assertEquals("Listening to Closing Hymn",
				shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Checks the newest intent the driver saw started: it must go to SetRingtoneService and carry
	 * the track, the folder name and the sound type under that service's extra prefix. run(0)
	 * first lets the screen's posted work run.
	 */
	private void assertSoundOrdered(String title, int type) {
		run(0);
		// The checked order is removed, so the next call looks at the one after it.
		Intent order = started.remove(started.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), order.getComponent().getClassName());
		String extra = "com.BrimeVik.LDSHymns.SetRingtoneService.";
		assertEquals(title, ((AudioItem) order.getParcelableExtra(extra + "AUDIO_ITEM")).title);
		assertEquals("Audio385760", order.getStringExtra(extra + "AUDIO_FOLDER"));
		// The -1 default makes a missing type fail against any RingtoneManager type.
		assertEquals(type, order.getIntExtra(extra + "RINGTONE_TYPE", -1));
	}

	@Test
	public void setAsASoundAsksForLeaveThenHandsTheTrackToTheRingtoneService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		open();
		longPress(1, "Set as ringtone");
		android.support.v7.app.AlertDialog explained = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request), shown(explained, android.R.id.message));
		explained.getButton(Dialog.BUTTON_POSITIVE).performClick();
		run(0);
		Intent asked = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());

		// Allowed there; then the system asks for the storage permission, under the sound's request code.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(screen.get()).receiveResult(asked, 0, null);
		// The storage request goes out under request code 1, the code the grant below is delivered
		// with.
		assertEquals(1, shadowOf(screen.get()).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.get().onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertSoundOrdered("Evening Hymn", RingtoneManager.TYPE_RINGTONE);

		// With leave given, the other sounds go to the service at once.
		longPress(2, "Set as notification sound");
		assertSoundOrdered("Sabbath Hymn", RingtoneManager.TYPE_NOTIFICATION);
		longPress(3, "Set as alarm sound");
		assertSoundOrdered("Closing Hymn", RingtoneManager.TYPE_ALARM);
	}

	@Test
	@Config(qualifiers = "h300dp")
	public void theListPositionAndThePlayingTrackSurviveRotatingAndLeaving() {
		// A short screen: the list shows two rows at a time.
		open();
		playRow(3);
		// Playing the last row scrolls the list on this short screen, so the first visible
		// position is past zero.
		int position = listPosition();
		assertTrue(position > 0);
		screen.recreate();
		run(0);
		// After the rotation, the same row is first visible.
		assertEquals(position, listPosition());
		assertPlaying(3, "Closing Hymn");

		screen.pause().stop().destroy();
		open();
		assertEquals(position, listPosition());
		assertPlaying(3, "Closing Hymn");
	}

	// Audio385760_PlaylistManager, started with the intents the screen sends.

	private static final String MANAGER = "com.BrimeVik.LDSHymns.Audio385760.PlaylistManager.";
	/**
	 * Extra keys share a PlaylistManager prefix, while actions and broadcasts carry this screen's
	 * class in theirs.
	 */
	private static final String EXTRA = "com.BrimeVik.LDSHymns.PlaylistManager.extra.";
	private static final String FILE = "Audio385760_playlist.json";

	/**
	 * Builds an explicit intent for one manager action; every action carries the file name and a
	 * maximum age of 86400000 ms, which is one day (24 × 60 × 60 × 1000).
	 */
	private Intent manage(String action) {
		return new Intent(MANAGER + "action." + action, null, app, Audio385760_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
	}

	/** Starts the manager as the phone would; its last answer, which must be that broadcast. */
	private Intent answer(Intent intent, String broadcast) throws InterruptedException {
		// answers starts the manager and collects the broadcasts it sent; only the last one is
		// checked.
		List<Intent> told = answers(Audio385760_PlaylistManager.class, intent);
		assertEquals(MANAGER + "broadcast." + broadcast, told.get(told.size() - 1).getAction());
		return told.get(told.size() - 1);
	}

	private PlaylistStatus status() {
		return Audio385760_PlaylistManager.getStatus(app);
	}

	@Test
	public void thePlaylistManagerExpandsSavesAndLoadsThePlaylist() throws Exception {
		// The shell carries only a path, and both the manager and the player start from it before
		// expansion.
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.path = "Audio385760/playlist_845425_483435_385760";
		Audio385760_PlaylistManager.setCurrentPlaylist(shell.build());
		service.setPlaylist(shell.build());
		// EXPAND reads the four resource arrays for files, titles, descriptions and types; with
		// SAVE_AFTER_EXPANDING set, the last broadcast is the save.
		answer(manage("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio385760_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio385760_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio385760_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio385760_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = Audio385760_PlaylistManager.getCurrentPlaylist();
		assertEquals(shell.path, expanded.id);
		// The folder matches the part of the path before the slash.
		assertEquals("Audio385760", expanded.folder);
		assertEquals("Evening Hymn", expanded.getItem(1).title);
		// The stopped player that held the list takes the expanded one.
		assertSame(expanded, service.getPlaylist());
		// A cancel that comes before an expansion ends it as cancelled, with one error.
		assertEquals("[ERROR CANCELLED_EXPANDING]", names(answers(Audio385760_PlaylistManager.class, manage("CANCEL"), manage("EXPAND"))));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

		// Clearing the current playlist makes LOAD read it back from the saved file.
		Audio385760_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(shell.path, answer(manage("LOAD"), "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		// Index 3 is the fourth track's file, so the load brought back the whole expanded list.
		assertEquals("hymn_4.wav", Audio385760_PlaylistManager.getCurrentPlaylist().getUrl(3));

		// A copy older than the age asked for is stale; none at all is not found; nothing to save is an error.
		Audio385760_PlaylistManager.getCurrentPlaylist().timestamp -= 2 * 86400000L;
		answer(manage("SAVE"), "PLAYLIST_SAVED");
		assertEquals("STALE", answer(manage("LOAD"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		app.deleteFile(FILE);
		assertEquals("NOT_FOUND", answer(manage("LOAD"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		Audio385760_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist, SAVE has nothing to write and ends in ERROR.
		answer(manage("SAVE"), "ERROR");
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}
}
