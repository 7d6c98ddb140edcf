/*
 * Tests the Radio242051 station list through AudioScreenDriver, which supplies screen, service,
 * run, tap, longPress and answers. Before each test, every station stream is registered with
 * ShadowMediaPlayer as an hour long. The tests cover opening from home, play, pause and stop, and
 * the track-info dialog built from a status page served by StubFileServer. They also cover share,
 * what survives rotation, and the LOAD, EXPAND and SAVE intents of Radio242051_PlaylistManager,
 * checked through the broadcasts it sends back.
 */
package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the Radio242051 station list, driven from the screen with AudioService bound and started as the
 * phone would and the stub server serving the stations' status page; its playlist manager's intents.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio242051Test extends AudioScreenDriver<Radio242051> {

	/**
	 * The stream URLs in row order, so index i is the URL of row i.
	 */
	private final String[] streams = app.getResources().getStringArray(R.array.Radio242051_track_files);

	public Radio242051Test() {
		super(Radio242051.class);
	}

	@Before
	public void liveStreams() {
		// A live stream: an hour long as the player sees it, ready after 0.1 s.
		for (String stream : streams) {
			// Media info is registered per data source, so only these URLs get the hour-long
			// length.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 100));
		}
	}

	@Override
	void assertPlaying(int position, String title) {
		super.assertPlaying(position, title);
		// Besides the driver's checks, the player type and the current item's URL must match the
		// tapped row.
		assertEquals(3, service.playerType);
		assertEquals(streams[position], service.getCurrentItem().url);
	}

	/** Long-press, Track info: the progress dialog, then the info dialog in its place. */
	private Dialog trackInfo(int position) throws InterruptedException {
		// The system prepares the info dialog on every show; Robolectric only when it makes it.
		screen.get().removeDialog(Radio242051.DIALOG_TRACK_INFO);
		longPress(position, "Track info");
		return infoDialog();
	}

	@Test
	public void theHomeScreenOpensTheStationList() {
		// Row 3 of the home list opens this screen.
		openFromHome(3);

		assertEquals("Radio", screen.get().getTitle().toString());
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Choir Radio", rowTitle(1));
		assertTrue(shows(R.id.play) && shows(R.id.stop) && !shows(R.id.pause));
	}

	@Test
	public void aTappedStationPlaysAndPlayPauseAndStopWork() {
		open();
		playRow(1);
		run(1000);
		assertPlaying(1, "Choir Radio");
		assertEquals("0:01", text(R.id.time_current));

		tap(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shows(R.id.play) && !shows(R.id.pause));
		assertEquals("Paused", rowState(1));
		tap(R.id.play);
		assertPlaying(1, "Choir Radio");

		tap(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(shows(R.id.play) && !shows(R.id.pause));
		assertEquals("0:00", text(R.id.time_current));
		// After stop the row shows no state text at all.
		assertNull(rowState(1));

		tap(R.id.play);
		assertPlaying(1, "Choir Radio");
		// The menu's stop works as the button does.
		menu(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void trackInfoShowsTheStationServersStatus() throws Exception {
		open();
		// The served folder is the radio resource folder; station 0's status page is its 7.html.
		try (StubFileServer server = new StubFileServer(new File(getClass().getResource("/radio").toURI()))) {
			Dialog info = trackInfo(0);
			assertEquals("Hymn Radio\n\nAbide With Me", shown(info, R.id.title_text));
			assertEquals("The stream is online.\nListeners: 12 (9 unique)\nMost listeners so far: 40\n"
					+ "Room for listeners: 500\nBitrate: 128 kbit/s", shown(info, R.id.shoutcast_text));
			assertEquals("Hymns all day.", shown(info, R.id.description_text));
			// A field with no value is left out and reads as null.
			assertNull(shown(info, R.id.artist_text));
		}
	}

	@Test
	public void aBadStatusPageIsLeftOutAndNotAskedForAgainOnThatStation() throws Exception {
		File page = new File(pages.getRoot(), "7.html");
		// pages is a folder from the driver; here its 7.html lacks the status content.
		Files.write(page.toPath(), "<html><body>Not here</body></html>".getBytes("UTF-8"));
		open();
		try (StubFileServer server = new StubFileServer(pages.getRoot())) {
			Dialog info = trackInfo(0);
			assertEquals("Hymn Radio", shown(info, R.id.title_text));
			assertNull(shown(info, R.id.shoutcast_text));
			assertEquals("Hymns all day.", shown(info, R.id.description_text));
			// The screen records the stream whose status page failed.
			assertEquals(streams[0], screen.get().lastFailedUrl);

			// The page is good now, but that station's is not asked for again, after a rotation either.
			Files.copy(getClass().getResourceAsStream("/radio/7.html"), page.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Recreating checks that this record survives rotation. Station 0 is then still shown
			// without status even though its page is now good, while station 1 still gets its
			// status.
			screen.recreate();
			run(0);
			assertNull(shown(trackInfo(0), R.id.shoutcast_text));
			assertEquals("Choir Radio\n\nAbide With Me", shown(trackInfo(1), R.id.title_text));
		}
	}

	@Test
	public void shareSendsTheStationFromTheLongPressMenuAndThePlayingOneFromTheMenu() {
		open();
		longPress(0, "Share");
		Intent sent = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		// The text is "Listening to ", the title, a space and the stream URL.
		assertEquals("Listening to Hymn Radio " + streams[0], sent.getStringExtra(Intent.EXTRA_TEXT));

		playRow(2);
		// The menu's share sends the playing station, row 2, not a long-pressed one.
		shadowOf(screen.get()).clickMenuItem(R.id.share);
		sent = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals("Listening to Talk Radio " + streams[2], sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(qualifiers = "w320dp-h200dp")
	public void theListPositionAndThePlayingStationSurviveRotatingAndLeaving() {
		open();
		playRow(2);
		int top = listPosition();
		assertTrue(top > 0);

		screen.recreate();
		run(0);
		assertPlaying(2, "Talk Radio");
		// After destroying and reopening, the scroll position is restored and the service is still
		// playing row 2.
		screen.pause().stop().destroy();
		open();
		assertEquals(top, listPosition());
		assertPlaying(2, "Talk Radio");
	}

	/** Starts the playlist manager with an intent as the screen sends it; the broadcasts it answers with. */
	private String manage(String action) throws InterruptedException {
		String extra = "com.BrimeVik.LDSHymns.PlaylistManager.extra.";
		// MAX_AGE_MILLISECS of 86400000 ms is 24 hours. SAVE_AFTER_EXPANDING makes EXPAND also
		// save, which is why it answers with two broadcasts.
		Intent intent = new Intent(Radio242051_PlaylistManager.getActionPrefix() + "action." + action, null, app,
				Radio242051_PlaylistManager.class)
				.putExtra(extra + "FILENAME", "Radio242051_playlist.json").putExtra(extra + "MAX_AGE_MILLISECS", 86400000L)
				.putExtra(extra + "FILES_RES_ID", R.array.Radio242051_track_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.Radio242051_track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Radio242051_track_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Radio242051_track_types)
				.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
		// answers delivers the intent and collects the broadcasts sent in reply; names turns them
		// into text such as "[PLAYLIST_LOADED]".
		return names(answers(Radio242051_PlaylistManager.class, intent));
	}

	@Test
	public void thePlaylistManagerExpandsSavesAndLoadsTheStations() throws Exception {
		// Nothing is saved yet, so LOAD reports not loaded with NOT_FOUND.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", manage("LOAD"));

		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.path = "Radio242051/radio_playlist_845425_483435_242051";
		// The manager and the stopped player each get a playlist with only this id and no
		// stations, built from the path alone.
		Radio242051_PlaylistManager.setCurrentPlaylist(shell.build());
		service.setPlaylist(shell.build());
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", manage("EXPAND"));
		// The stopped player that held the stations takes the expanded list.
		assertSame(Radio242051_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
		Radio242051_PlaylistManager.setCurrentPlaylist(null);
		// With the in-memory playlist cleared, LOAD has to read the file that EXPAND saved.
		assertEquals("[PLAYLIST_LOADED]", manage("LOAD"));
		Playlist loaded = Radio242051_PlaylistManager.getCurrentPlaylist();
		assertEquals(shell.path, loaded.id);
		assertEquals("Talk Radio", loaded.getItem(2).title);
		assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(2).type);
		// A playlist that was just saved reads as FRESH.
		assertEquals(PlaylistStatus.FRESH, Radio242051_PlaylistManager.readStatus(app));

		Radio242051_PlaylistManager.setCurrentPlaylist(null);
		// SAVE with no current playlist answers ERROR with ERROR_SAVING.
		assertEquals("[ERROR ERROR_SAVING]", manage("SAVE"));
	}
}
