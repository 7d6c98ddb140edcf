/*
 * Shows one web page screen built on a WebView. onCreate sets up the view and installs
 * ChromeClient, which handles storage quota and geolocation prompts, and PageClient, which decides
 * for each link whether the WebView loads it or another activity is started. It then loads a
 * bundled asset page named by an intent extra, or the saved state, or a URL from a string
 * resource. PageClient keeps the last handled URL in lastUrl so that reaching about:blank can
 * re-handle or reload it. Geolocation prompts that need a runtime permission park their callback
 * and origin until the dialog or onRequestPermissionsResult answers them.
 */
package com.BrimeVik.LDSHymns;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook66055 extends AndromoActivity {
	/**
	 * A value of -1 means the index has not been looked up yet. onCreate fills it once.
	 */
	int appIndex = -1;

	/**
	 * Answers WebView's browser-level requests: growing database storage and allowing geolocation
	 * for an origin.
	 */
	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the page's estimate, so an estimate of 5 MB gives a 10 MB quota,
			// whatever currentQuota or totalUsedQuota say.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocation is off, every origin is refused at once. When it is on, the origin
			// is allowed only once both fine and coarse location are granted.
			if (geolocationEnabled) {
				// If either permission is missing, the answer is deferred, because the callback
				// can only be invoked after the user responds.
				if ((ContextCompat.checkSelfPermission(Facebook66055.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
						|| (ContextCompat.checkSelfPermission(Facebook66055.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
				{
					// Rationale path: a dialog explains the request first. OK goes on to the
					// system request, while Cancel or dismissing the dialog refuses the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook66055.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Facebook66055.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Facebook66055.this, locationPermissions, REQ_LOCATION_PERMISSIONS);
										break;
									case Dialog.BUTTON_NEGATIVE:
										// Reads the pending fields rather than the captured
										// callback. Those fields are set just after show()
										// returns, which is before any click can be delivered on
										// the main thread.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Facebook66055.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, btnListener)
							.setNegativeButton(android.R.string.cancel, btnListener)
							.setOnCancelListener(onCancelListener)
							.create()
							.show();
						// Assigned after show() because the dialog does not block. Its listeners
						// run later and find these fields already filled.
						pendingGeoCallback = callback;
						pendingGeoOrigin = origin;
						return;
					} else {
						// Saved before the request so onRequestPermissionsResult can answer this
						// origin. A second prompt before that result replaces the earlier pending
						// pair.
						pendingGeoCallback = callback;
						pendingGeoOrigin = origin;

						ActivityCompat.requestPermissions(Facebook66055.this, locationPermissions, REQ_LOCATION_PERMISSIONS);
						return;
					}
				}

				// retain is false, so the grant is not remembered and each later prompt goes
				// through this method again.
				callback.invoke(origin, true, false);
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	WebView webView;
	MenuItem refreshItem;

	/**
	 * Tracks loading for the refresh indicator and sends every navigation through handleUrl.
	 */
	private final class PageClient extends WebViewClient {
		/**
		 * The last URL that handleUrl acted on or let load. It is read back when about:blank is
		 * reached.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the progress view set by onPageStarted, then flushes cookies through the
			// CookieSyncManager created in onCreate.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, (View) null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is kept because onCreateOptionsMenu may run after the page has started, and
			// it shows the indicator then.
			loading = true;
			showRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		
		@Override
		public android.webkit.WebResourceResponse shouldInterceptRequest (WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer API overload. Both overloads funnel into handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and swallowed: returning true keeps the WebView from
			// loading it.
			if ((url == null) || (url.equals("")))
			{
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}
		
		/**
		 * Records the URI as lastUrl even if launching fails, so a later about:blank retries it.
		 * Returns false and shows a toast when startActivity throws; a messageId of 0 suppresses
		 * the toast.
		 */
		private boolean startActionForUri(String action, Uri uri, int messageId) {
			lastUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (messageId != 0) {
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URI itself, and false to let it load.
		 * The checks run in this order: app URIs, fixed schemes, external-app mode, asset and
		 * blank pages, then ordinary links.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriStr = uri.toString();

			if (UriChecks.isAppUri(uri)) {
				if (!ExternalIntents.openAppUri(Facebook66055.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				startActionForUri(Intent.ACTION_DIAL, UriIntents.encode(UriChecks.normalize(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if ((!openInExternalApp) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				startIntentForUri(UriIntents.encode(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startActionForUri(Intent.ACTION_VIEW, UriIntents.encode(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActionForUri(Intent.ACTION_VIEW, UriIntents.encode(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActionForUri(Intent.ACTION_VIEW, UriIntents.encode(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startActionForUri(Intent.ACTION_VIEW, UriIntents.encode(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// External-app mode: any URI that UriChecks.shouldStayInWebView does not keep in the
			// WebView is converted and handed to ExternalIntents.openInBrowser.
			if (openInExternalApp) {
				Uri intentUri = null;
				String intentUriStr = null;
				try {
					if (UriChecks.shouldStayInWebView(uri)) {
						lastUrl = uriStr;
						return false;
					}

					intentUri = UriIntents.toExternalUri(uri);
					intentUriStr = intentUri.toString();

					try {
						ExternalIntents.openInBrowser(view.getContext(), intentUriStr);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUriStr;
					return true;
				} catch (Exception ex) {
					// processing WebView url failed
				}
				// Reached only when something in the try threw. The toast names the original URI
				// if it should stay, else the converted URI if conversion succeeded, else the
				// original. Only the converted case records the converted URI.
				if (UriChecks.shouldStayInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else if (intentUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
					lastUrl = intentUriStr;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uriStr;
				return true;
			}
			
			// This asset URL loads as-is and does not become lastUrl.
			if ("file:///android_asset/webkit/".equals(uriStr)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriStr)) {
				// Re-handle the last URL when it used one of the special schemes, otherwise reload it.
				Uri lastUri = Uri.parse(lastUrl);
				// For example, a lastUrl of tel:123 makes a blank page dial again, while an https
				// lastUrl is simply reloaded.
				boolean lastUrlSpecialScheme = false;
				if (lastUri != null) {
					String lastUrlScheme = lastUri.getScheme();
					if (("andromo".equals(lastUrlScheme)) || ("tel".equals(lastUrlScheme)) || ("mailto".equals(lastUrlScheme))
							|| ("geo".equals(lastUrlScheme)) || ("market".equals(lastUrlScheme)) || ("vnd.youtube".equals(lastUrlScheme))
							|| ("sms".equals(lastUrlScheme)) || ("smsto".equals(lastUrlScheme)))
					{
						lastUrlSpecialScheme = true;
					}
				}
				if (lastUrlSpecialScheme) {
					// lastUri has one of the listed schemes, so it can never equal about:blank.
					// The nested call therefore cannot reach this branch again.
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			
			// Ordinary link: remembered and left to the WebView.
			lastUrl = uriStr;
			return false;
		}

		/**
		 * Like startActionForUri, but the Intent comes from ExternalIntents.createIntent with the
		 * scheme, and any failure shows the same toast.
		 */
		private boolean startIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = ExternalIntents.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. A failed lookup or
	 * call is ignored, and nothing happens before onCreate assigns webView.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	/**
	 * Both permissions are requested together, and both must be granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Matched in onRequestPermissionsResult to tell geolocation results from other requests.
	 */
	private static final int REQ_LOCATION_PERMISSIONS = 1;
	/**
	 * Set while a permission request or rationale dialog is open, and cleared once the result is
	 * delivered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	private int pendingRequestCode = -1;
	
	/**
	 * Switches handleUrl to external-app mode, and also decides whether sms links go through
	 * startIntentForUri.
	 */
	private boolean openInExternalApp = false;
	private boolean loading = false;
	/**
	 * Read both in onCreate and in the prompt. False leaves geolocation off in the settings and
	 * refuses every origin.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together. On-screen zoom
	 * buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Replaces the refresh icon with a progress layout. It does nothing until the menu has been
	 * created.
	 */
	protected final void showRefreshItem() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook66055_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The section index is looked up only once; a value other than -1 is kept.
		if (appIndex == -1) appIndex = ActivityHelper.getAppIndex(Facebook66055.this);

		setToolbarTitle(R.string.Facebook66055_activity_title);

		// Must run before onPageFinished, onPause or onResume call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The storage path is built from the package name so it falls inside the app's own data
		// directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// API 21 and later only: mixed content uses compatibility mode, and third-party cookies
		// are accepted for this view.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(zoomEnabled);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(zoomEnabled);	// Configure support for multiple device screen sizes.
		webSettings.setLoadWithOverviewMode(zoomEnabled);
		webSettings.setUseWideViewPort(zoomEnabled);
		
		// A download is offered to any activity that views the URL with the server's MIME type. If
		// none exists, the URL goes to ExternalIntents.openInBrowser.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
										long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// No activity available that could open the link. Give the user a chance to open it in the
					// dedicated standalone web browser if available.
					ExternalIntents.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";

		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.BrimeVik.LDSHymns.NAVIGATION_PAGE");
		}
		if ((navigationPage == null) || (navigationPage.equals(""))) {
			if (savedInstanceState != null) {
				// The activity was destroyed and restarted by the Android Runtime, restore the WebView state
				// from the data previously stored in the Bundle.
				webView.restoreState(savedInstanceState);
			} else {
				// No saved Bundle data found, load the initial web page content instead.
				webView.loadUrl(getString(R.string.Facebook66055_webview_content));
			}

		} else {
			String urlAddress = "file:///android_asset/Facebook66055" + navigationPage;
			webView.loadUrl(urlAddress);
		}
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		
        // A page may have started loading before the menu existed, so the indicator is restored
        // here.
        if (loading) showRefreshItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
	    // Back steps through WebView history first. Only when there is no history does the
	    // activity handle the key.
	    if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    
	    if (id == R.id.refresh) {
	        if (webView != null) webView.reload();
	        return true;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing while in the background. onResume reverses
		// both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQ_LOCATION_PERMISSIONS:
				// Answers only when a geolocation prompt is waiting; otherwise the result goes to
				// the superclass.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean granted = true;
					// Every entry must be granted, so {GRANTED, DENIED} counts as denied. An empty
					// array, which comes from an interrupted request, also counts as denied.
					if (grantResults.length > 0) {
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								granted = false;
								break;
							}
						}
					} else {
						granted = false;
					}
					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					// Cleared so that a later result with nothing pending goes to the superclass.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The state saved here is what onCreate restores when no navigation extra is present.
		super.onSaveInstanceState(outState);
		// Save the state of the WebView so that it can be restored
		// if Android Runtime destroys this activity.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
