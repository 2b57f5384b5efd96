package com.zenmetro.lagubuatmaingame;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A local HTTP server on 127.0.0.1 that stands in for the network in tests: feeds, Shoutcast pages and downloads.
 */
public final class LocalServer implements AutoCloseable {
	/**
	 * The JDK's HTTP server.
	 */
	private final HttpServer server;

	/**
	 * Starts the server on a free port of 127.0.0.1.
	 * @throws IOException if it cannot start.
	 */
	public LocalServer() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back. A backlog of 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	/**
	 * Serves a fixed body under a path.
	 * @param path the path, starting with "/".
	 * @param contentType the Content-Type header.
	 * @param body the body.
	 * @return the URL of the path.
	 */
	public String serve(final String path, final String contentType, final byte[] body) {
		return handle(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// The exact length is sent as Content-Length, and the stream is closed when the body
			// is written.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/**
	 * Serves a path with a handler of the test's own.
	 * @param path the path, starting with "/".
	 * @param handler the handler.
	 * @return the URL of the path.
	 */
	public String handle(final String path, final HttpHandler handler) {
		// Contexts match by path prefix. Registering the same path twice on one server throws.
		server.createContext(path, handler);
		return url(path);
	}

	/**
	 * Gets the URL of a path on this server.
	 * @param path the path, starting with "/".
	 * @return the URL.
	 */
	public String url(final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Stops the server.
	 */
	@Override
	public void close() {
		// Stops at once, without waiting for exchanges still running.
		server.stop(0);
	}
}
