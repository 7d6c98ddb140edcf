/*
 * A base class for podcast section tests. Subclasses fix the list and episode screen types, the
 * manager service, the section's row on the home list and the expected episode count. setUp
 * creates AudioService and AudioCacheService, wires their binders into bindService and starts a
 * StubFileServer. run delivers every intent the app started to its single service instance and
 * advances the main looper; await repeats run until a condition holds. Screens opened here are
 * kept in open, so tearDown and restart can close them, and restart drops every service and calls
 * setUp again.
 */
package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives a podcast section (list screen L, episode screen E) from the home screen against the stub
 * server, for the podcast sections' tests. The services are created, started and bound as the phone
 * would.
 */
abstract class PodcastScreenDriver<L extends Activity, E extends Activity> {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds one instance per service class name. service() creates each lazily and reuses it, so
	 * binding and starting reach the same object.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Records the start id of the latest intent each service received; awaitDone compares it with
	 * the id the service last passed to stopSelf.
	 */
	private final Map<String, Integer> lastStart = new HashMap<>();
	private final List<ActivityController<?>> open = new ArrayList<>();
	private final Class<L> listType;
	private final Class<E> episodeType;
	private final Class<? extends Service> managerType;
	private final int homePosition;
	private final int episodeCount;
	/**
	 * Shared by all services and only ever incremented, so every delivered intent gets a distinct
	 * id.
	 */
	private int startId;
	/**
	 * Kept as an AutoCloseable so serveSlowly can swap in its own server. tearDown and restart
	 * close whichever server is current.
	 */
	AutoCloseable server;
	ActivityController<L> list;
	E episode;
	AudioService player;
	AudioCacheService cache;

	PodcastScreenDriver(Class<L> listType, Class<E> episodeType, Class<? extends Service> managerType,
			int homePosition, int episodeCount) {
		this.listType = listType;
		this.episodeType = episodeType;
		this.managerType = managerType;
		this.homePosition = homePosition;
		this.episodeCount = episodeCount;
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every episode plays 3 s and takes 0.1 s to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
		AudioCacheService.registerMap("audio_cache.dat", null);
		// The section's cache file is named after the list class; a list class Foo gives
		// Foo_cache.dat.
		AudioCacheService.registerMap(listType.getSimpleName() + "_cache.dat", null);
		// The screens bind the cache service with its START intent and the player with any of its own.
		player = (AudioService) service(AudioService.class);
		// Binding to AudioService returns the binder of the same instance that run() starts, so
		// the screens and the test share one player.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		cache = (AudioCacheService) service(AudioCacheService.class);
		Intent start = new Intent("com.BrimeVik.LDSHymns.AudioCache.action.START", null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(), cache.onBind(null));
		server = new StubFileServer(new File("src/test/resources"));
	}

	@After
	public void tearDown() throws Exception {
		// Closing the server first also counts down a serveSlowly latch, which frees any response
		// it was holding.
		server.close();
		// LocalBroadcastManager outlives the test: its receivers go with the screens and services.
		for (ActivityController<?> screen : open) screen.pause().stop().destroy();
		for (Service service : services.values()) service.onDestroy();
	}

