package se.tortevio.stubs;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN (stubs/) for the ESL access-code server that CloudAccessCodeServerService calls at
 * ACCESS_CODE_SERVER (ESL_SECURITY_LEVEL 2), over plain HTTP. A store registers with a user name and
 * password; a registered store is handed a random access code per barcode, locks it to itself and
 * unlocks it again with the code it holds. A barcode locked by one store gets no code for another.
 *
 * Start: java -cp target/classes:$(cat target/classpath.txt) se.tortevio.stubs.AccessCodeServerStandIn 41502
 */
public class AccessCodeServerStandIn {

	/** The access code of one barcode and the store it was handed to. */
	public static class Code {
		public final int accessCode;
		public final String store;
		public volatile boolean locked;

		Code(int accessCode, String store) {
			this.accessCode = accessCode;
			this.store = store;
		}
	}

	/** Store name by registered store UUID. */
	public final Map<String, String> stores = new ConcurrentHashMap<>();
	/** Access codes by barcode. */
	public final Map<String, Code> codes = new ConcurrentHashMap<>();

	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;

	private AccessCodeServerStandIn(int port) throws IOException {
		server = StandInHttp.start(port, this::handle);
	}

	public static AccessCodeServerStandIn start(int port) throws IOException {
		return new AccessCodeServerStandIn(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Access-code server stand-in on http://127.0.0.1:" + start(StandInHttp.port(args, 41502)).getPort());
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/eslAccessCode/registerStore")) {
			Map<String, String> form = StandInHttp.form(exchange);
			if (form.getOrDefault("username", "").isEmpty() || form.getOrDefault("password", "").isEmpty()) {
				StandInHttp.answer(exchange, 200, "AUTHENTICATION_ERROR");
				return;
			}
			stores.put(form.get("storeUuid"), form.getOrDefault("storeName", ""));
			StandInHttp.answer(exchange, 200, "OK");
			return;
		}
		JsonNode batch = StandInHttp.JSON.readTree(exchange.getRequestBody());
		String store = batch.path("storeId").asText();
		if (!stores.containsKey(store)) {
			StandInHttp.answer(exchange, 403, "Store " + store + " is not registered");
			return;
		}
		switch (path) {
			case "/eslAccessCode/getBatch":
				ArrayNode handedOut = StandInHttp.JSON.createArrayNode();
				for (JsonNode barcode : batch.path("barcodes")) {
					Code code = codes.compute(barcode.asText(), (b, c) -> c == null || (!c.locked && !c.store.equals(store))
							? new Code(random.nextInt(), store) : c);
					ObjectNode entry = handedOut.addObject().put("barcode", barcode.asText());
					if (code.store.equals(store)) {
						entry.put("accessCode", code.accessCode);
					} else {
						entry.putNull("accessCode");
					}
				}
				StandInHttp.answer(exchange, 200, handedOut.toString());
				return;
			case "/eslAccessCode/lockBatch":
				ObjectNode locked = StandInHttp.JSON.createObjectNode();
				for (JsonNode barcode : batch.path("barcodes")) {
					Code code = codes.get(barcode.asText());
					boolean ok = code != null && code.store.equals(store);
					if (ok) {
						code.locked = true;
					}
					locked.put(barcode.asText(), ok ? "OK" : "NOK");
				}
				StandInHttp.answer(exchange, 200, locked.toString());
				return;
			case "/eslAccessCode/unlockBatch":
				ObjectNode unlocked = StandInHttp.JSON.createObjectNode();
				for (JsonNode entry : batch.path("eslAccessCodes")) {
					String barcode = entry.path("barcode").asText();
					Code code = codes.get(barcode);
					boolean ok = code != null && code.store.equals(store) && code.accessCode == entry.path("accessCode").asInt();
					if (ok) {
						codes.remove(barcode);
					}
					unlocked.put(barcode, ok ? "OK" : "NOK");
				}
				StandInHttp.answer(exchange, 200, unlocked.toString());
				return;
			default:
				StandInHttp.answer(exchange, 404, "No such path " + path);
		}
	}
}
