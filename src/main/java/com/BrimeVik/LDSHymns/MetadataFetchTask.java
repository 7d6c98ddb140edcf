/*
 * Derives the address of the stream server's status page and fetches it off the main thread with
 * 10-second timeouts. It strips the HTML tags and parses the text. doInBackground calls the
 * listener directly, so the outcome arrives on the background thread.
 */
package com.BrimeVik.LDSHymns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page (/7.html) and reads it into StreamMetadata.
 * A page that is missing (error -1) or is no status line (error -3) and a server that cannot be
 * reached (error -2) are told to onError first; the listener then gets StreamMetadata.empty().
 */
final class MetadataFetchTask extends MetadataLoader<String, Void> {

	/** Told on the task's thread. */
	interface FetchListener {
		void onMetadataLoaded(StreamMetadata metadata);

		/** url is the stream's address the task was given; a listener that keeps no record of bad pages leaves this out. */
		default void onError(String url, int error) {
		}
	}

	static final int ERROR_NO_PAGE = -1;
	static final int ERROR_NO_CONNECTION = -2;
	static final int ERROR_NOT_A_STATUS_PAGE = -3;

	private final FetchListener listener;

	MetadataFetchTask(FetchListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... urls) {
		StreamMetadata metadata = null;
		// Starts as no connection, so an IOException before any response leaves -2. A non-200
		// reply sets -1, and a page that was read sets -3, which is reported only when parsing
		// gave null.
		int error = ERROR_NO_CONNECTION;
		try {
			URL stream = new URL(urls[0]);
			// Uses the stream's protocol, host and port; a port of -1, meaning none was given,
			// keeps the protocol's default.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// The status page answers browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_NO_PAGE;
				} else {
					try (InputStream in = connection.getInputStream()) {
						ByteArrayOutputStream page = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						// Reading stops early on a cancel; the partial page is still parsed, but
						// nothing is reported below.
						for (int n; (n = in.read(buffer)) > 0 && !isCancelled();) {
							page.write(buffer, 0, n);
						}
						metadata = StreamMetadata.parse(page.toString("UTF-8").replaceAll("<[^>]*>", ""));
						error = ERROR_NOT_A_STATUS_PAGE;
					}
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// E.g. a read timeout after a 200 reply leaves error at -2, since -3 is set only after
			// parsing.
			metadata = null;
		}
		// A cancelled task tells the listener nothing, neither an error nor a result.
		if (isCancelled()) {
			return null;
		}
		if (metadata == null) {
			listener.onError(urls[0], error);
		}
		listener.onMetadataLoaded(metadata != null ? metadata : StreamMetadata.empty());
		return null;
	}
}
