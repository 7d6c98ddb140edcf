/*
 * Drives the podcast list Podcast34456 and its episode screen through the shared driver against
 * three episodes served locally. The list is fetched on the first opening, kept in a JSON file in
 * app storage and reused until its timestamp is over a day old; refresh fetches again, and a
 * failed fetch leaves the shown episodes. Episode tests check details, playback controls,
 * per-episode kept positions, downloads, share and menus. The list runs newest first, so row 0 is
 * episode_3.wav and row 2 is episode_1.wav.
 */
package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the podcast section Podcast34456 and its episode screen, from the home screen,
 * against the stub server serving a small feed (three episodes and a note without audio) and the
 * episodes' files. The services are created, started and bound as the phone would.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast34456Test extends PodcastScreenDriver<Podcast34456, Podcast34456_Episode> {

	/**
	 * Episode files sit at this base as episode_N.wav; share text and cache checks build their
	 * URLs from it.
	 */
	private static final String FEED = "http://localhost:8089/podcast34456/";
	/**
	 * The saved list in app file storage, rewritten by tests to steer the same-day and next-day
	 * paths.
	 */
	private static final String SAVED = "Podcast34456_playlist.json";

	public Podcast34456Test() {
		super(Podcast34456.class, Podcast34456_Episode.class, Podcast34456_PlaylistManager.class, 4, 3);
	}

	@Before
	public void forgetThePlaylist() {
		// setCurrentPlaylist is static, so a list left by one test would otherwise carry into the
		// next.
		Podcast34456_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void theFirstOpeningFetchesTheFeedAndListsItsEpisodesNewestFirst() throws Exception {
		openList();
		assertEquals("Podcast", list.get().getTitle().toString());
		assertEquals("Episode Three", text(row(0), R.id.row_title));
		assertEquals("Episode Two", text(row(1), R.id.row_title));
		assertEquals("Episode One", text(row(2), R.id.row_title));
		assertEquals("Mar 6, 2024", text(row(0), R.id.row_date));
		closeList();
		assertTrue(app.getFileStreamPath(SAVED).exists());
	}

	@Test
	public void theSavedListComesBackTheSameDayAndIsFetchedAgainADayLater() throws Exception {
		openList();
		closeList();
		// The saved copy is marked, so that a list read from it shows.
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(SAVED).toPath()), "UTF-8"));
		// Changing the first title marks the file, so Saved copy on reopening proves the list came
		// from disk and not from the server.
		saved.getJSONArray("items").getJSONObject(0).put("title", "Saved copy");
		Files.write(app.getFileStreamPath(SAVED).toPath(), saved.toString().getBytes("UTF-8"));

		openList();
		assertEquals("Saved copy", text(row(0), R.id.row_title));
		closeList();

		// 86400000 ms is 24 hours; with 60000 ms more, the copy is a minute past a day old, so
		// this opening fetches again. The fetch is asynchronous, hence the await.
		saved.put("timestamp", System.currentTimeMillis() - 86400000L - 60000L);
		Files.write(app.getFileStreamPath(SAVED).toPath(), saved.toString().getBytes("UTF-8"));
		openList();
		await(() -> text(row(0), R.id.row_title).equals("Episode Three"));
	}

	@Test
	public void refreshFetchesAgainWithTheSpinnerAndAFailedFetchKeepsTheList() throws Exception {
		openList();
		// Refresh spins by swapping a ProgressBar in as the item's action view.
		BooleanSupplier spinning = () -> menuItem(list.get(), R.id.refresh).getActionView() instanceof ProgressBar;
		assertFalse(spinning.getAsBoolean());
		// Kept to show that the refresh built new items (assertNotSame), even though the titles
		// are the same.
		AudioItem before = ((AudioListAdapter) rows().getAdapter()).getItem(0);
		((Toolbar) list.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(spinning.getAsBoolean());
		awaitManager();
		await(() -> !spinning.getAsBoolean());
		assertNotSame(before, ((AudioListAdapter) rows().getAdapter()).getItem(0));
		assertEquals("Episode Three", text(row(0), R.id.row_title));

		// With the server closed the refetch fails: the spinner still stops, ERROR_EXPANDING is
		// recorded, and all three episodes stay shown.
		server.close();
		((Toolbar) list.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(spinning.getAsBoolean());
		await(() -> !spinning.getAsBoolean());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast34456_PlaylistManager.readStatus(app));
		assertEquals(3, episodes());
		assertEquals("Episode One", text(row(2), R.id.row_title));
	}

	@Test
	public void aRefreshThatEndsAfterTheListClosesReachesTheStoppedPlayer() throws Exception {
		// The driver gets the manager's static getter to read the current playlist.
		assertARefreshThatEndsAfterTheListClosesReachesTheStoppedPlayer(Podcast34456_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void aTappedEpisodeShowsItsTitleDateDurationAndDescription() throws Exception {
		openList();
		openEpisode(1);
		assertEquals("Episode Two", text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertEquals("Mar 5, 2024", text(episode, R.id.date_text));
		// The feed gives 42 seconds, shown as 0:42 and as a seek bar maximum of 42000 ms.
		assertEquals("0:42", text(episode, R.id.time_total));
		assertEquals("The second story.", text(episode, R.id.description_text));
		assertEquals(42000, seekBar().getMax());

		// Another list that plays leaves the episode shown.
		player.setPlaylist(new Playlist.PlaylistExpander("other", "Other").expand(new String[] {FEED + "episode_1.wav"},
				new String[] {"A"}, new String[] {""}, new String[] {"REMOTE"}).build());
		// Sends the play action with TRACK_INDEX 0 straight to the service's onStartCommand.
		player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.BrimeVik.LDSHymns.extra.TRACK_INDEX", 0), 0, 1);
		run(200);
		assertTrue(player.isPlaying());
		assertEquals("Episode Two", text(episode, R.id.title_text));
	}

	@Test
	public void theEpisodeScreenPlaysPausesSeeksRewindsAndStops() throws Exception {
		openList();
		openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		run(1200);
		assertPlaying(0);
		assertTrue(shows(episode, R.id.pause) && !shows(episode, R.id.play));
		assertEquals("Playing", text(episode, R.id.status_text));
		assertEquals("0:03", text(episode, R.id.time_total));
		assertEquals("0:01", text(episode, R.id.time_current));

		episode.findViewById(R.id.pause).performClick();
		run(200);
		assertTrue(player.isPaused());
		assertTrue(shows(episode, R.id.play) && !shows(episode, R.id.pause));
		assertEquals("Paused", text(episode, R.id.status_text));

		// fromUser true makes this a drag; the screen seeks the paused player to 2000 ms, shown as
		// 0:02.
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 2000, true);
		run(0);
		assertEquals(2000, player.getPosition());
		assertEquals("0:02", text(episode, R.id.time_current));

		tapMenu(episode, R.id.rewind);
		assertEquals(0, player.getPosition());
		assertEquals("0:00", text(episode, R.id.time_current));
		episode.findViewById(R.id.play).performClick();
		run(500);
		assertPlaying(0);

		tapMenu(episode, R.id.stop);
		assertTrue(player.isStopped());
		assertTrue(shows(episode, R.id.play));
	}

	@Test
	public void thePositionReachedIsKeptForEachEpisodeAndPlaybackResumesThere() throws Exception {
		openList();
		// Episode Three is paused about 1.6 s in, then Episode Two plays; going back to Episode
		// Three shows its own kept position, at least 1500 ms, and play resumes there rather than
		// at 0.
		openEpisode(0).findViewById(R.id.play).performClick();
		run(1600);
		episode.findViewById(R.id.pause).performClick();
		run(200);
		openEpisode(1).findViewById(R.id.play).performClick();
		run(500);
		assertPlaying(1);

		openEpisode(0);
		assertEquals("0:01", text(episode, R.id.time_current));
		assertTrue(seekBar().getProgress() >= 1500);
		episode.findViewById(R.id.play).performClick();
		run(200);
		assertPlaying(0);
		assertTrue(player.getPosition() >= 1500);
	}

	@Test
	public void aPausedEpisodeShowsAndResumesItsKeptPositionAfterARestart() throws Exception {
		// Row 1 is Episode Two, whose file is episode_2.wav.
		assertThePausedPositionOutlivesARestart(1, FEED + "episode_2.wav");
	}

	@Test
	public void theEpisodeScreenDownloadsCancelsAndDeletes() throws Exception {
		openList();
		// Row 2 is Episode One, so the download is episode_1.wav.
		openEpisode(2);
		assertTrue(menuItem(episode, R.id.download).isVisible());
		assertFalse(menuItem(episode, R.id.delete).isVisible());
		tapMenu(episode, R.id.download);
		String url = FEED + "episode_1.wav";
		await(() -> cache.isCached(url));
		assertEquals("Downloaded", text(episode, R.id.status_text));
		assertFalse(menuItem(episode, R.id.download).isVisible());
		assertTrue(menuItem(episode, R.id.delete).isVisible());
		File file = new File(cache.getFilePath(url));
		assertTrue(file.exists());

		tapMenu(episode, R.id.delete);
		await(() -> !file.exists() && "Deleted".equals(text(episode, R.id.status_text)));
		assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
		assertTrue(menuItem(episode, R.id.download).isVisible());

		// A download that is on its way can be cancelled.
		CountDownLatch rest = serveSlowly();
		tapMenu(episode, R.id.download);
		await(() -> text(episode, R.id.status_text).equals("Downloading"));
		assertTrue(menuItem(episode, R.id.cancel_download).isVisible());
		tapMenu(episode, R.id.cancel_download);
		rest.countDown();
		await(() -> "Download cancelled".equals(text(episode, R.id.status_text)));
		assertFalse(cache.isCached(url));
	}

	@Test
	public void inDownloadModePlayDownloadsTheEpisodeFirstAndThenPlaysIt() throws Exception {
		// commit writes the preference at once, before the list reads it; in DOWNLOAD mode, play
		// starts FileDownloader first and the player uses the cached file.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		openList();
		openEpisode(1).findViewById(R.id.play).performClick();
		assertEquals(FileDownloader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		await(() -> player.isPlaying());
		assertPlaying(1);
		assertTrue(cache.isCached(FEED + "episode_2.wav"));
		assertFalse("plays the downloaded copy", player.isStreaming());
	}

	@Test
	public void theEpisodeScreenSharesGoesToTheCurrentTrackAndOpensSettings() throws Exception {
		openList();
		openEpisode(0).findViewById(R.id.play).performClick();
		run(200);
		tapMenu(episode, R.id.share);
		// The episode screen's share text gives the title, then the episode's details and date in
		// parentheses, then its file URL.
		assertEquals("Listening to Episode Three (Ann Lee, Hymn Stories, Mar 6, 2024) " + FEED + "episode_3.wav",
				shared(episode).getStringExtra(Intent.EXTRA_TEXT));

		openEpisode(1);
		// Opened on Episode Two, goto_current_track switches to the one playing, Episode Three.
		tapMenu(episode, R.id.goto_current_track);
		assertEquals("Episode Three", text(episode, R.id.title_text));

		tapMenu(episode, R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressingAnEpisodeOffersWhatItsStateAllows() throws Exception {
		openList();
		Podcast34456 screen = list.get();
		// With null, longPress only reads the options; with a label it also picks one, returning
		// the options offered. A row that is neither playing nor downloaded offers these four.
		assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), longPress(screen, row(1), null));
		longPress(screen, row(1), "Stream");
		run(500);
		assertPlaying(1);
		// The playback notification opens the episode that plays.
		assertEquals("Episode Two", text(openFromNotification(), R.id.title_text));
		// Once the row plays, Pause, Stop and Rewind join the options.
		assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Pause", "Stop", "Rewind", "Share"),
				longPress(screen, row(1), "Pause"));
		assertTrue(player.isPaused());
		longPress(screen, row(1), "Rewind");
		assertEquals(0, player.getPosition());
		longPress(screen, row(1), "Stop");
		assertTrue(player.isStopped());

		longPress(screen, row(2), "Download");
		await(() -> cache.isCached(FEED + "episode_1.wav"));
		assertEquals("Downloaded", text(row(2), R.id.row_status));
		// A downloaded row offers Play and Delete in place of the download and stream choices;
		// playing it adds Pause, Stop and Rewind.
		assertEquals(Arrays.asList("Play", "Delete", "Share"), longPress(screen, row(2), "Play"));
		assertPlaying(2);
		assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete", "Share"), longPress(screen, row(2), "Delete"));
		await(() -> !cache.isCached(FEED + "episode_1.wav"));

		longPress(screen, row(0), "Download and play");
		// Download and play fetches the file first, so the test waits until row 0 plays from index
		// 0.
		await(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 0);
		assertTrue(cache.isCached(FEED + "episode_3.wav"));

		longPress(screen, row(0), "Share");
		assertTrue(shared(screen).getStringExtra(Intent.EXTRA_TEXT).endsWith("episode_3.wav"));
	}

	@Test
	public void theListMenuSharesGoesToTheCurrentTrackRepeatsOpensSettingsAndStops() throws Exception {
		Podcast34456 screen = openList();
		tapMenu(screen, R.id.share);
		// With nothing playing, the list shares its own title.
		assertEquals("Listening to Podcast", shared(screen).getStringExtra(Intent.EXTRA_TEXT));
		tapMenu(screen, R.id.goto_current_track);
		assertEquals("No track is playing in this list.", ShadowToast.getTextOfLatestToast());

		longPress(screen, row(2), "Stream");
		tapMenu(screen, R.id.share);
		// The list's share text has the title and URL only, without the details in parentheses
		// that the episode screen adds.
		assertEquals("Listening to Episode One " + FEED + "episode_1.wav", shared(screen).getStringExtra(Intent.EXTRA_TEXT));
		tapMenu(screen, R.id.goto_current_track);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast34456_Episode.class.getName(), started.getComponent().getClassName());
		// goto_current_track opens the episode screen at the playing index, 2 for row 2.
		assertEquals(2, started.getIntExtra("TRACK_INDEX", -1));

		// Each repeat item sets the player's repeat mode.
		tapMenu(screen, R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		tapMenu(screen, R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		tapMenu(screen, R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());

		tapMenu(screen, R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		tapMenu(screen, R.id.stop);
		assertTrue(player.isStopped());
	}
}
