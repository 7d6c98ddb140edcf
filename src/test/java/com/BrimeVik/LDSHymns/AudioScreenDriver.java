/*
 * Base for screen tests, given the activity class to open. Before each test, MediaPlayer is
 * stubbed with fixed track lengths, and one AudioService is built and returned as the binder for
 * any bind to it, so the screen and the test share that instance. Every interaction ends in run(),
 * which passes AudioService starts to that instance, keeps all other starts in started, and then
 * moves the main looper clock forward. Further helpers read rows and dialogs, run playlist
 * managers and collect their broadcasts, and hold assertions that several screens share.
 */
package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives an audio list screen in tests as the phone would: AudioService is bound and gets what the screen starts;
 * rows are tapped and long-pressed, views and dialogs read; playlist managers get the intents the screens send.
 */
abstract class AudioScreenDriver<A extends Activity> {

	/** Pages for the stub server to serve. */
	@Rule
	public TemporaryFolder pages = new TemporaryFolder();
	protected final Application app = RuntimeEnvironment.getApplication();
	/** The data source the tag reader sees for every bundled track. */
	protected final DataSource asset = DataSource.toDataSource("asset");
	/**
	 * The one instance, which is both bound by the screen and started through run().
	 */
	protected AudioService service;
	/** The other services that the screen started. */
	protected final List<Intent> started = new ArrayList<>();
	protected ActivityController<A> screen;
	private final Class<A> screenClass;

	AudioScreenDriver(Class<A> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void startPlayer() {
		// Every track is 3 s long and takes 0.1 s to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Whatever binds to the AudioService component gets this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
		// The tag reader opens the bundled tracks by file descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
	}

	@After
	public void resetDataSources() {
		// Clears the static file descriptor transform so it does not carry over to other tests.
		DataSource.reset();
	}

	A open(Intent intent) {
		// setup() takes the activity through create, start and resume; run(0) then delivers the
		// starts it made while opening.
		screen = Robolectric.buildActivity(screenClass, intent).setup();
		run(0);
		return screen.get();
	}

	A open() {
		return open(new Intent(app, screenClass));
	}

	/** Opens the screen as the home screen's entry at that place does. */
	void openFromHome(int entry) {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(entry);
		Intent sent = shadowOf(home).getNextStartedActivity();
		// The home entry must launch this driver's screen class, or the test fails here.
		assertEquals(screenClass.getName(), sent.getComponent().getClassName());
		open(sent);
	}

	/** Hands AudioService what the screen started, then lets some milliseconds pass. */
	void run(long millis) {
		// Drains every pending start; each start handed to AudioService uses start id 1.
		for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null;) {
			if (sent.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(sent, 0, 1);
			} else {
				started.add(sent);
			}
		}
		// Moving the clock forward is what makes timed playback advance, with tracks 3 s long and
		// 0.1 s to prepare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void tap(int id) {
		screen.get().findViewById(id).performClick();
		// 200 ms covers the 100 ms preparation of a track that the tap started.
		run(200);
	}

	void menu(int id) {
		shadowOf(screen.get()).clickMenuItem(id);
		run(0);
	}

	RecyclerView list() {
		return (RecyclerView) screen.get().findViewById(R.id.recycler);
	}

