package com.BrimeVik.LDSHymns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Asks a live stream's server for its status page (/7.html) and reads it into StreamMetadata. */
final class MetadataFetchTask extends MetadataLoader<String> {

	/** Receives the stream's metadata, on the task's thread; StreamMetadata.empty() when the server gave none. */
	interface FetchListener {
		void onMetadataLoaded(StreamMetadata metadata);
	}

	private final FetchListener listener;

	MetadataFetchTask(FetchListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... urls) {
		StreamMetadata metadata = null;
		try {
			URL stream = new URL(urls[0]);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// The status page answers browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled();) {
					page.write(buffer, 0, n);
				}
				metadata = StreamMetadata.parse(page.toString("UTF-8").replaceAll("<[^>]*>", ""));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			metadata = null;
		}
		listener.onMetadataLoaded(metadata != null ? metadata : StreamMetadata.empty());
		return null;
	}
}
