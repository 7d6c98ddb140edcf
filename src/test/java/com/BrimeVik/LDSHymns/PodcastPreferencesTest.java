/*
 * Opens PodcastPreferences the way a podcast screen's menu does, and checks its play-mode
 * preference and its Up button. The preference is found in the PreferenceFragmentCompat held in
 * R.id.podcast_pref_content, under the key DEFAULT_PLAY_MODE. Its summary follows the chosen
 * entry, and the choice outlives the screen: PodcastPreferences.getDefaultPlayMode and a second
 * opening both read it back.
 */
package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	/** Opens the settings screen as a podcast screen's menu does. */
	private static PodcastPreferences open() {
		// setup takes the activity through create, start and resume, so the fragment is attached
		// before the preference is looked up.
		return Robolectric.buildActivity(PodcastPreferences.class,
				new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class)).setup().get();
	}

	private static ListPreference playMode(PodcastPreferences screen) {
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
				screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
	}

	@Test
	public void pickingTheOtherPlayModeShowsItAndKeepsIt() {
		PodcastPreferences screen = open();
		// With nothing picked yet, the mode is Stream.
		assertEquals("Stream", playMode(screen).getSummary().toString());
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
				screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		RecyclerView list = fragment.getListView();
		// Under Robolectric a RecyclerView has no size until it is measured and laid out. Without
		// this, findViewHolderForAdapterPosition returns null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Row 0 is the play-mode preference; clicking it opens its choice dialog.
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		// Idling the main looper lets the dialog show before getLatestDialog looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Entry 1 is "Download, then play".
		shadowOf(choices).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Download, then play", playMode(screen).getSummary().toString());
		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
		// A newly opened screen shows the stored choice.
		assertEquals("Download, then play", playMode(open()).getSummary().toString());
	}

	@Test
	public void upClosesTheScreen() {
		PodcastPreferences screen = open();
		// android.R.id.home is the Up button, and the screen finishes on it.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}
}
