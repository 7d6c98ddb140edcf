/*
 * Drives the podcast list Podcast34464 and its episode screen through the shared driver against
 * two episodes served locally, newest first, so row 0 is practice_2.wav and row 1 is
 * practice_1.wav. It covers the same-day reuse of the saved JSON list, the refetch a day later or
 * on refresh, playback, kept positions, downloads, share, menus and long-press options. The last
 * test drives the track info dialogs directly: it sets the item the screen should look up, shows
 * the progress dialog and waits for the screen to swap it for the info dialog, whose fields show
 * tags, the item's own text or nothing.
 */
package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the podcast section Podcast34464 and its episode screen, from the home screen,
 * against the stub server serving a feed of two episodes and their files; and its track info
 * through its four helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast34464Test extends PodcastScreenDriver<Podcast34464, Podcast34464_Episode> {

	/**
	 * Episode files sit here as practice_N.wav.
	 */
	private static final String FEED = "http://localhost:8089/podcast34464/";
	/**
	 * The saved list in app file storage; the tests mark and backdate it.
	 */
	private static final String SAVED = "Podcast34464_playlist.json";

	public Podcast34464Test() {
		super(Podcast34464.class, Podcast34464_Episode.class, Podcast34464_PlaylistManager.class, 5, 2);
	}

	@Before
	public void forgetThePlaylist() {
		// setCurrentPlaylist is static; clearing it keeps one test's playlist out of the next.
		Podcast34464_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Overwrites the saved list with the given JSON as UTF-8 text, bypassing the screen.
	 */
	private void writeSaved(JSONObject saved) throws Exception {
		Files.write(app.getFileStreamPath(SAVED).toPath(), saved.toString().getBytes("UTF-8"));
	}

	@Test
	public void theFeedIsListedKeptForTheDayAndFetchedAgainADayLaterOrOnRefresh() throws Exception {
		openList();
		assertEquals("Second Podcast", list.get().getTitle().toString());
		assertEquals("Practice Two", text(row(0), R.id.row_title));
		assertEquals("Practice One", text(row(1), R.id.row_title));
		closeList();
		// The saved copy is marked, so that a list read from it shows.
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(SAVED).toPath()), "UTF-8"));
		// Saved copy on reopening proves this opening read the file, not the server.
		saved.getJSONArray("items").getJSONObject(0).put("title", "Saved copy");
		writeSaved(saved);
		openList();
		assertEquals("Saved copy", text(row(0), R.id.row_title));

		// Refresh shows a ProgressBar as the item's action view while it fetches; it must bring
		// back the server's Practice Two over the marked copy.
		BooleanSupplier spinning = () -> menuItem(list.get(), R.id.refresh).getActionView() instanceof ProgressBar;
		((Toolbar) list.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(spinning.getAsBoolean());
		awaitManager();
		await(() -> !spinning.getAsBoolean());
		assertEquals("Practice Two", text(row(0), R.id.row_title));
		closeList();

		// Backdated by 24 hours (86400000 ms) plus a minute (60000 ms), the copy is stale, so the
		// next opening fetches; the await covers the asynchronous fetch.
		saved.put("timestamp", System.currentTimeMillis() - 86400000L - 60000L);
		writeSaved(saved);
		openList();
		await(() -> text(row(0), R.id.row_title).equals("Practice Two"));
	}

	@Test
	public void aRefreshThatEndsAfterTheListClosesReachesTheStoppedPlayer() throws Exception {
		// The driver reads the current playlist through the manager's static getter.
		assertARefreshThatEndsAfterTheListClosesReachesTheStoppedPlayer(Podcast34464_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void aTappedEpisodeShowsItselfAndPlaysPausesSeeksRewindsAndStops() throws Exception {
		openList();
		openEpisode(1);
		assertEquals("Practice One", text(episode, R.id.title_text));
		assertEquals("2 of 2", text(episode, R.id.track_text));
		assertEquals("Apr 10, 2024", text(episode, R.id.date_text));
		assertEquals("0:10", text(episode, R.id.time_total));
		assertEquals("The first practice.", text(episode, R.id.description_text));

		episode.findViewById(R.id.play).performClick();
		run(1200);
		assertPlaying(1);
		assertTrue(shows(episode, R.id.pause) && !shows(episode, R.id.play));
		assertEquals("Playing", text(episode, R.id.status_text));
		// Before playing, the total read the feed's 0:10; now it reads 0:03, the length of what
		// plays.
		assertEquals("0:03", text(episode, R.id.time_total));
		episode.findViewById(R.id.pause).performClick();
		run(200);
		assertTrue(player.isPaused());
		assertTrue(shows(episode, R.id.play) && !shows(episode, R.id.pause));

		// fromUser true makes this a drag; the paused player seeks to 2000 ms, shown as 0:02.
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 2000, true);
		run(0);
		assertEquals(2000, player.getPosition());
		assertEquals("0:02", text(episode, R.id.time_current));
		tapMenu(episode, R.id.rewind);
		assertEquals(0, player.getPosition());
		assertEquals("0:00", text(episode, R.id.time_current));
		episode.findViewById(R.id.play).performClick();
		run(500);
		assertPlaying(1);
		tapMenu(episode, R.id.stop);
		assertTrue(player.isStopped());
		assertTrue(shows(episode, R.id.play));
	}

	@Test
	public void thePositionReachedIsKeptForEachEpisodeAndPlaybackResumesThere() throws Exception {
		openList();
		// Practice Two is paused about 1.6 s in and Practice One is played; back on Practice Two
		// its own kept position shows, 0:01, and play resumes at 1500 ms or later.
		openEpisode(0).findViewById(R.id.play).performClick();
		run(1600);
		episode.findViewById(R.id.pause).performClick();
		run(200);
		openEpisode(1).findViewById(R.id.play).performClick();
		run(500);
		assertPlaying(1);

		openEpisode(0);
		assertEquals("0:01", text(episode, R.id.time_current));
		episode.findViewById(R.id.play).performClick();
		run(200);
		assertPlaying(0);
		assertTrue(player.getPosition() >= 1500);
	}

	@Test
	public void aPausedEpisodeShowsAndResumesItsKeptPositionAfterARestart() throws Exception {
		// Row 1 is Practice One, whose file is practice_1.wav.
		assertThePausedPositionOutlivesARestart(1, FEED + "practice_1.wav");
	}

	@Test
	public void theEpisodeScreenDownloadsDeletesAndCancels() throws Exception {
		openList();
		openEpisode(1);
		assertTrue(menuItem(episode, R.id.download).isVisible());
		assertFalse(menuItem(episode, R.id.delete).isVisible());
		tapMenu(episode, R.id.download);
		String url = FEED + "practice_1.wav";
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

		// The slow response is held until the latch counts down, so the cancel lands while the
		// download is under way; nothing may be cached afterwards.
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
		// commit writes the mode before the list opens; in DOWNLOAD mode, play fetches the file to
		// the cache and only then plays.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		openList();
		openEpisode(0).findViewById(R.id.play).performClick();
		await(() -> player.isPlaying());
		assertPlaying(0);
		assertTrue(cache.isCached(FEED + "practice_2.wav"));
	}

	@Test
	public void theEpisodeScreenSharesGoesToTheCurrentTrackAndOpensSettings() throws Exception {
		openList();
		openEpisode(0).findViewById(R.id.play).performClick();
		run(200);
		tapMenu(episode, R.id.share);
		// The title, then the episode's details and date in parentheses, then its file URL.
		assertEquals("Listening to Practice Two (Cora Dale, Choir Notes, Apr 11, 2024) " + FEED + "practice_2.wav",
				shared(episode).getStringExtra(Intent.EXTRA_TEXT));

		openEpisode(1);
		// From Practice One, goto_current_track moves to the episode playing, Practice Two.
		tapMenu(episode, R.id.goto_current_track);
		assertEquals("Practice Two", text(episode, R.id.title_text));
		tapMenu(episode, R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressingAnEpisodeOffersWhatItsStateAllows() throws Exception {
		Podcast34464 screen = openList();
		// longPress with null only reads the options; with a label it picks one and returns what
		// was offered. A row that is not playing and not downloaded gets four options.
		assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), longPress(screen, row(1), null));
		longPress(screen, row(1), "Stream");
		run(500);
		assertPlaying(1);
		// The playback notification opens the episode that plays.
		assertEquals("Practice One", text(openFromNotification(), R.id.title_text));
		// While the row plays, Pause, Stop and Rewind are added.
		assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Pause", "Stop", "Rewind", "Share"),
				longPress(screen, row(1), "Pause"));
		assertTrue(player.isPaused());
		longPress(screen, row(1), "Rewind");
		assertEquals(0, player.getPosition());
		longPress(screen, row(1), "Stop");
		assertTrue(player.isStopped());

		longPress(screen, row(0), "Download");
		await(() -> cache.isCached(FEED + "practice_2.wav"));
		assertEquals("Downloaded", text(row(0), R.id.row_status));
		// Once the file is downloaded, Play and Delete replace the download and stream choices.
		assertEquals(Arrays.asList("Play", "Delete", "Share"), longPress(screen, row(0), "Play"));
		assertPlaying(0);
		longPress(screen, row(0), "Delete");
		await(() -> !cache.isCached(FEED + "practice_2.wav"));

		longPress(screen, row(1), "Download and play");
		// Download and play fetches first, so the test waits until index 1 is playing.
		await(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 1);
		assertTrue(cache.isCached(FEED + "practice_1.wav"));
		longPress(screen, row(1), "Share");
		assertTrue(shared(screen).getStringExtra(Intent.EXTRA_TEXT).endsWith("practice_1.wav"));
	}

	@Test
	public void theListMenuSharesGoesToTheCurrentTrackRepeatsOpensSettingsAndStops() throws Exception {
		Podcast34464 screen = openList();
		tapMenu(screen, R.id.goto_current_track);
		// Nothing plays yet, so there is no track to go to, and a toast says so.
		assertEquals("No track is playing in this list.", ShadowToast.getTextOfLatestToast());

		longPress(screen, row(1), "Stream");
		tapMenu(screen, R.id.share);
		// The list's share text is the title and URL only, without the details in parentheses.
		assertEquals("Listening to Practice One " + FEED + "practice_1.wav", shared(screen).getStringExtra(Intent.EXTRA_TEXT));
		tapMenu(screen, R.id.goto_current_track);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast34464_Episode.class.getName(), started.getComponent().getClassName());
		// The episode screen opens at the playing index, 1 for row 1.
		assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));

		// The repeat items set the player's own repeat mode.
		tapMenu(screen, R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		tapMenu(screen, R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
		tapMenu(screen, R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		tapMenu(screen, R.id.stop);
		assertTrue(player.isStopped());
	}

	/** The progress dialog for an item, as a restored screen shows it; the info dialog once answered. */
	private Dialog trackInfo(Podcast34464 screen, AudioItem item) throws Exception {
		// The system prepares the info dialog on every show; Robolectric only when it makes it.
		screen.removeDialog(Podcast34464.DIALOG_TRACKINFO);
		// This is the field the screen reads when it looks the item up, so it is set before the
		// progress dialog is shown.
		screen.pendingItem = item;
		screen.showDialog(Podcast34464.DIALOG_GETTINGTRACKINFO);
		// The screen removes the progress dialog once the answer is in; the latest dialog is then
		// the info dialog.
		await(() -> shadowOf(screen).getDialogById(Podcast34464.DIALOG_GETTINGTRACKINFO) == null);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Returns the text only when the field is visible; null means the screen hid it for want of a
	 * value.
	 */
	private static String shown(Dialog dialog, int id) {
		TextView text = (TextView) dialog.findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	@Test
	public void trackInfoShowsAnEpisodesTagsOrItsOwnTextAndALostAnswerIsTold() throws Exception {
		// Only artist and year are seeded for this URL, so the album field stays hidden.
		ShadowMediaMetadataRetriever.addMetadata(FEED + "practice_1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cora Dale");
		ShadowMediaMetadataRetriever.addMetadata(FEED + "practice_1.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Podcast34464 screen = openList();
		// Row 1 is Practice One; its title and description come from the feed item, and its artist
		// and year from the seeded tags.
		Dialog info = trackInfo(screen, ((AudioListAdapter) rows().getAdapter()).getItem(1));
		assertEquals("Practice One", shown(info, R.id.title_text));
		assertEquals("Cora Dale", shown(info, R.id.artist_text));
		assertEquals("2024", shown(info, R.id.year_text));
		assertNull(shown(info, R.id.album_text));
		assertEquals("The first practice.", shown(info, R.id.description_text));

		// A bundled file that cannot be opened: its own title and description.
		info = trackInfo(screen, new AudioItem("missing.wav", "Lost", "Not bundled.", AudioItem.TrackType.ASSET));
		assertEquals("Lost", shown(info, R.id.title_text));
		// With no file to read, no artist is shown.
		assertNull(shown(info, R.id.artist_text));
		assertEquals("Not bundled.", shown(info, R.id.description_text));

		// A live stream whose server has no status page: shown without status, its address kept.
		info = trackInfo(screen, new AudioItem(FEED + "live", "Live", null, AudioItem.TrackType.STREAM));
		assertEquals("Live", shown(info, R.id.title_text));
		assertNull(shown(info, R.id.shoutcast_text));
		assertEquals(FEED + "live", screen.lastFailedUrl);

		// The progress dialog brought back after the request it waited for was lost.
		screen.showDialog(Podcast34464.DIALOG_GETTINGTRACKINFO);
		// With no request under way, the screen closes the progress dialog and toasts.
		run(0);
		assertNull(shadowOf(screen).getDialogById(Podcast34464.DIALOG_GETTINGTRACKINFO));
		assertEquals("Could not get the track info.", ShadowToast.getTextOfLatestToast());
	}
}
