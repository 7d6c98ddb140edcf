/*
 * Exercises one hymn-list screen under Robolectric, opening it through the AudioScreenDriver base
 * and using the screen, service, app, asset and pages it provides. Each test taps rows, buttons
 * and menu items, then checks the shown text, the service's state and the intents sent out.
 * Playback checks follow calls to run with a set number of milliseconds; the tracks are three
 * seconds long, so run(3000) carries one to its end. The last part leaves the screen aside and
 * feeds a stream-status task pages from a local stub server, with Told recording what the task
 * reports.
 */
package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the Audio382713 list, driven from the screen with AudioService bound and started as the phone would;
 * the stream-status rules of its track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio382713Test extends AudioScreenDriver<Audio382713> {

	public Audio382713Test() {
		super(Audio382713.class);
	}

	@Test
	public void theHomeScreenOpensTheSectionWithItsTracks() {
		// Home-screen entry 0 leads here; before any tap the player panel reads "No track", so
		// nothing plays on arrival.
		openFromHome(0);

		assertEquals("Hymns", screen.get().getTitle().toString());
		// The section holds three tracks; rows count from zero, so rowTitle(2) is the third.
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Hymn Three", rowTitle(2));
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void aTappedTrackPlaysWithItsTitleTimesAndRow() {
		open();
		playRow(1);
		// One second into the three-second track, the clock reads 0:01 and the total reads 0:03.
		run(1000);

		assertPlaying(1, "Hymn Two");
		assertEquals("0:03", text(R.id.time_total));
		assertEquals("0:01", text(R.id.time_current));
		SeekBar seekBar = (SeekBar) screen.get().findViewById(R.id.seekbar);
		// The seek bar's range is the track length in milliseconds, so 0:03 gives a max of 3000.
		assertEquals(3000, seekBar.getMax());
		run(1000);
		// Two seconds have run, so progress should be near 2000; the 1900 floor lets the bar trail
		// the player by up to 100 ms.
		assertTrue(seekBar.getProgress() >= 1900);
		assertEquals("0:02", text(R.id.time_current));
		// Only the playing row carries a state; the other rows have none at all, not an empty
		// label.
		assertEquals(null, rowState(0));

		// In the foreground, with a notification that opens this screen.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The pending intent is read back to the intent it wraps, to check which screen it starts
		// and the fromNotification flag it sets.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio382713.class.getName(), opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void aTrackAskedForAtLaunchPlaysAndARotationDoesNotRestartIt() {
		assertTheTrackAskedForAtLaunchPlaysOnce(2, "Hymn Three");
	}

	@Test
	public void pausePlayPreviousNextAndStop() {
		open();
		playRow(0);
		run(1000);
		// Pausing keeps the track loaded: the play button replaces pause and the row is labelled
		// Paused.
		tap(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shows(R.id.play) && !shows(R.id.pause));
		assertEquals("Paused", rowState(0));

		// Two more seconds pass while paused; the position check after resuming shows that
		// playback went on from about one second, not from the start.
		run(2000);
		tap(R.id.play);
		assertPlaying(0, "Hymn One");
		assertTrue(service.getPosition() >= 1000);

		tap(R.id.next);
		assertPlaying(1, "Hymn Two");
		// From row 1, next goes to row 2, the last; prev then steps back, so row 1 plays again.
		tap(R.id.next);
		tap(R.id.prev);
		assertPlaying(1, "Hymn Two");

		// Stop comes from the options menu; it clears the row's state and takes the service out of
		// the foreground.
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(shows(R.id.play) && !shows(R.id.pause));
		assertEquals(null, rowState(1));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void draggingTheSeekBarMovesPlayback() {
		open();
		playRow(2);
		SeekBar seekBar = (SeekBar) screen.get().findViewById(R.id.seekbar);
		// Calling the listener with fromUser true is what a drag by the user does; run(0) lets the
		// seek and the clock update happen before the checks.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		run(0);

		assertTrue(service.getPosition() >= 2000);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatModesShowTellAndAreKept() {
		open();
		ImageView play = (ImageView) screen.get().findViewById(R.id.play);
		ImageView shuffle = (ImageView) screen.get().findViewById(R.id.indicator_shuffle);
		// The shuffle indicator has the play button's tint only while shuffle is on, so comparing
		// the two color filters reads the mode off the screen.
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEveryTappedTrackPlaysTheWholeListShuffled();
		// The menu item sets shuffle off directly, without cycling through the indicator.
		shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_off);
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

		// Repeat one: a track that ends plays again.
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		playRow(0);
		// The tapped track reaches its end within these three seconds, and the repeat rule chooses
		// what follows.
		run(3000);
		assertPlaying(0, "Hymn One");

		// Repeat all: after the last track comes the first.
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		// Row 2 is the last of the three rows.
		playRow(2);
		run(3000);
		assertPlaying(0, "Hymn One");

		// Repeat off: the list ends after its last track.
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		playRow(2);
		run(3000);
		// When the last track ends with repeat off, the service is stopped, not paused on row 2.
		assertTrue(service.isStopped());

		// Both modes are set from the menu and the screen is then destroyed; after reopening, the
		// indicators must show the kept values.
		shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_on);
		screen.pause().stop().destroy();
		open();
		shuffle = (ImageView) screen.get().findViewById(R.id.indicator_shuffle);
		assertEquals(((ImageView) screen.get().findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
		// The repeat indicator cycles off, one, all, off; a tap giving "Repeat is off" shows that
		// the kept mode was repeat all.
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotatingOrReopeningKeepsThePlayingTrack() {
		open();
		playRow(2);
		// recreate rebuilds the screen as a rotation does; the same track must still be playing,
		// not restarted or stopped.
		screen.recreate();
		run(0);
		assertPlaying(2, "Hymn Three");

		// Destroying the screen leaves the track playing; reopening must show it again from the
		// service.
		screen.pause().stop().destroy();
		open();
		assertPlaying(2, "Hymn Three");
	}

	@Test
	public void trackInfoShowsTheTagsAndStaysOpenOnRotation() throws Exception {
		// Tags are stubbed for the driver's asset; the title and description still come from the
		// list, as the checks below show.
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Choir");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1985");
		open();
		// Row 1's long-press menu asks for Track info, which fetches the tags before the dialog
		// appears.
		longPress(1, "Track info");

		Dialog info = infoDialog();
		assertTrue(info.isShowing());
		assertEquals("Hymn Two", shown(info, R.id.title_text));
		assertEquals("The Choir", shown(info, R.id.artist_text));
		assertEquals("1985", shown(info, R.id.year_text));
		assertEquals("The second hymn.", shown(info, R.id.description_text));
		// No album tag and no stream: those sections are hidden, headings too.
		assertNull(shown(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertNull(shown(info, R.id.shoutcast_text));

		screen.recreate();
		run(0);
		// Robolectric does not bring managed dialogs back: do what the system does on a rotation.
		screen.get().showDialog(2);
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("The Choir", shown(info, R.id.artist_text));
		((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
		run(0);
		assertFalse(info.isShowing());
	}

	@Test
	public void unreadableTagsLeaveOutTheirSectionsAndALostAnswerIsToldInAToast() throws Exception {
		// Reading tags throws, as it would for a file that is not audio; the dialog must still
		// open with what the list knows.
		ShadowMediaMetadataRetriever.addException(asset, new IllegalArgumentException("not audio"));
		open();
		longPress(0, "Track info");
		Dialog info = infoDialog();
		assertEquals("Hymn One", shown(info, R.id.title_text));
		assertNull(shown(info, R.id.artist_text));
		// A missing tag hides its heading as well as its text, as the year section shows.
		assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
		assertEquals("The first hymn.", shown(info, R.id.description_text));

		// As when the system brings the progress dialog back after the request it waited for was lost.
		screen.get().showDialog(3);
		run(0);
		// With no request behind it, the progress dialog dismisses itself and is gone by its id
		// rather than left open.
		assertNull(shadowOf(screen.get()).getDialogById(3));
		assertEquals("Could not get the track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrackFromTheLongPressMenuAndThePlayingOneFromTheMenu() {
		open();
		// Share from a row's long press sends a plain-text intent naming that row's track.
		longPress(0, "Share");
		Intent sent = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("Listening to Hymn One", sent.getStringExtra(Intent.EXTRA_TEXT));

		playRow(2);
		// Share from the options menu names the playing track, here row 2, not the row
		// long-pressed before.
		shadowOf(screen.get()).clickMenuItem(R.id.share);
		sent = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Hymn Three", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsRingtoneAsksForTheSettingsThenMakesTheTrackTheDefaultSound() throws Exception {
		// Storage is reported mounted and the write-settings app op refused, so the screen must
		// explain first and then ask.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		open();
		longPress(1, "Set as ringtone");

		// The screen explains, then opens the system's permission screen for this app.
		android.support.v7.app.AlertDialog explained = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.write_settings_permission_request), shown(explained, android.R.id.message));
		explained.getButton(Dialog.BUTTON_POSITIVE).performClick();
		run(0);
		// The system settings screen is opened for this package alone, named by a package: URI.
		Intent asked = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
		assertEquals(Uri.parse("package:com.BrimeVik.LDSHymns"), asked.getData());

		// Allowed there; then the storage permission as the system asks for it.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		// The result code passed back is 0; the screen goes on because the app op now reads
		// allowed, not because of that result.
		shadowOf(screen.get()).receiveResult(asked, 0, null);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Request code 1 is the code the screen used for the storage request; the grant is
		// delivered as the system would.
		screen.get().onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });

		// The screen only queues an intent for SetRingtoneService; the test builds and starts that
		// service itself, then polls until a default ringtone appears.
		Intent order = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), order.getComponent().getClassName());
		Robolectric.buildService(SetRingtoneService.class, order).create().startCommand(0, 1);
		await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

		// The default ringtone is the track's copy in the media store's ringtones folder.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (Cursor entry = app.getContentResolver().query(ringtone, null, null, null, null)) {
			assertTrue(entry.moveToFirst());
			assertEquals("Hymn Two", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
			assertEquals(Environment.DIRECTORY_RINGTONES, entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
		}
		try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
				InputStream bundled = app.getAssets().open("Audio382713/hymn_2.wav")) {
			// Row 1 is the second track, hymn_2.wav in the asset folder; the media store's copy
			// must match it byte for byte.
			assertArrayEquals(ByteStreams.toByteArray(bundled), ByteStreams.toByteArray(copy));
		}
		// Only the ringtone type was set, so the alarm default stays empty.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	/** What the stream-status task told its listener. */
	private static final class Told implements MetadataFetchTask.FetchListener {
		StreamMetadata metadata;
		String badUrl;
		int error;

		@Override
		public void onMetadataLoaded(StreamMetadata metadata) {
			this.metadata = metadata;
		}

		@Override
		public void onError(String url, int error) {
			this.badUrl = url;
			this.error = error;
		}
	}

	/**
	 * Runs the task on one URL and waits until it reports metadata; the wait also ends on failure,
	 * because the task then hands over StreamMetadata.empty() along with its error.
	 */
	private Told fetchStatus(String url) throws Exception {
		Told told = new Told();
		new MetadataFetchTask(told).execute(url);
		await(() -> told.metadata != null);
		return told;
	}

	/** Track info on a live station, as the long-press menu asks for it; the dialog once the screen answers. */
	private Dialog trackInfo(Audio382713 list, AudioItem station) throws InterruptedException {
		// The system prepares the info dialog on every show; Robolectric only when it makes it.
		list.removeDialog(2);
		// pendingInfoItem is the item the progress dialog works on; it must be set before
		// showDialog(3), as the menu's choice would set it.
		list.pendingInfoItem = station;
		list.showDialog(3);
		return infoDialog();
	}

	@Test
	public void aStationsStatusPageIsShownOrReportedAndABadOneIsNotAskedAgain() throws Exception {
		// The stub server serves files from the pages folder; for this stream, the status the task
		// fetches is the page 7.html on the same host.
		String stream = "http://localhost:" + StubFileServer.PORT + "/live";
		AudioItem station = new AudioItem(stream, "Live", null, AudioItem.TrackType.STREAM);
		Path page = pages.getRoot().toPath().resolve("7.html");
		// The dialog reads the fields in order: 12 listeners, 1 for online, 40 most so far, 500
		// room, 9 unique, 128 kbit/s, then the song now playing.
		byte[] status = "<html><body>12,1,40,500,9,128,Abide With Me</body></html>".getBytes("UTF-8");
		Audio382713 list = open();
		try (StubFileServer server = new StubFileServer(pages.getRoot())) {
			Files.write(page, status);
			Dialog info = trackInfo(list, station);
			// The station's title, then a blank line, then the song from the status line.
			assertEquals("Live\n\nAbide With Me", shown(info, R.id.title_text));
			assertEquals("The stream is online.\nListeners: 12 (9 unique)\nMost listeners so far: 40\n"
					+ "Room for listeners: 500\nBitrate: 128 kbit/s", shown(info, R.id.shoutcast_text));

			// A page that is no status line, or none: the stream's address is told, then no status.
			Files.write(page, "<html><body>Not here</body></html>".getBytes("UTF-8"));
			Told told = fetchStatus(stream);
			assertEquals(stream, told.badUrl);
			assertEquals(MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE, told.error);
			// The check is identity, not equality: a failure hands over the shared empty instance.
			assertTrue(told.metadata == StreamMetadata.empty());
			Files.delete(page);
			// With the page deleted, the server still answers, which gives a different error from
			// a page that is not a status line.
			assertEquals(MetadataFetchTask.ERROR_NO_PAGE, fetchStatus(stream).error);

			// The screen keeps that stream as lastFailedUrl, and its page is not asked again.
			assertNull(shown(trackInfo(list, station), R.id.shoutcast_text));
			assertEquals(stream, list.lastFailedUrl);
			Files.write(page, status);
			// Even with a good page back, the stored failure keeps the screen from asking again,
			// so the status stays absent.
			assertNull(shown(trackInfo(list, station), R.id.shoutcast_text));
		}
		// Once the try block has closed the server, nothing listens on the port, which gives the
		// no-connection error.
		assertEquals(MetadataFetchTask.ERROR_NO_CONNECTION, fetchStatus(stream).error);
	}
}
