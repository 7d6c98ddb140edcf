package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio382713 list, driven from the screen with AudioService bound and started as the phone would. */
@RunWith(RobolectricTestRunner.class)
public class Audio382713Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private ActivityController<Audio382713> screen;

	@Before
	public void setUp() {
		// Every track is 3 s long and takes 0.1 s to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
	}

	private Audio382713 open(Intent intent) {
		screen = Robolectric.buildActivity(Audio382713.class, intent).setup();
		run(0);
		return screen.get();
	}

	private Audio382713 open() {
		return open(new Intent(app, Audio382713.class));
	}

	/** Hands AudioService what the screen started, then lets some milliseconds pass. */
	private void run(long millis) {
		for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null;) {
			if (sent.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(sent, 0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void tap(int id) {
		screen.get().findViewById(id).performClick();
		run(200);
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void playRow(int position) {
		row(position).performClick();
		run(200);
	}

	private CharSequence rowState(int position) {
		return row(position).findViewById(R.id.row_state).getContentDescription();
	}

	private String text(int id) {
		return ((TextView) screen.get().findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void assertPlaying(int position, String title) {
		assertTrue(service.isPlaying());
		assertEquals(position, service.getPlaylist().getCurrentIndex());
		assertEquals(title, text(R.id.track_title));
		assertEquals("Playing", rowState(position));
		assertTrue(shows(R.id.pause) && !shows(R.id.play));
	}

	@Test
	public void theHomeScreenOpensTheSectionWithItsTracks() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(0);
		open(shadowOf(home).getNextStartedActivity());

		assertEquals("Hymns", screen.get().getTitle().toString());
		assertEquals(3, ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Hymn Three", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void aTappedTrackPlaysWithItsTitleTimesAndRow() {
		open();
		playRow(1);
		run(1000);

		assertPlaying(1, "Hymn Two");
		assertEquals("0:03", text(R.id.time_total));
		assertEquals("0:01", text(R.id.time_current));
		SeekBar seekBar = (SeekBar) screen.get().findViewById(R.id.seekbar);
		assertEquals(3000, seekBar.getMax());
		run(1000);
		assertTrue(seekBar.getProgress() >= 1900);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(null, rowState(0));

		// In the foreground, with a notification that opens this screen.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio382713.class.getName(), opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pausePlayPreviousNextAndStop() {
		open();
		playRow(0);
		run(1000);
		tap(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shows(R.id.play) && !shows(R.id.pause));
		assertEquals("Paused", rowState(0));

		run(2000);
		tap(R.id.play);
		assertPlaying(0, "Hymn One");
		assertTrue(service.getPosition() >= 1000);

		tap(R.id.next);
		assertPlaying(1, "Hymn Two");
		tap(R.id.next);
		tap(R.id.prev);
		assertPlaying(1, "Hymn Two");

		shadowOf(screen.get()).clickMenuItem(R.id.stop);
		run(0);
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
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_off);
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

		// Repeat one: a track that ends plays again.
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		playRow(0);
		run(3000);
		assertPlaying(0, "Hymn One");

		// Repeat all: after the last track comes the first.
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		playRow(2);
		run(3000);
		assertPlaying(0, "Hymn One");

		// Repeat off: the list ends after its last track.
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		playRow(2);
		run(3000);
		assertTrue(service.isStopped());

		shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_on);
		screen.pause().stop().destroy();
		open();
		shuffle = (ImageView) screen.get().findViewById(R.id.indicator_shuffle);
		assertEquals(((ImageView) screen.get().findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotatingOrReopeningKeepsThePlayingTrack() {
		open();
		playRow(2);
		screen.recreate();
		run(0);
		assertPlaying(2, "Hymn Three");

		screen.pause().stop().destroy();
		open();
		assertPlaying(2, "Hymn Three");
	}
}
