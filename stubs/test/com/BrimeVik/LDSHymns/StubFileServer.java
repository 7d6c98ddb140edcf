package com.BrimeVik.LDSHymns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the podcast, radio and web hosts that the app reaches: a small HTTP server on
 * localhost that serves the files of a folder it is given (GET and HEAD; 404 for a file that is
 * not there). The app's feed, stream and page addresses point at http://localhost:8089/.
 */
public class StubFileServer implements AutoCloseable {

	public static final int PORT = 8089;

	private final HttpServer server;

	public StubFileServer(final File root) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", exchange -> serve(exchange, root));
		server.start();
	}

	private static void serve(HttpExchange exchange, File root) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		String type = Files.probeContentType(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(200, head ? -1 : body.length);
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