	/** A row, scrolled to as the user would. */
	View row(int position) {
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
		// is scrolled to and laid out first.
		list().scrollToPosition(position);
		run(0);
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	/** The first row that the list shows whole. */
	int listPosition() {
		// LinearLayoutManager gives RecyclerView.NO_POSITION when no row is wholly visible.
		return ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	void playRow(int position) {
		row(position).performClick();
		run(200);
	}

	String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	CharSequence rowState(int position) {
		return row(position).findViewById(R.id.row_state).getContentDescription();
	}

	String text(int id) {
		return ((TextView) screen.get().findViewById(id)).getText().toString();
	}

	boolean shows(int id) {
		return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Waits for work on other threads (tasks, services) to be done, running the main looper meanwhile. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls for about 5 s, but idle() runs only tasks already due and never moves the clock
		// forward.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Long-presses a row and picks an entry of the menu that opens. */
	void longPress(int position, String entry) {
		assertTrue(row(position).performLongClick());
		// The menu is read as a framework AlertDialog; entries are matched by their shown text,
		// and a missing entry gives index -1.
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++) {
			titles.add(entries.getItem(i).toString());
		}
		shadowOf(menu).clickOnItem(titles.indexOf(entry));
		run(0);
	}

	/** The progress dialog, then the info dialog in its place once the screen has the track info. */
	Dialog infoDialog() throws InterruptedException {
		// Waits until the screen's dialog with that id is gone and the latest dialog is a support
		// AlertDialog; the dialog shown just before it must carry the getting-track-info message.
		await(() -> shadowOf(screen.get()).getDialogById(3) == null
				&& ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(app.getString(R.string.getting_track_info),
				shadowOf((ProgressDialog) shown.get(shown.size() - 2)).getMessage());
		return ShadowDialog.getLatestDialog();
	}

	/** Starts a playlist manager with intents in turn as the phone would; the broadcasts it answers with once it has handled them. */
	static List<Intent> answers(Class<? extends Service> manager, Intent... intents) throws InterruptedException {
		// Everything before "action." in the first intent, with the answer actions built from it;
		// all the intents are taken to share that prefix.
		String prefix = intents[0].getAction().substring(0, intents[0].getAction().lastIndexOf("action."));
		List<Intent> told = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String answer : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + answer);
		}
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent sent) {
				told.add(sent);
			}
		};
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
		broadcasts.registerReceiver(receiver, filter);
		Service service = Robolectric.buildService(manager, intents[0]).create().get();
		// The intents get start ids 1, 2 and so on, in order.
		for (int i = 0; i < intents.length; i++) service.onStartCommand(intents[i], 0, i + 1);
		// Done when the last stopSelf uses the last id; idle() then delivers the broadcasts still
		// queued before the receiver goes.
		await(() -> shadowOf(service).getStopSelfId() == intents.length);
		shadowOf(Looper.getMainLooper()).idle();
		broadcasts.unregisterReceiver(receiver);
		return told;
	}

	/** The broadcasts' names, each with the status it tells. */
	static String names(List<Intent> told) {
		List<String> names = new ArrayList<>();
		for (Intent sent : told) {
			String status = sent.getStringExtra("com.BrimeVik.LDSHymns.PlaylistManager.extra.STATUS");
			// Each entry is the action's part after "broadcast." plus a space and the status, if
			// the intent has one; the result is the list's toString, such as "[PLAYLIST_LOADED,
			// ERROR]".
			names.add(sent.getAction().replaceFirst(".*broadcast[.]", "") + (status != null ? " " + status : ""));
		}
		return names.toString();
	}

	/** A dialog's text view's text, or null when it is hidden. */
	static String shown(Dialog dialog, int id) {
		TextView text = (TextView) dialog.findViewById(id);
		// Both INVISIBLE and GONE give null.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	/** The track that the launching intent asks for plays, and a rotation does not start it again. */
	void assertTheTrackAskedForAtLaunchPlaysOnce(int position, String title) {
		open(new Intent(app, screenClass).putExtra("AutoPlayTrack", position));
		// A second of playback, so the position check after recreating the screen can tell a
		// restart from 0.
		run(1000);
		assertPlaying(position, title);
		screen.recreate();
		run(200);
		// If recreating the screen had started the track again, the position would have dropped
		// below 1000.
		assertTrue(service.getPosition() >= 1000);
	}

	void assertPlaying(int position, String title) {
		assertTrue(service.isPlaying());
		assertEquals(position, service.getPlaylist().getCurrentIndex());
		assertEquals(title, text(R.id.track_title));
		assertEquals("Playing", rowState(position));
		assertEquals(View.GONE, screen.get().findViewById(R.id.play).getVisibility());
		assertTrue(shows(R.id.pause));
	}

	/** With shuffle on and repeat off, each tapped track is followed by every other track once, then playback stops. */
	void assertEveryTappedTrackPlaysTheWholeListShuffled() {
		int count = list().getAdapter().getItemCount();
		for (int position = 0; position < count; position++) {
			List<Integer> played = new ArrayList<>();
			playRow(position);
			// Capped at count + 1 entries so a playlist that never stops still ends the loop; each
			// 3100 ms step is just longer than one 3 s track.
			while (service.isPlaying() && played.size() <= count) {
				played.add(service.getPlaylist().getCurrentIndex());
				run(3100);
			}
			assertTrue(service.isStopped());
			assertEquals(position, (int) played.get(0));
			assertEquals(count, played.size());
			// Every index played is different, so no track was played twice.
			assertEquals(count, new java.util.HashSet<>(played).size());
		}
	}
}
