/*
 * Robolectric tests that drive Audio382713_PlaylistManager with the intents that action and load
 * build. They check the broadcast it answers with, its status, the shared current playlist, the
 * playlist file in app storage and an AudioService's playlist. send keeps every answer in
 * received, so later assertions can also look at earlier broadcasts.
 */
package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio382713_PlaylistManager answers the LOAD, EXPAND and SAVE intents that the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class Audio382713PlaylistManagerTest {

	private static final String PREFIX = "com.BrimeVik.LDSHymns.Audio382713.PlaylistManager.";
	private static final String EXTRA = "com.BrimeVik.LDSHymns.PlaylistManager.extra.";
	private static final String FILE = "Audio382713_playlist.json";
	/**
	 * One day in milliseconds, the max age that the loads use.
	 */
	private static final long DAY = 86400000L;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast from the latest send; it is replaced on each call.
	 */
	private List<Intent> received;

	/** Starts the manager with an intent as the phone would; its last answer, which must be that broadcast. */
	private Intent send(Intent intent, String answer) throws InterruptedException {
		// AudioScreenDriver gets the service class and the intent and returns the broadcasts that
		// followed. An empty list fails on the index below with an IndexOutOfBoundsException.
		received = AudioScreenDriver.answers(Audio382713_PlaylistManager.class, intent);
		assertEquals(PREFIX + "broadcast." + answer, received.get(received.size() - 1).getAction());
		return received.get(received.size() - 1);
	}

	private Intent action(String name) {
		// Every request names the same file, so one test's saves are what its loads read.
		return new Intent(PREFIX + "action." + name, null, app, Audio382713_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE);
	}

	private Intent load(long maxAge) {
		return action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private static PlaylistStatus status() {
		return Audio382713_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
	}

	@Test
	public void expandBuildsThePlaylistFromTheArraysAndSavesIt() throws Exception {
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.path = "Audio382713/playlist_845425_483435_382713";
		Audio382713_PlaylistManager.setCurrentPlaylist(shell.build());
		// A stopped player holding the old copy takes the expanded one, and the copy loaded later.
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		player.setPlaylist(shell.build());
		// With SAVE_AFTER_EXPANDING set, the last answer expected is PLAYLIST_SAVED.
		Intent expanded = send(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio382713_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio382713_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio382713_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio382713_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_SAVED");

		// The first answer carries the playlist id, which equals the shell's path.
		assertEquals(shell.path, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist playlist = Audio382713_PlaylistManager.getCurrentPlaylist();
		// The three tracks come from the resource arrays; index 1 is the second track, "Hymn Two".
		assertEquals(3, playlist.size());
		assertEquals("Hymn Two", playlist.getItem(1).title);
		assertEquals("Audio382713", playlist.folder);
		assertTrue(app.getFileStreamPath(FILE).length() > 0);
		// assertSame requires the stopped player to hold the very object the manager now has, not
		// an equal copy.
		assertSame(playlist, player.getPlaylist());

		// With the current playlist cleared and the player given the old copy again, only the load
		// below can give either of them the saved playlist.
		Audio382713_PlaylistManager.setCurrentPlaylist(null);
		player.setPlaylist(shell.build());
		send(load(DAY), "PLAYLIST_LOADED");
		// FRESH because the file was saved moments ago, well inside the one-day max age.
		assertEquals(PlaylistStatus.FRESH, status());
		// Only equality is checked here, not identity.
		assertEquals(Audio382713_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
		// getUrl(2) is the file name of the third track from the resources.
		assertEquals("hymn_3.wav", Audio382713_PlaylistManager.getCurrentPlaylist().getUrl(2));
	}

	@Test
	public void loadTellsOfAMissingAStaleAndABrokenFile() throws Exception {
		// With no file, the load answers PLAYLIST_NOT_LOADED and its STATUS extra says NOT_FOUND.
		app.deleteFile(FILE);
		assertEquals("NOT_FOUND", send(load(DAY), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// The saved copy keeps the time the playlist was made: two days ago is stale after one.
		Playlist old = new Playlist.PlaylistExpander("Audio382713/old", "Old")
				.expand(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"ASSET"}).build();
		// Now minus 172800000 ms against a max age of 86400000 ms, so the load below finds it
		// STALE.
		old.timestamp = System.currentTimeMillis() - 2 * DAY;
		Audio382713_PlaylistManager.setCurrentPlaylist(old);
		send(action("SAVE"), "PLAYLIST_SAVED");
		assertEquals("STALE", send(load(DAY), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// A load intent such as the player's never finds it stale.
		send(Audio382713_PlaylistManager.createLoadIntent(app, FILE), "PLAYLIST_LOADED");
		assertEquals(old.timestamp, Audio382713_PlaylistManager.getCurrentPlaylist().timestamp);

		// Overwriting the file with text that is not a playlist makes the next load fail with
		// ERROR_LOADING.
		try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("no playlist".getBytes("UTF-8"));
		}
		assertEquals("ERROR_LOADING", send(load(DAY), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		Audio382713_PlaylistManager.setCurrentPlaylist(null);
		// Saving with no current playlist answers ERROR and leaves the status at ERROR_SAVING.
		assertNotNull(send(action("SAVE"), "ERROR"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}
}
