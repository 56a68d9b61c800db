// Stand-in for the update server, which can't be had here: it answers the update check and
// serves the image, with Range requests, from the image file and version it is given.
// java stubs/server/UpdateServer.java <port> <image file> <image version>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
	private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*(-?\\d+)");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2]));
		System.out.println("update server on port " + server.getAddress().getPort());
	}

	/**
	 * Starts the server on 127.0.0.1; port 0 takes any free port.
	 */
	public static HttpServer start(int port, File image, int version) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, image, version);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File image, int version) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (method.equals("POST") && path.equals("/update")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher m = VERSION.matcher(body);
			String answer = "{\"errcode\":1}";
			if (m.find() && Integer.parseInt(m.group(1)) < version) {
				answer = "{\"errcode\":0,\"url\":\"http://" + exchange.getRequestHeaders().getFirst("Host")
						+ "/" + image.getName() + "\",\"filesize\":" + image.length() + "}";
			}
			send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
		} else if (method.equals("GET") && path.equals("/" + image.getName())) {
			byte[] data = Files.readAllBytes(image.toPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			Matcher m = range == null ? null : RANGE.matcher(range);
			if (m == null || !m.matches()) {
				send(exchange, 200, data);
				return;
			}
			int from = Integer.parseInt(m.group(1));
			int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
			if (from >= data.length || from > to) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			send(exchange, 206, Arrays.copyOfRange(data, from, to + 1));
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