	private Service service(Class<? extends Service> type) {
		// The first call builds the service and runs onCreate; later calls return that same
		// instance.
		return services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get());
	}

	/** Hands each service what the app started, then lets some milliseconds pass. */
	void run(long millis) throws Exception {
		// Polls the queue of started-service intents until it is empty. This also covers intents
		// sent while an earlier one was being handled. Each intent goes to onStartCommand with a
		// fresh id.
		for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null;) {
			String name = sent.getComponent().getClassName();
			lastStart.put(name, ++startId);
			service(Class.forName(name).asSubclass(Service.class)).onStartCommand(sent, 0, startId);
		}
		// idleFor moves the looper clock forward by millis and runs the tasks that fall due.
		// run(0) only runs what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the services' threads and the main looper run until done holds. */
	void await(BooleanSupplier done) throws Exception {
		// Allows at most 500 rounds of 10 ms real sleep plus 10 ms of looper time, about 5 s of
		// real time. The real sleep lets background threads such as downloads progress. If done
		// never holds, the final assert fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			run(10);
		}
		assertTrue(done.getAsBoolean());
	}

	RecyclerView rows() {
		RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
		// Measuring and laying out is what makes view holders exist for row().
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		return rows;
	}

	int episodes() {
		RecyclerView.Adapter<?> adapter = rows().getAdapter();
		// The adapter can be null until the manager has delivered a playlist, and that case counts
		// as 0 episodes.
		return adapter != null ? adapter.getItemCount() : 0;
	}

	View row(int position) {
		return rows().findViewHolderForAdapterPosition(position).itemView;
	}

	static String text(Object parent, int id) {
		// parent must be an Activity or a View; anything else fails the cast.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	static boolean shows(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static MenuItem menuItem(Activity screen, int id) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	void tapMenu(Activity screen, int id) throws Exception {
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		run(200);
	}

	/** Long-presses a view and returns the titles its menu offers, choosing the one given, if any. */
	List<String> longPress(Activity screen, View view, String choice) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// createContextMenu fills the builder through the view's own listener, and its items are
		// then read in order.
		view.createContextMenu(menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
			// The match is selected while titles are still being collected, so all titles are
			// still returned. A null choice selects nothing.
			if (titles.get(i).equals(choice)) screen.onContextItemSelected(menu.getItem(i));
		}
		run(200);
		return titles;
	}

	/** Opens the section from the home screen and waits for its episodes. */
	L openList() throws Exception {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(homePosition);
		// The home screen's click started an activity; the list screen is built from that exact
		// intent.
		list = Robolectric.buildActivity(listType, shadowOf(home).getNextStartedActivity()).setup();
		open.add(list);
		// Waits first for the manager to handle what the new list sent it, then for the rows to
		// reach episodeCount.
		awaitManager();
		await(() -> episodes() == episodeCount);
		return list.get();
	}

	/** Waits until the playlist manager has handled all that the app sent it. */
	void awaitManager() throws Exception {
		awaitDone(managerType);
	}

	/** Waits until a service that stops itself has handled all that the app sent it. */
	private void awaitDone(Class<? extends Service> type) throws Exception {
		// run(0) delivers any pending intents first, so lastStart holds the service's newest start
		// id before the comparison.
		run(0);
		String name = type.getName();
		// Done when the service has called stopSelf with the id of its newest intent, meaning it
		// stopped after its last job.
		await(() -> shadowOf(services.get(name)).getStopSelfId() == lastStart.get(name));
	}

	/**
	 * Closes the screens, which save what they keep, and ends the app's process with its services:
	 * the services start anew, with only what is in storage.
	 */
	void restart() throws Exception {
		// Destroying the screens makes them save. The following waits let the manager and
		// AudioCacheSaver finish writing before the services are destroyed.
		for (ActivityController<?> screen : open) screen.pause().stop().destroy();
		open.clear();
		awaitManager();
		awaitDone(AudioCacheSaver.class);
		for (Service service : services.values()) service.onDestroy();
		services.clear();
		server.close();
		// setUp makes new service instances and a new server. The manager's in-memory playlist is
		// not held by those services, so forgetThePlaylist clears it separately.
		setUp();
		forgetThePlaylist();
	}

	/** Forgets the playlist that the section's manager holds in memory. */
	abstract void forgetThePlaylist();

	/** A downloaded episode paused at 2.5 s shows that position after a restart, and Play resumes there. */
	void assertThePausedPositionOutlivesARestart(int position, String url) throws Exception {
		openList();
		openEpisode(position);
		tapMenu(episode, R.id.download);
		// The download must finish first so that playing uses the cached file.
		await(() -> cache.isCached(url));
		episode.findViewById(R.id.play).performClick();
		// Playback starts once the 0.1 s preparation ends, so 2.6 s of looper time leaves the
		// position near 2.5 s.
		run(2600);
		episode.findViewById(R.id.pause).performClick();
		run(200);

		restart();
		openList();
		openEpisode(position);
		// Before anything plays, the episode screen shows the stored position.
		assertEquals("0:02", text(episode, R.id.time_current));
		episode.findViewById(R.id.play).performClick();
		run(200);
		assertPlaying(position);
		// Play resumes from the saved position rather than from 0.
		assertTrue(player.getPosition() >= 2500);
	}

	/** A refresh that ends after the list is closed hands the stopped player that held the list the new one. */
	void assertARefreshThatEndsAfterTheListClosesReachesTheStoppedPlayer(Supplier<Playlist> managed) throws Exception {
		openList();
		// The player is given the manager's current playlist, so it is the player that held the
		// list.
		player.setPlaylist(managed.get());
		((Toolbar) list.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		// No run happens between tapping refresh and closing, so the refresh is delivered only by
		// the run(0) after the list has closed.
		closeList();
		run(0);
		// assertSame demands the very object the manager now holds, not an equal copy.
		assertSame(managed.get(), player.getPlaylist());
	}

	/** Closes the list, which saves its playlist, and waits until the manager has done so. */
	void closeList() throws Exception {
		list.pause().stop().destroy();
		open.remove(list);
		awaitManager();
	}

	/** Taps an episode of the list and opens the screen it starts. */
	E openEpisode(int position) throws Exception {
		row(position).performClick();
		return openEpisode(shadowOf(list.get()).getNextStartedActivity());
	}

	/** Opens the episode screen that an intent starts. */
	E openEpisode(Intent started) throws Exception {
		assertEquals(episodeType.getName(), started.getComponent().getClassName());
		ActivityController<E> screen = Robolectric.buildActivity(episodeType, started).setup();
		open.add(screen);
		episode = screen.get();
		run(200);
		return episode;
	}

	/** Taps the player's notification and opens the screen it starts. */
	E openFromNotification() throws Exception {
		// Reads the intent saved in the last foreground notification's content PendingIntent and
		// opens that screen as a tap would.
		return openEpisode(shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent());
	}

	SeekBar seekBar() {
		return (SeekBar) episode.findViewById(R.id.seekbar);
	}

	void assertPlaying(int position) {
		assertTrue(player.isPlaying());
		assertEquals(position, player.getPlaylist().getCurrentIndex());
	}

	static Intent shared(Activity screen) {
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent;
	}

	/**
	 * From now on the stub server sends the first half of any file and holds the rest until the
	 * latch is counted down (or the server is closed), so that a download stays on its way.
	 */
	CountDownLatch serveSlowly() throws Exception {
		CountDownLatch rest = new CountDownLatch(1);
		server.close();
		HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", StubFileServer.PORT), 0);
		slow.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			// The response announces 2048 bytes, but after the first 1024 the handler waits on
			// rest for up to 10 s. It then closes without sending the rest.
			exchange.sendResponseHeaders(200, 2048);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1024]);
				out.flush();
				rest.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		slow.start();
		// Closing this server releases the latch before stopping it, so held handlers end and
		// tearDown and restart work as they do with the StubFileServer.
		server = () -> {
			rest.countDown();
			slow.stop(0);
		};
		return rest;
	}
}
