package se.tortevio.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN helper (stubs/): the small HTTP server on 127.0.0.1 that the vendor cloud, access-code
 * server and statistics mailbox stand-ins share, with the request reading they need.
 */
final class StandInHttp {

	static final ObjectMapper JSON = new ObjectMapper();

	interface Route {
		/** Answers the exchange; an exception is answered as a bad request. */
		void handle(HttpExchange exchange) throws Exception;
	}

	private StandInHttp() {
	}

	static HttpServer start(int port, Route route) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				route.handle(exchange);
			} catch (Exception e) {
				try {
					answer(exchange, 400, e.toString());
				} catch (IOException ignored) {
					// the answer was already under way
				}
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	static void answer(HttpExchange exchange, int status, String body) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
		byte[] bytes = body.getBytes(UTF_8);
		// 0 sends a chunked body, so an empty answer still has one
		exchange.sendResponseHeaders(status, bytes.length == 0 ? 0 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** The text of one part of a multipart/form-data body. */
	static String formPart(HttpExchange exchange, String name) throws Exception {
		MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(exchange.getRequestBody().readAllBytes(),
				exchange.getRequestHeaders().getFirst("Content-Type")));
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			if (name.equals(new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name"))) {
				return new String(part.getInputStream().readAllBytes(), UTF_8);
			}
		}
		throw new IllegalArgumentException("No form part " + name);
	}

	/** The fields of an application/x-www-form-urlencoded body. */
	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return fields;
	}

	/** The port given as the first argument of a stand-in's start command. */
	static int port(String[] args, int fallback) {
		return args.length > 0 ? Integer.parseInt(args[0]) : fallback;
	}
}
