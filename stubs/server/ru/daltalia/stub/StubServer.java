// Stand-in for the services the app talks to and that can't be had here (the app's own backend,
// the translation and crash-log service, the game's server API): one small HTTP server on
// 127.0.0.1 that does their work in memory. The app is pointed at it by the system properties
// set in pom.xml (datastore.base, talberia.base, speedapi.base).
package ru.daltalia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class StubServer {

	public static final int PORT = Integer.getInteger("stub.port", 18765);

	private static StubServer sInstance = null;

	private final HttpServer mServer;

	private StubServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		TalberiaStub.register(this);
		SpeedApiStub.register(this);
		DataStoreStub.register(this);
		mServer.start();
	}

	/**
	 * Starts the server once per process; later calls give the running one.
	 */
	public static synchronized StubServer get() {
		if (sInstance == null) {
			try {
				sInstance = new StubServer();
			}
			catch (IOException e) {
				throw new IllegalStateException("stub server: " + e, e);
			}
		}
		return sInstance;
	}

	public void handle(String path, HttpHandler handler) {
		mServer.createContext(path, handler);
	}

	public static Map<String, String> query(HttpExchange exchange) {
		final Map<String, String> result = new HashMap<String, String>();
		final String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				final int i = pair.indexOf('=');
				final String name = i < 0 ? pair : pair.substring(0, i);
				final String value = i < 0 ? "" : pair.substring(i + 1);
				result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	public static String body(HttpExchange exchange) throws IOException {
		final InputStream in = exchange.getRequestBody();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	public static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	public static void main(String[] args) throws InterruptedException {
		get();
		System.out.println("Stub server on http://127.0.0.1:" + PORT + "/");
		Thread.currentThread().join();
	}

}
