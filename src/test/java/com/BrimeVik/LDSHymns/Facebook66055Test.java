/*
 * Starts the web-page section Facebook66055 under Robolectric and takes its WebView and the
 * WebViewClient the screen set on it. Tests then act as the page, calling the client and the
 * download listener directly, and check what the screen does with each URL or load event. start
 * must run before follow, since both use the shared activity, view and client fields.
 */
package com.BrimeVik.LDSHymns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Facebook66055Test {

	/**
	 * Extra key for a page path; it is read from the intent the screen starts, then that intent is
	 * fed back into start.
	 */
	private static final String PAGE = "com.BrimeVik.LDSHymns.NAVIGATION_PAGE";

	private Facebook66055 activity;
	private WebView webView;
	private WebViewClient client;

	/** Starts the screen with the intent the home screen sends. */
	private void start(Intent intent) {
		// setup() runs create, start and resume, so the WebView exists before the lookup; the
		// shadow records the client the screen set.
		activity = Robolectric.buildActivity(Facebook66055.class, intent).setup().get();
		webView = activity.findViewById(R.id.webView1);
		client = shadowOf(webView).getWebViewClient();
	}

	private void start() {
		start(new Intent().setClassName(RuntimeEnvironment.getApplication(), Facebook66055.class.getName()));
	}

	/** The page follows a link: returns whether the screen kept the WebView from loading it. */
	private boolean follow(String url) {
		// True means the screen handled the link itself, by starting an activity or toasting;
		// false lets the WebView load it.
		return client.shouldOverrideUrlLoading(webView, url);
	}

	@Test
	public void homeOpensTheConfiguredPageUnderTheSectionTitle() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView list = home.findViewById(R.id.home_list);
		// The screen is started with the intent home launched for row 6, so the hand-off from home
		// is tested too.
		shadowOf(list).performItemClick(6);
		start(shadowOf(home).getNextStartedActivity());

		assertEquals("http://localhost:8089/Facebook66055/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals("Web Page", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		assertFalse(follow("http://localhost:8089/Facebook66055/next.html"));
	}

	@Test
	public void refreshReloadsAndSpinsWhileAPageLoads() {
		start();
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertNull(refresh.getActionView());

		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// onPageStarted puts a ProgressBar in as the action view; onPageFinished takes it out,
		// leaving the icon.
		client.onPageStarted(webView, "http://localhost:8089/Facebook66055/index.html", null);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		client.onPageFinished(webView, "http://localhost:8089/Facebook66055/index.html");
		assertNull(refresh.getActionView());
		assertNotNull(refresh.getIcon());
	}

	@Test
	public void backWalksThroughThePagesBeforeLeaving() {
		start();
		// Two entries: the first press goes back to index.html, and the second finds nothing
		// behind it and finishes the screen without another goBack.
		shadowOf(webView).pushEntryToHistory("http://localhost:8089/Facebook66055/index.html");
		shadowOf(webView).pushEntryToHistory("http://localhost:8089/Facebook66055/next.html");

		pressBack();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertEquals("http://localhost:8089/Facebook66055/index.html", webView.getUrl());
		assertFalse(activity.isFinishing());

		pressBack();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	private void pressBack() {
		// A whole press, down then up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void schemeLinksStartTheirAppOrTellThatNoneTakesThem() {
		start();
		String[][] links = {
			{"tel://555-0100", Intent.ACTION_DIAL, "tel:555-0100", "No phone app to dial this number."},
			{"mailto:choir@example.org", Intent.ACTION_VIEW, null, "No e-mail app is set up."},
			{"geo:40.77,-111.89", Intent.ACTION_VIEW, null, "No app to show this map location."},
			{"market://details?id=org.example", Intent.ACTION_VIEW, null, "No app store to open this link."},
			{"vnd.youtube:abc123", Intent.ACTION_VIEW, null, "No app to open this link."},
			{"sms:555-0100", Intent.ACTION_VIEW, null, "No app to open this link."},
			{"smsto:555-0100", Intent.ACTION_SENDTO, null, "No app to open this link."},
		};
		for (String[] link : links) {
			assertTrue(link[0], follow(link[0]));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(link[0], link[1], started.getAction());
			assertEquals(link[2] != null ? link[2] : link[0], started.getDataString());
		}

		// checkActivities(true) makes startActivity throw when nothing matches, so the screen must
		// catch that and toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (String[] link : links) {
			assertTrue(link[0], follow(link[0]));
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertEquals(link[3], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void appLinksOpenTheSectionTheyName() {
		start();
		// Audio382713 starts com.BrimeVik.LDSHymns.Audio382713; a name with no class behind it
		// starts nothing and toasts.
		assertTrue(follow("andromo://Audio382713"));
		assertEquals("com.BrimeVik.LDSHymns.Audio382713", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		assertTrue(follow("andromo://Nowhere"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Could not open andromo://Nowhere", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDownloadGoesToAViewerForItsType() {
		start();
		// The URL and the MIME type go on together in one view intent.
		shadowOf(webView).getDownloadListener().onDownloadStart(
				"http://localhost:8089/Facebook66055/hymns.pdf", "", "", "application/pdf", 100);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://localhost:8089/Facebook66055/hymns.pdf"), started.getData());
		assertEquals("application/pdf", started.getType());
	}

	@Test
	public void aNavigationPageOpensFromTheBundledAssets() throws Exception {
		start();
		assertTrue(follow("andromo://Facebook66055/about.html"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("/about.html", intent.getStringExtra(PAGE));

		start(intent);
		assertEquals("file:///android_asset/Facebook66055/about.html", shadowOf(webView).getLastLoadedUrl());
		// AssetManager.open throws if the file is absent, so this proves the page is bundled.
		activity.getAssets().open("Facebook66055/about.html").close();
	}

	@Test
	public void upFromTheSectionReturnsToTheHomeScreen() {
		start();
		// android.R.id.home is the Up button.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
