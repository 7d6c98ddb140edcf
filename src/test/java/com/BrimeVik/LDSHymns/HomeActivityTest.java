/*
 * Checks that the home list holds seven sections and that tapping one starts its activity: row 3,
 * Radio, opens Radio242051.
 */
package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void listsTheSectionsAndOpensTheOneTapped() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.home_list);

		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Radio", list.getAdapter().getItem(3));

		// performItemClick runs the item-click listener; the started intent is read back, not
		// launched.
		shadowOf(list).performItemClick(3);
		assertEquals("com.BrimeVik.LDSHymns.Radio242051", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
