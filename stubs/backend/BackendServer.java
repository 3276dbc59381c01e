// Stand-in for the app's backend: an HTTP server on 127.0.0.1 (JDK HttpServer) routing each page to the Store.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

	private static final String TEXT = "text/plain; charset=UTF-8", HTML = "text/html; charset=UTF-8";

	private final HttpServer server;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final Store store;

	private BackendServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		store = new Store(baseUrl());
		server.createContext("/", this::serve);
		server.setExecutor(pool);
		server.start();
	}

	/** Listens on 127.0.0.1 at the port (0: a free one). */
	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The last verification code made for that phone, or null. */
	public String smsCode(String phoneNumber) {
		return store.smsCode(phoneNumber);
	}

	/** The billing stand-in: marks a task as paid (no HTTP route does this). */
	public void markPaid(String taskID) {
		store.markPaid(taskID);
	}

	/** The feedback kept so far, each as {content, phone}. */
	public List<String[]> feedbacks() {
		return store.feedbacks();
	}

	public void setCurrentVersion(String v) {
		store.setVersion(v);
	}

	/** Clears users, tasks, codes, messages, feedback and paid marks. */
	public void reset() {
		store.reset();
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String page = ex.getRequestURI().getPath().substring(1), method = ex.getRequestMethod(), reply = null, type = TEXT;
			if (method.equals("GET") && page.equals("checkversion.thx")) {
				reply = store.checkVersion(param(ex, "version"));
			} else if (method.equals("GET") && page.equals("pay")) {
				reply = store.payPage(param(ex, "taskID"));
				type = HTML;
			} else if (method.equals("POST") && page.endsWith(".thx")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				reply = store.handle(page.substring(0, page.length() - 4), object(body));
			}
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** The request body as an object; an empty one when it is not a JSON object. */
	private static JsonObject object(String body) {
		try {
			JsonElement json = JsonParser.parseString(body);
			return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
		} catch (JsonParseException e) {
			return new JsonObject();
		}
	}

	/** A query parameter of the request, or null. */
	private static String param(HttpExchange ex, String name) {
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
					return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	public static void main(String[] args) {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("backend stand-in listening on " + s.baseUrl());
	}
}
