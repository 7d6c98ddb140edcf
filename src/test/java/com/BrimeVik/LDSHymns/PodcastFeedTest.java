/*
 * Checks how Playlist.PlaylistExpander reads a podcast feed into a playlist, and how DateParser
 * reads feed dates. The fetching tests serve src/test/resources through a StubFileServer, opened
 * in try-with-resources so the port is free again afterwards. The cancel test instead runs its own
 * HttpServer on the same port, which stalls partway through the body.
 */
package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the podcast screens rest on: reading a feed into episodes, and feed dates. */
@RunWith(RobolectricTestRunner.class)
public class PodcastFeedTest {

	/**
	 * link and imageUrl are asserted equal to this directory plus a file name, so the feed's
	 * channel must point back at the same host and directory.
	 */
	private static final String FEED = "http://localhost:8089/podcast34456/";

	/**
	 * Builds an expander with id "Podcast/feed", then expands a single feed given as four
	 * one-entry arrays.
	 */
	private static Playlist.PlaylistExpander expand(String url) {
		return new Playlist.PlaylistExpander("Podcast/feed", null)
				.expand(new String[] {url}, new String[] {"Feed"}, new String[] {""}, new String[] {"FEED"});
	}

	@Test
	public void itemsWithAnEnclosureBecomeEpisodesWithTheChannelsTags() throws Exception {
		Playlist playlist;
		try (StubFileServer server = new StubFileServer(new File("src/test/resources"))) {
			// build runs inside the try block, so the whole fetch finishes while the server is
			// still up.
			playlist = expand(FEED + "feed.xml").build();
		}
		assertEquals("Podcast/feed", playlist.id);
		assertEquals("Hymn Stories", playlist.title);
		assertEquals("Ann Lee", playlist.author);
		assertEquals("Stories behind the hymns.", playlist.description);
		assertEquals(FEED, playlist.link);
		assertEquals(FEED + "cover.png", playlist.imageUrl);
		// timestamp is taken when the playlist is built, so it falls within the last minute.
		assertTrue(System.currentTimeMillis() - playlist.timestamp < 60000);
		assertEquals(3, playlist.size());
		AudioItem two = playlist.getItem(1);
		assertEquals(FEED + "episode_2.wav", two.url);
		assertEquals("Episode Two", two.title);
		assertEquals("The second story.", two.description);
		// year keeps the item's date text exactly as written; it is not parsed.
		assertEquals("Tue, 5 Mar 2024 12:00 +0000", two.year);
		assertEquals("Bob Hart", two.artist);
		assertEquals("Hymn Stories", two.album);
		assertEquals(42, two.duration);
		assertTrue(two.isDownloadable());
		// Item 0's artist equals the channel author, while item 1 keeps its own "Bob Hart".
		assertEquals("Ann Lee", playlist.getItem(0).artist);
		assertEquals(65, playlist.getItem(0).duration);
		assertEquals(90, playlist.getItem(2).duration);
	}

	@Test
	public void aFeedThatCannotBeFetchedGivesNoPlaylist() throws Exception {
		try (StubFileServer server = new StubFileServer(new File("src/test/resources"))) {
			Playlist.PlaylistExpander missing = expand(FEED + "missing.xml");
			// A file the server does not have gives a null playlist, and the expander does not
			// count that as cancelled.
			assertNull(missing.build());
			assertFalse(missing.isCancelled());
		}
		// Once the server is closed nothing listens on the port, so the same feed also gives null.
		assertNull(expand(FEED + "feed.xml").build());
	}

	@Test
	public void aFetchCanBeCancelledFromAnotherThread() throws Exception {
		CountDownLatch rest = new CountDownLatch(1);
		byte[] feed = Files.readAllBytes(new File("src/test/resources/podcast34456/feed.xml").toPath());
		HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", StubFileServer.PORT), 0);
		slow.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, feed.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Only the first 700 bytes go out, and the handler then blocks on rest. The fetch
				// is therefore still reading when cancel is called.
				out.write(feed, 0, 700);
				out.flush();
				rest.await(10, TimeUnit.SECONDS);
				out.write(feed, 700, feed.length - 700);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		slow.start();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast/feed", null);
		Thread fetching = new Thread(() -> expander.expand(new String[] {FEED + "feed.xml"}, new String[] {"Feed"},
				new String[] {""}, new String[] {"FEED"}));
		fetching.start();
		while (!expander.isRunning()) Thread.sleep(10);
		expander.cancel();
		// Releasing the rest of the body lets the handler end and the fetching thread finish its
		// read before join.
		rest.countDown();
		fetching.join(10000);
		slow.stop(0);
		assertTrue(expander.isCancelled());
		// A cancelled expander builds an empty playlist, not the null that a failed fetch gives.
		assertEquals(0, expander.build().size());
	}

	@Test
	public void datesAreReadAsRfc822OrNotAtAll() {
		Date date = DateParser.parse("Wed, 06 Mar 2024 09:00:00 GMT");
		// The parsed Date is compared by its epoch milliseconds.
		assertEquals(1709715600000L, date.getTime());
		// A numeric offset and no weekday name still give the same instant.
		assertEquals(date, DateParser.parse("6 Mar 2024 10:00:00 +0100"));
		// Surrounding spaces are accepted, seconds may be left out, and a zone name such as EST is
		// read.
		assertEquals(date, DateParser.parse(" Wed, 6 Mar 2024 04:00 EST "));
		// An ISO 8601 form, trailing text, an empty string and null all give null rather than
		// throwing.
		assertNull(DateParser.parse("2024-03-06T09:00:00Z"));
		assertNull(DateParser.parse("Wed, 06 Mar 2024 09:00:00 GMT and more"));
		assertNull(DateParser.parse(""));
		assertNull(DateParser.parse(null));
	}
}
