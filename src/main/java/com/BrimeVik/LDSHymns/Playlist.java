/*
 * Holds a section's tracks and a cursor. Navigation goes through a play order, which is either the
 * list positions in sequence or a cached shuffled permutation that starts at the current track.
 * PlaylistExpander builds a Playlist from resource arrays and fetches RSS feeds for FEED entries.
 * PlaylistLoader writes a Playlist to a private JSON file and reads it back. Both helpers keep a
 * volatile state that another thread may set to CANCELLED.
 */
package com.BrimeVik.LDSHymns;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a section with a cursor on the current one. The shuffle and repeat modes decide
 * which track comes next; the list itself keeps its order, a shuffle only makes a play order.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** Why the cursor moves on: the user asked for the next track, or the current one ended. */
	public enum AdvanceReason {
		MANUAL,
		TRACK_ENDED
	}

	/** AUTOMATIC plays on when a track ends; MANUAL stops after each track. */
	public enum LoadMode {
		AUTOMATIC,
		MANUAL
	}

	/** The playlist's key, "folder/name": the folder holds its bundled tracks in the assets. */
	String id;
	String title;
	String description;
	String author;
	String imageUrl;
	String link;
	String folder;
	/** The screen that shows this playlist; the player's notification opens it. */
	String ownerClassName;
	LoadMode loadMode = LoadMode.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** When the playlist was made from its sources; a saved copy keeps it, so its age shows. */
	long timestamp;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; setCurrentIndex maps any index outside the list to -1.
	 */
	private int currentIndex = -1;
	/** The play order while shuffled: list positions, the current track first. */
	private int[] shuffledOrder;

	int size() {
		return items.size();
	}

	/** The track at a position, or null outside the list. */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The current track's position, -1 when there is none. */
	int getCurrentIndex() {
		return currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	boolean isCurrentIndex(int index) {
		// -1 never counts as current, so with no current track no position matches.
		return index != -1 && index == currentIndex;
	}

	String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	int indexOf(AudioItem item) {
		// Tracks are matched by URL only: the first track with that URL wins, and a null URL finds
		// nothing.
		return item != null ? indexOf(item.url) : -1;
	}

	int indexOf(String url) {
		for (int i = 0; url != null && i < items.size(); i++) {
			if (url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/** The same section's playlist, possibly another copy of it. */
	boolean isSamePlaylist(Playlist other) {
		// Two copies with null ids never match; then only an identical reference does.
		return other == this || other != null && id != null && id.equals(other.id);
	}

	/** This very copy. */
	boolean isSame(Playlist other) {
		return other == this;
	}

	/** The same tracks in the same play order. */
	boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		// Under SHUFFLE this may build a new shuffled order on either playlist when its cached one
		// is missing or stale.
		int[] order = playOrder();
		int[] otherOrder = other.playOrder();
		for (int i = 0; i < order.length; i++) {
			// Pairs the tracks found at equal play positions and asks isSameTrack of each pair, so
			// the underlying list orders may differ.
			if (!items.get(order[i]).isSameTrack(other.items.get(otherOrder[i]))) {
				return false;
			}
		}
		return true;
	}

	/** Makes a new random play order that starts with the current track. */
	void shuffle() {
		// E.g. with 4 tracks and current 2, positions 0, 1 and 3 are shuffled and 2 is then put
		// first, giving e.g. 2, 3, 0, 1. With no current track, all positions are shuffled and
		// none is fixed first.
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				positions.add(i);
			}
		}
		Collections.shuffle(positions);
		if (isValidIndex(currentIndex)) {
			positions.add(0, currentIndex);
		}
		shuffledOrder = new int[positions.size()];
		for (int i = 0; i < shuffledOrder.length; i++) {
			shuffledOrder[i] = positions.get(i);
		}
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A size change makes the cached permutation unusable, since it would name missing
			// positions or leave out new ones.
			if (shuffledOrder == null || shuffledOrder.length != items.size()) {
				shuffle();
			}
			return shuffledOrder;
		}
		// SEQUENTIAL builds a fresh identity order on each call, e.g. 0, 1, 2 for three tracks.
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	/**
	 * Gives -1 when there is no current track; callers add or subtract 1 from the result.
	 */
	private int playPosition(int[] order) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the cursor to the track that follows in the play order. A track that ended is played
	 * again under ONE_TRACK, and ends the playlist under LoadMode.MANUAL. Past the last track the
	 * cursor wraps under ALL_TRACKS; otherwise it stays and false says there is no next track.
	 */
	boolean next(AdvanceReason reason) {
		// An empty list, or a finished track under MANUAL, returns false with the cursor unmoved,
		// whatever the repeat mode.
		if (items.isEmpty() || reason == AdvanceReason.TRACK_ENDED && loadMode == LoadMode.MANUAL) {
			return false;
		}
		// Returning true without moving the cursor is what replays the track; with no current
		// track, ONE_TRACK falls through to a normal advance.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int[] order = playOrder();
		// With no current track, -1 + 1 = 0 starts at the head of the play order. E.g. with 3
		// tracks in sequence and current 2, position 3 equals the length, so ALL_TRACKS wraps to 0
		// and any other mode returns false with the cursor left on 2.
		int position = playPosition(order) + 1;
		if (position == order.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = order[position];
		return true;
	}

	/** Moves the cursor to the track before in the play order; from the first, to the last under ALL_TRACKS. */
	void previous() {
		if (!items.isEmpty()) {
			int[] order = playOrder();
			int position = playPosition(order) - 1;
			if (position < 0) {
				// With no current track, -1 - 1 = -2 also lands here, picking the last track under
				// ALL_TRACKS and the first otherwise.
				position = repeatMode == RepeatMode.ALL_TRACKS ? order.length - 1 : 0;
			}
			currentIndex = order[position];
		}
	}

	/**
	 * Whether the tracks named by the arrays come from a feed, so that a playlist manager must
	 * expand them; otherwise the screen builds the playlist from the arrays itself.
	 */
	static boolean isExpandable(Context context, int typesArrayResId, int filesArrayResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayResId);
		String[] files = resources.getStringArray(filesArrayResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			// valueOf throws IllegalArgumentException for a name that is no TrackType. A FEED
			// entry with an empty file does not count.
			if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes a playlist from the four parallel arrays of a section: track files (asset names or
	 * addresses), titles, descriptions and types (AudioItem.TrackType names). expand() runs on a
	 * playlist manager's thread, and cancel() may stop it from another.
	 */
	static class PlaylistExpander {
		/** The playlist's key, "folder/name". */
		String path;
		String title;
		String description;
		String author;
		String imageUrl;
		String link;
		String ownerClassName;
		LoadMode loadMode = LoadMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that a cancel() from another thread is seen by the loops in expand() and
		 * readFeed().
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/** An expander for the screen given: the playlist it makes belongs to that screen. */
		PlaylistExpander(Context screen) {
			// Only the owner is set; path and title stay null unless assigned directly.
			ownerClassName = screen.getClass().getName();
		}

		PlaylistExpander(String path, String title) {
			this.path = path;
			this.title = title;
		}

		PlaylistExpander withResources(Context context, int filesArrayResId, int titlesArrayResId,
				int descriptionsArrayResId, int typesArrayResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesArrayResId), resources.getStringArray(titlesArrayResId),
					resources.getStringArray(descriptionsArrayResId), resources.getStringArray(typesArrayResId));
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A state already CANCELLED is kept, so a cancel before expand() makes it add nothing.
			if (state == PlaylistLoader.LoaderState.PENDING) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			// The four arrays are read at the same index; non-feed tracks are added from them as
			// they stand.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
				if (type != AudioItem.TrackType.FEED) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				try {
					readFeed(files[i], titles[i]);
				} catch (IOException | XmlPullParserException | RuntimeException e) {
					if (!isCancelled()) {
						state = PlaylistLoader.LoaderState.FAILED;
					}
					// Returns this so that calls can chain into build().
					return this;
				}
			}
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.DONE;
			}
			return this;
		}

		/**
		 * Fetches an RSS 2.0 feed and reads it: the channel gives the playlist's title, author,
		 * description, link and image, and each item with an enclosure becomes a remote track with
		 * its title, publication date, description, length and author (the channel is its album).
		 */
		private void readFeed(String address, String feedTitle) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Episodes are collected apart from items, so that only those with an enclosure URL
			// are added once parsing ends.
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			// The channel's title, author, description, link and image; the first of each counts.
			String[] channel = new String[5];
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// Tags are matched with their prefix, as in "itunes:author".
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				AudioItem episode = null;
				// A cancel between events stops parsing at once, adding no episode and leaving the
				// channel fields untouched.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (isCancelled()) {
						return;
					}
					String tag = parser.getName();
					// Closing an item returns the parser to channel level, so later tags fill the
					// channel fields again.
					if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						episode = null;
					} else if (event != XmlPullParser.START_TAG) {
						continue;
					} else if ("item".equals(tag)) {
						episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
						episodes.add(episode);
					} else if ("enclosure".equals(tag) && episode != null) {
						episode.url = parser.getAttributeValue(null, "url");
					} else if ("itunes:image".equals(tag) && episode == null && channel[4] == null) {
						// The image address is the href attribute; an itunes:image inside an item
						// is ignored.
						channel[4] = parser.getAttributeValue(null, "href");
					} else if (episode == null) {
						// Maps the tag to a slot in channel: 0 for title; 1 for itunes:author or
						// managingEditor; 2 for description or itunes:summary; 3 for link; 4 for
						// url; -1 for any other tag. E.g. an image element's nested url fills slot
						// 4 when no itunes:image came first.
						int field = "title".equals(tag) ? 0 : "itunes:author".equals(tag) || "managingEditor".equals(tag) ? 1
								: "description".equals(tag) || "itunes:summary".equals(tag) ? 2 : "link".equals(tag) ? 3
								: "url".equals(tag) ? 4 : -1;
						if (field != -1 && channel[field] == null) {
							channel[field] = parser.nextText().trim();
						}
					} else if ("title".equals(tag)) {
						// A later title in the same item replaces the earlier one, while the
						// description keeps the first of description or itunes:summary.
						episode.title = parser.nextText().trim();
					} else if (("description".equals(tag) || "itunes:summary".equals(tag)) && episode.description == null) {
						episode.description = parser.nextText().trim();
					} else if ("itunes:author".equals(tag)) {
						episode.artist = parser.nextText().trim();
					} else if ("pubDate".equals(tag)) {
						// Kept as raw text; EpisodeAdapter parses it when it shows the row.
						episode.year = parser.nextText().trim();
					} else if ("itunes:duration".equals(tag)) {
						episode.duration = parseDuration(parser.nextText());
					}
				}
			} finally {
				connection.disconnect();
			}
			// Channel values win over the expander's own values; the title alone falls back to the
			// feed's name from the arrays.
			title = channel[0] != null ? channel[0] : title != null ? title : feedTitle;
			author = channel[1] != null ? channel[1] : author;
			description = channel[2] != null ? channel[2] : description;
			link = channel[3] != null ? channel[3] : link;
			imageUrl = channel[4] != null ? channel[4] : imageUrl;
			for (AudioItem episode : episodes) {
				if (episode.url != null && episode.url.length() > 0) {
					// Every episode's album is the final playlist title, and an episode without
					// its own author takes the channel's.
					episode.album = title;
					if (episode.artist == null) {
						episode.artist = author;
					}
					items.add(episode);
				}
			}
		}

		/** Seconds from an itunes:duration: "h:mm:ss", "m:ss" or seconds; 0 when it is none of these. */
		private static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.trim().split(":")) {
					// E.g. "1:02:03" gives (1 × 60 + 2) × 60 + 3 = 3723 and "45" gives 45. An
					// empty or non-numeric part, as in "" or "1:xx", returns 0.
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		/** The playlist made, or null when a feed could not be read. */
		Playlist build() {
			// Only FAILED yields null; any other state builds from the tracks gathered so far.
			if (state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = path;
			// The folder is the part before the first '/', e.g. "hymns/classic" gives "hymns". A
			// path without '/', or one starting with it, gives null.
			playlist.folder = path != null && path.indexOf('/') > 0 ? path.substring(0, path.indexOf('/')) : null;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.ownerClassName = ownerClassName;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.timestamp = System.currentTimeMillis();
			// The tracks go into the new playlist's own list; the AudioItem objects themselves are
			// shared with the expander.
			playlist.items.addAll(items);
			return playlist;
		}

		boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	/**
	 * Saves a playlist to a JSON file in the app's storage, or loads one back. load() throws
	 * FileNotFoundException when there is no such file; timestamp then tells when the playlist was
	 * made. A state set to CANCELLED from another thread stays.
	 */
	static class PlaylistLoader {

		enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so a cancel from another thread is seen; setState never replaces CANCELLED.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		long timestamp;

		/**
		 * Set only by the one-argument constructor; save() reads from it.
		 */
		private Playlist playlist;
		/**
		 * Set by a load() that returned normally; createPlaylist() reads from it, so it must come
		 * after such a load().
		 */
		private JSONObject loaded;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		void load(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The whole file is read into memory first, because JSONObject parses complete
				// text.
				for (int n; (n = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
				loaded = new JSONObject(bytes.toString("UTF-8"));
				// getLong throws JSONException when timestamp is absent or not a number, so such a
				// file fails as holding no playlist.
				timestamp = loaded.getLong("timestamp");
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				// Parse errors become IOException, so callers handle one exception type; the state
				// goes FAILED unless it was cancelled.
				setState(LoaderState.FAILED);
				throw new IOException(filename + " holds no playlist", e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist that load() read. */
		Playlist createPlaylist(Context context) {
			Playlist result = new Playlist();
			result.id = loaded.optString("id", null);
			result.title = loaded.optString("title", null);
			result.description = loaded.optString("description", null);
			result.author = loaded.optString("author", null);
			result.imageUrl = loaded.optString("imageUrl", null);
			result.link = loaded.optString("link", null);
			result.folder = loaded.optString("folder", null);
			result.ownerClassName = loaded.optString("ownerClassName", null);
			// A missing mode falls back to its default; valueOf throws on an unknown name.
			result.loadMode = LoadMode.valueOf(loaded.optString("loadMode", LoadMode.AUTOMATIC.name()));
			result.shuffleMode = ShuffleMode.valueOf(loaded.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			result.repeatMode = RepeatMode.valueOf(loaded.optString("repeatMode", RepeatMode.OFF.name()));
			result.timestamp = timestamp;
			JSONArray tracks = loaded.optJSONArray("items");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject track = tracks.optJSONObject(i);
				AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
						track.optString("description", null), AudioItem.TrackType.valueOf(track.optString("type")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				// optInt gives 0 when duration is absent.
				item.duration = track.optInt("duration");
				result.items.add(item);
			}
			// Set after the items are added, because setCurrentIndex turns any index outside the
			// list into -1, and an earlier call would clear it.
			result.setCurrentIndex(loaded.optInt("currentIndex", -1));
			return result;
		}

		void save(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			// MODE_PRIVATE replaces any existing file of that name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					// org.json's put with a null value removes the key, so null fields are left
					// out and come back as null through optString's fallback.
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("type", item.type.name())
							.put("duration", item.duration));
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("author", playlist.author)
						.put("imageUrl", playlist.imageUrl).put("link", playlist.link).put("folder", playlist.folder)
						.put("ownerClassName", playlist.ownerClassName).put("loadMode", playlist.loadMode.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("timestamp", playlist.timestamp)
						.put("items", tracks);
				out.write(json.toString().getBytes("UTF-8"));
				// The loader's timestamp mirrors the saved playlist's, as load() would report it.
				timestamp = playlist.timestamp;
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException("cannot write " + filename, e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		private void setState(LoaderState newState) {
			// A cancel from another thread sticks: later RUNNING, DONE or FAILED transitions are
			// dropped.
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}
	}
}
