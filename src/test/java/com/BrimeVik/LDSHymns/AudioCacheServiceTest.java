/*
 * Runs AudioCacheService under Robolectric by sending it the same download, delete and play
 * intents the podcast screens send, against a stub HTTP server that serves files from the test
 * resources. cacheService() builds the service and registers one local receiver, which records
 * every cache, downloader, loader and saver broadcast by a short name in heard and keeps the
 * latest intent for each name in last. deliverNext() passes each service start the cache service
 * makes to that service, creating each class only once and then reusing it. Downloads run on other
 * threads, so tests poll with await(), which also moves the main looper along so broadcasts
 * arrive.
 */
package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The episode download jobs, sent to AudioCacheService as the podcast screens send them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String URL = "http://localhost:8089/episode.wav";
	private static final String OTHER = "http://localhost:8089/other.wav";
	/**
	 * The folder the stub server serves; its episode.wav is compared byte for byte with the
	 * downloaded copy.
	 */
	private static final File DATA = new File("src/test/resources/downloads");
	/**
	 * Prefix of every extra key the service reads or writes, for example EXTRA + "FROM_URI".
	 */
	private static final String EXTRA = "com.BrimeVik.LDSHymns.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so deliverNext reuses one instance per service class and tearDown
	 * destroys each of them.
	 */
	private final Map<String, Service> running = new HashMap<>();
	/**
	 * Short broadcast names in arrival order, with a status or the notification's progress
	 * appended where the receiver adds one.
	 */
	private final List<String> heard = new ArrayList<>();
	/**
	 * Keyed by the plain short name, before any suffix is appended, so tests can read the extras
	 * of the latest intent of each kind.
	 */
	private final Map<String, Intent> last = new HashMap<>();
	private AutoCloseable server;
	private BroadcastReceiver listener;
	/**
	 * One counter for every onStartCommand in a test, whether sent directly or through
	 * deliverNext, so stopSelf ids can be matched to a particular start.
	 */
	private int startId;

	@Before
	public void setUp() {
		// The first test expects the downloaded file under the external storage directory, which
		// needs the state to read as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registering null for both cache file names drops any map left in static state by an
		// earlier test; the persistence test does the same to stand for a new process.
		AudioCacheService.registerMap("audio_cache.dat", null);
		AudioCacheService.registerMap("Podcast34464_cache.dat", null);
	}

	@After
	public void tearDown() throws Exception {
		// Either a StubFileServer or the lambda that stops the slow HttpServer; both close through
		// AutoCloseable.
		if (server != null) server.close();
		// LocalBroadcastManager outlives the test: its receivers go with the services.
		for (Service service : running.values()) service.onDestroy();
		if (listener != null) LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
	}

	/** The cache service, with a receiver after its own that notes its broadcasts in order. */
	private AudioCacheService cacheService() {
		// Stored under its class name so that a start aimed at this class is handed to this
		// instance rather than to a second one.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		running.put(AudioCacheService.class.getName(), service);
		// Registered once per test, so the second service in the persistence test reports to the
		// same receiver; tearDown removes it.
		if (listener == null) {
			IntentFilter filter = new IntentFilter("com.BrimeVik.LDSHymns.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.BrimeVik.LDSHymns.AudioCacheSaver.broadcast.SAVED");
			for (String action : new String[] {"LOADED", "FILE_NOT_FOUND", "ERROR"}) {
				filter.addAction("com.BrimeVik.LDSHymns.AudioCacheLoader.broadcast." + action);
			}
			for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
					"DELETED", "ERROR", "LOADED"}) {
				filter.addAction("com.BrimeVik.LDSHymns.AudioCache.broadcast." + action);
			}
			// A filter matches an intent only if it lists every category the intent carries, so
			// this category is needed for broadcasts that add it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			listener = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// For example, an action ending in AudioCache.broadcast.DOWNLOADED becomes
					// "AudioCache.DOWNLOADED".
					String name = intent.getAction().replace("com.BrimeVik.LDSHymns.", "").replace("broadcast.", "");
					last.put(name, intent);
					// For example "AudioCache.STATUS_CHANGE QUEUED".
					if (name.equals("AudioCache.STATUS_CHANGE")) name += " " + intent.getStringExtra(EXTRA + "STATUS");
					// The progress comes from the download notification at that moment, so a
					// finished file of n bytes shows as "FileDownloader.PROGRESS n/n".
					if (name.equals("FileDownloader.PROGRESS")) {
						Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
								.getNotification(R.id.audio_download_notification);
						name += " " + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
								+ shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
					}
					heard.add(name);
				}
			};
			LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
		}
		return service;
	}

	/** Hands the app's next service start to that service, created once as the phone does. */
	private Service deliverNext() throws Exception {
		// This removes the start from the queue; one must be pending, or the next line fails on
		// null.
		Intent intent = shadowOf(app).getNextStartedService();
		String name = intent.getComponent().getClassName();
		Service service = running.get(name);
		if (service == null) {
			// Built with the start intent and created only the first time its class is seen.
			service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			running.put(name, service);
		}
		service.onStartCommand(intent, 0, ++startId);
		return service;
	}

	/**
	 * Each round peeks the queue again, so starts made by the services being delivered are handled
	 * too.
	 */
	private void deliverAll() throws Exception {
		while (shadowOf(app).peekNextStartedService() != null) deliverNext();
	}

	/** Lets the services' threads and the main looper run until done holds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of a 10 ms sleep and 10 ms of looper time, about 5 s of waiting
		// before the assertion fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(done.getAsBoolean());
	}

	private Intent download(String url) {
		return new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url);
	}

	private void downloadEpisode(AudioCacheService cache) throws Exception {
		// Kept in the field so tearDown closes it.
		server = new StubFileServer(DATA);
		cache.onStartCommand(download(URL), 0, ++startId);
		deliverNext();
		await(() -> heard.contains("AudioCache.DOWNLOADED"));
	}

	@Test
	public void downloadGoesQueuedDownloadingDownloadedWithTheFileInStorage() throws Exception {
		AudioCacheService cache = cacheService();
		server = new StubFileServer(DATA);
		cache.onStartCommand(download(URL), 0, ++startId);
		// The state is QUEUED, and the foreground notification is up, before the downloader has
		// even been given its start.
		assertEquals(CacheItem.CacheState.QUEUED, cache.getState(URL));
		assertEquals(app.getString(R.string.status_downloading),
				shadowOf(cache).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
		deliverNext();
		await(() -> heard.contains("AudioCache.DOWNLOADED"));

		byte[] served = Files.readAllBytes(new File(DATA, "episode.wav").toPath());
		// The notification must have reached its maximum: served.length out of served.length.
		assertTrue(heard.contains("FileDownloader.PROGRESS " + served.length + "/" + served.length));
		// Only the cache service's own broadcasts are kept for the order check below.
		heard.removeIf(name -> !name.startsWith("AudioCache."));
		assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE QUEUED", "AudioCache.STATUS_CHANGE DOWNLOADING",
				"AudioCache.DOWNLOADING", "AudioCache.STATUS_CHANGE DOWNLOADED", "AudioCache.DOWNLOADED"), heard);
		File file = new File(cache.getFilePath(URL));
		assertEquals(file.getPath(), last.get("AudioCache.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertArrayEquals(served, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isCached(URL));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void downloadingADownloadedUrlAnswersAlreadyInCacheWithoutFetching() throws Exception {
		AudioCacheService cache = cacheService();
		downloadEpisode(cache);
		heard.clear();
		cache.onStartCommand(download(URL), 0, ++startId);
		// No background work is needed for an entry that is already cached; running the looper
		// delivers the answers.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE READY", "AudioCache.ALREADY_IN_CACHE"), heard);
		// No downloader start was queued.
		assertNull(shadowOf(app).peekNextStartedService());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void downloadAndPlayFiresThePlayIntentOnceTheFileIsIn() throws Exception {
		AudioCacheService cache = cacheService();
		server = new StubFileServer(DATA);
		Intent play = new Intent("com.BrimeVik.LDSHymns.audio.action.PLAY")
				.setClassName(app, "com.BrimeVik.LDSHymns.AudioService");
		cache.onStartCommand(download(URL).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 7, play, 0)), 0, ++startId);
		deliverNext();
		// Delivering the download start must not fire the play intent early.
		assertNull(shadowOf(app).peekNextStartedService());
		await(() -> heard.contains("AudioCache.DOWNLOADED"));

		// Once DOWNLOADED has been heard, the pending intent's service start is in the queue.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.BrimeVik.LDSHymns.audio.action.PLAY", started.getAction());
		assertEquals("com.BrimeVik.LDSHymns.AudioService", started.getComponent().getClassName());
		assertTrue(new File(cache.getFilePath(URL)).exists());
	}

	@Test
	public void cancellingARunningDownloadRemovesThePartialFileAndTheNextOneStillComesIn() throws Exception {
		CountDownLatch rest = new CountDownLatch(1);
		// Takes the stub server's port and declares 2000 bytes, but sends 1000 and then blocks on
		// the latch for up to 10 s, so the download stays in flight.
		HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", StubFileServer.PORT), 0);
		slow.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.sendResponseHeaders(200, 2000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1000]);
				out.flush();
				rest.await(10, TimeUnit.SECONDS);
				out.write(new byte[1000]);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		slow.start();
		server = () -> slow.stop(0);
		AudioCacheService cache = cacheService();
		cache.onStartCommand(download(URL), 0, ++startId);
		// The path is read before delivery so the partial file can be checked after the
		// cancellation.
		File partial = new File(cache.getFilePath(URL));
		Service downloader = deliverNext();
		// A second download is queued while the first is still running; it goes to the same
		// downloader instance.
		cache.onStartCommand(download(OTHER), 0, ++startId);
		deliverNext();
		// Waits until exactly the first half has been written.
		await(() -> partial.length() == 1000 && cache.getState(URL) == CacheItem.CacheState.DOWNLOADING);

		cache.cancelDownload(URL);
		deliverNext();
		// cancelDownload queued a start to the downloader; delivering it used this id.
		int cancelId = startId;
		// Freeing the server lets the blocked transfer return instead of waiting for the timeout.
		rest.countDown();
		// The downloader's last stopSelf carrying the cancel start's id shows it has dealt with
		// every start given so far, including OTHER.
		await(() -> shadowOf(downloader).getStopSelfId() == cancelId);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(partial.exists());
		assertTrue(heard.contains("FileDownloader.CANCELLED"));
		assertTrue(heard.contains("AudioCache.STATUS_CHANGE CANCELLED"));
		assertFalse(heard.contains("AudioCache.ERROR"));
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(URL));
		assertFalse(cache.isCached(URL));
		// The download queued behind it is not lost.
		assertEquals(1, Collections.frequency(heard, "AudioCache.DOWNLOADED"));
		assertEquals(OTHER, last.get("AudioCache.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(cache.isCached(OTHER));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deletingADownloadedFileRemovesIt() throws Exception {
		AudioCacheService cache = cacheService();
		downloadEpisode(cache);
		File file = new File(cache.getFilePath(URL));
		cache.onStartCommand(new Intent("com.BrimeVik.LDSHymns.AudioCache.action.DELETE", null, app,
				AudioCacheService.class).putExtra(EXTRA + "FROM_URI", URL), 0, ++startId);
		// The deletion is reported by broadcast, so the test polls for it.
		await(() -> heard.contains("AudioCache.DELETED"));

		assertEquals(URL, last.get("AudioCache.DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(file.exists());
		assertFalse(cache.isCached(URL));
	}

	@Test
	public void aFailedDownloadSendsErrorWithItsMessageAndLeavesNoFile() throws Exception {
		AudioCacheService cache = cacheService();
		server = new StubFileServer(DATA);
		// Each pair is a URL and a piece of text its error message must contain.
		String[][] cases = {{"http://localhost:8089/missing.wav", "404"}, {"http://localhost:8089/page.html", "text/html"}};
		for (String[] failing : cases) {
			heard.clear();
			cache.onStartCommand(download(failing[0]), 0, ++startId);
			// Read before delivery so the test can check afterwards that no file was left.
			String path = cache.getFilePath(failing[0]);
			deliverNext();
			await(() -> heard.contains("AudioCache.ERROR"));

			Intent error = last.get("AudioCache.ERROR");
			assertEquals(failing[0], error.getStringExtra(EXTRA + "FROM_URI"));
			assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(failing[1]));
			assertEquals(CacheItem.CacheState.ERROR, cache.getState(failing[0]));
			assertFalse(new File(path).exists());
		}
	}

	@Test
	public void entriesAndPositionsOutliveTheServiceAndAScreenFileIsMergedIn() throws Exception {
		AudioCacheService first = cacheService();
		// changeFile picks which cache file the following entries go to, so OTHER is written to
		// the podcast file and URL to the main one.
		first.changeFile("Podcast34464_cache.dat");
		first.setProgressAndState(OTHER, 7000, CacheItem.CacheState.PAUSED);
		first.changeFile("audio_cache.dat");
		first.setProgressAndState(URL, 5000, CacheItem.CacheState.PAUSED);
		// Saving starts other services, which deliverAll runs; the wait expects two saves and two
		// loader broadcasts.
		AudioCacheService.saveCache(app, null);
		deliverAll();
		await(() -> Collections.frequency(heard, "AudioCacheSaver.SAVED") == 2
				&& heard.stream().filter(name -> name.startsWith("AudioCacheLoader.")).count() == 2);
		first.onDestroy();

		// A new process: nothing of the old one is left in memory, nor started.
		while (shadowOf(app).getNextStartedService() != null) continue;
		AudioCacheService.registerMap("audio_cache.dat", null);
		AudioCacheService.registerMap("Podcast34464_cache.dat", null);
		running.clear();
		heard.clear();
		AudioCacheService second = cacheService();
		second.changeFile("audio_cache.dat");
		// Merges the podcast file into the main one; the wait expects two LOADED broadcasts and
		// the merged file to be deleted.
		second.loadAndMerge("Podcast34464_cache.dat");
		deliverAll();
		await(() -> Collections.frequency(heard, "AudioCache.LOADED") == 2
				&& !app.getFileStreamPath("Podcast34464_cache.dat").exists());

		assertEquals(CacheItem.CacheState.PAUSED, second.getState(URL));
		assertEquals(5000, second.getProgress(URL));
		assertEquals(7000, second.getProgress(OTHER));
	}
}
