/*
 * Stand-in for the office web server that the app wraps, for runs and tests on this machine.
 * It serves /default.aspx (a small page with a title) and the to-do commands that the app polls:
 *   /view/command.aspx?notify.count&uid=U  answers U's pending to-dos, digits only
 *   /view/command.aspx?notify.reset&uid=U  sets U's pending to-dos to 0
 * Every user starts with the number of pending to-dos given at start; any other page is 404.
 * Run alone: java -cp target/classes office.OfficeServer [port] [pending]
 */
package office;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OfficeServer {

	private final HttpServer server;
	private final int pendingAtStart;
	private final Map<String, Integer> pending = new ConcurrentHashMap<>();

	/** Starts on 127.0.0.1; port 0 takes a free one. */
	public OfficeServer(int port, int pendingAtStart) throws IOException {
		this.pendingAtStart = pendingAtStart;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** host:port, as a user types it into the app's server setting */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		if (path.equals("/default.aspx")) {
			answer(exchange, 200, "<html><head><title>Office</title></head><body>Office</body></html>");
		} else if (path.equals("/view/command.aspx") && query != null) {
			String uid = param(query, "uid");
			if (query.startsWith("notify.count&")) {
				answer(exchange, 200, String.valueOf(pending.computeIfAbsent(uid, u -> pendingAtStart)));
			} else if (query.startsWith("notify.reset&")) {
				pending.put(uid, 0);
				answer(exchange, 200, "0");
			} else {
				answer(exchange, 404, "");
			}
		} else {
			answer(exchange, 404, "");
		}
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int pendingAtStart = args.length > 1 ? Integer.parseInt(args[1]) : 3;
		OfficeServer server = new OfficeServer(port, pendingAtStart);
		System.out.println("office stand-in on http://" + server.address());
	}
}
