/*
 * Builds small playlists of bundled-asset tracks and checks how next, previous and setCurrentIndex
 * move the current index under each repeat, load and shuffle mode; next returns false when it does
 * not advance.
 */
package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that pick the next track. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist playlist(int size) {
		String[] files = new String[size];
		String[] titles = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "track_" + i + ".wav";
			titles[i] = "Track " + i;
			types[i] = "ASSET";
		}
		// The titles array fills both middle arguments; each item is track_i.wav, titled Track i.
		return new Playlist.PlaylistExpander("Test/list", "Test").expand(files, titles, titles, types).build();
	}

	@Test
	public void theNextTrackFollowsTheRepeatAndLoadModes() {
		Playlist playlist = playlist(3);
		playlist.setCurrentIndex(2);
		// With repeat off and the index on the last of three, next does not advance and the index
		// stays 2.
		assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		// ONE_TRACK replays on a track end, but a manual next at the end still fails.
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		// ALL_TRACKS wraps 2 to 0, and previous wraps 0 back to 2.
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());

		playlist.loadMode = Playlist.LoadMode.MANUAL;
		// MANUAL load mode ignores track ends; only a manual next moves, from 0 to 1.
		assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOneAndKeepsTheList() {
		Playlist playlist = playlist(10);
		playlist.setCurrentIndex(4);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(playlist.getCurrentIndex());
		// Set.add returns false on a repeat, so ten distinct indices mean each track played once,
		// starting from 4; Track 7 still at index 7 shows the items keep their order.
		while (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(10, played.size());
		assertEquals("Track 7", playlist.getItem(7).title);

		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.setCurrentIndex(4);
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(5, playlist.getCurrentIndex());
	}
}
