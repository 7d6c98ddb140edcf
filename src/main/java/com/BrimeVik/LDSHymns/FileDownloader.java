package com.BrimeVik.LDSHymns;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Forwards fetch progress as broadcasts and reports cancellation back to the fetcher.
	 */
	private final class ProgressListener implements FileFetcher.FileFetchListener {
	
		private Intent originalIntent;
		private String fromUri;
		private long totalBytes;
		volatile boolean cancelled;
		
		ProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public int getProgressStep() {
			// The step is 5% of the total but never under 2 MB: 100 MB gives 5 MB, 10 MB gives 2
			// MB, an unknown total of 0 gives 2 MB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public boolean onProgress(long progressBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);			
			}
			return cancelled;
		}

		@Override
		public void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Cancelled state. Set when the service is destroyed or a matching cancel request arrives, and
	 * cleared when the next queued download starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The listener object that responds to progress updates.
	 */
	volatile ProgressListener progressListener;
	
	/**
	 * Android system broadcaster.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * The URL of the currently downloading file.
	 */
	private volatile String currentUrl;
	
	/**
	 * Start time of the current download, used to ignore cancel requests older than it.
	 */
	private volatile long currentTimestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * This method downloads the file at the specified URL into the specified directory and filename.
	 * 
	 * @param fromUrl
	 * 				The URL of the file to download. This may not be null.
	 * 
	 * @param toPath
	 * 				The path where there downloaded file should be saved into. This should either be a filename or a 
	 * 				directory in which case the filename is derived from the URL.
	 * 				This may not be null.
	 * 
	 * @param acceptHeader
	 * 				The contents of the "Accept" header when initiating the HTTP connection.
	 * 
	 * @param unacceptableMimeTypes
	 * 				Optional list of MIME types that should be treated as errors if encountered.
	 * 
	 * @param overwriteExisting
	 * 				If true and the file exists it will be overwritten,
	 * 
	 * @param originalIntent
	 * 				The intent passed down into this service's thread.
	 * 
	 * @return The downloaded file (if successful) or null .
	 */
	private File downloadToFile(final String fromUrl, final String toPath, final String acceptHeader, 
			final Collection<String> unacceptableMimeTypes, final boolean overwriteExisting, final Intent originalIntent) 
	{
		WifiManager.WifiLock lock = null;
		
		if ((fromUrl == null) || (toPath == null)) {
			return null;
		}
		
		File file = null;
		file = new File(toPath);
		// For a directory the filename is guessed from the URL; failure throws rather than
		// returning null.
		if (file.isDirectory()) {
			final String filename = URLUtil.guessFileName(fromUrl, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}

		// An existing file is returned without downloading, and the caller still reports it as
		// downloaded.
		if (!overwriteExisting) {
			if (file.exists()) {
				return file;
			}
		}

		final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
		lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			if (lock != null) {
				// Not reference counted, so the single release in finally frees it whatever
				// happened.
				lock.setReferenceCounted(false);
				try {
					// If acquiring fails the download still goes ahead without the lock.
					lock.acquire();
				} catch (UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}

			String filename = file.getAbsolutePath();

			broadcastDownloading(fromUrl, filename, originalIntent);
			progressListener = new ProgressListener(fromUrl, new Intent(originalIntent));
			FileFetcher.download(fromUrl, file, acceptHeader, unacceptableMimeTypes, progressListener);
		} catch (IOException ex) {
			ex.printStackTrace();
			broadcastError(fromUrl, ex.getMessage(), originalIntent);
			return null;
		} finally {
			if ((lock != null) && (lock.isHeld())) {
				lock.release();
			}
		}
		return file;
	}

	/**
	 * Sends a broadcast about demanded download cancellation. 
	 * @param fromUrl  The URL of the file that is being downloaded.
	 * @param intent   The original intent that is kept as the broadcast's extras.
	 */
	private void broadcastCancelled(String fromUrl, Intent intent) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			// The original extras go in first so the FROM_URI written next overrides any value
			// they carried.
			broadcast.putExtras(intent.getExtras());
		}
		broadcast.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", fromUrl);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sends an error message broadcast about a failure in saving the requested file.
	 * @param fromUri	 The URI used for downloading the original file.
	 * @param errorMessage	 The error message describing the cause of the problem.
	 * @param originalIntent Original intent that is saved in the broadcast Intent as its extend parameters. 
	 */
	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", fromUri);
		intent.putExtra("com.BrimeVik.LDSHymns.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the active listener so an in-flight download stops at its
		// next progress step.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true; 
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was handled in onStartCommand; it downloads nothing.
		if ("com.BrimeVik.LDSHymns.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		cancelled = false;
		currentUrl = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
		currentTimestamp = intent.getLongExtra("com.BrimeVik.LDSHymns.extra.TIMESTAMP", 0);
		
		String toPath = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.BrimeVik.LDSHymns.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		boolean overwriteExisting = intent.getBooleanExtra("com.BrimeVik.LDSHymns.extra.OVERWRITE", true);
		
		File file = null;
		
		if ((currentUrl == null) || (toPath == null)) {
			broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		file = downloadToFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);
		
		// Cancellation wins even if a file came back. A null file without cancellation already had
		// its error broadcast.
		if (cancelled) {
			broadcastCancelled(currentUrl, intent);
		} else if (file != null) {
			broadcastDownloaded(currentUrl, file.getAbsolutePath(), intent);
		}
	}

	/**
	 * This method delivers the result over a broadcast.
	 * @param fromUri      URI for downloading the file.
	 * @param filePath     Final filename the file is saved into.
	 * @param originalIntent Original intent. 
	 */
	private void broadcastDownloaded(String fromUri, String filePath, Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", fromUri);
		intent.putExtra("com.BrimeVik.LDSHymns.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * This method delivers progress information over a broadcast.
	 * @param fromUri 	 URI for downloading the file.
	 * @param progress 	 Progress in downloading the file in bytes.
	 * @param total 	 Total size of the file to download in bytes. 
	 * @param originalIntent Original intent.
	 */
	private void broadcastProgress(String fromUri, long progress, long total, Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", fromUri);
		intent.putExtra("com.BrimeVik.LDSHymns.extra.PROGRESS_BYTES", progress);
		intent.putExtra("com.BrimeVik.LDSHymns.extra.TOTAL_BYTES", total);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * This method delivers a notification, that the requested download starts.
	 * @param fromUri		 URI for downloading the file.
	 * @param toPath 		 Final filename the file is saved into.
	 * @param originalIntent Original intent.
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.BrimeVik.LDSHymns.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.BrimeVik.LDSHymns.extra.FROM_URI", fromUri);
		intent.putExtra("com.BrimeVik.LDSHymns.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Cancel requests are acted on here, as they arrive, rather than waiting behind the queued
	 * download.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((action != null) 
				&& action.equals("com.BrimeVik.LDSHymns.FileDownloader.action.CANCEL")) {
				String url = intent.getStringExtra("com.BrimeVik.LDSHymns.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.BrimeVik.LDSHymns.extra.TIMESTAMP", 0);
				boolean ok = true;
				// A cancel stamped earlier than the current download is stale and ignored; a 0 on
				// either side disables the check.
				if ((timestamp != 0) && (currentTimestamp != 0) && (timestamp < currentTimestamp)) {
					ok = false;
				}
				
				// A null URL cancels whatever is running; an empty URL never matches.
				if ((url == null) || ((url.length() > 0) && (url.equals(currentUrl)) && (ok))) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true; 
					}
					// Reports the URL actually being downloaded, not the one in the request. The
					// service goes on with the downloads queued after it.
					broadcastCancelled(currentUrl, intent);
				}
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
