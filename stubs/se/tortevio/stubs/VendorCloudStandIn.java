package se.tortevio.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN (stubs/) for the vendor cloud that CloudApiServiceImpl talks to at CUSTOMER_ACCESS_SERVER.
 * It registers stores (HTTP basic credentials), answers their pings, and keeps per store the labels,
 * store map, widget bundles and article groups it is sent. An IR position request is answered with
 * positions it computes from the request's measurements: each label is placed by the amplitudes it
 * shares with reference labels (fingerprints kept from calibration requests, and labels of the same
 * request that carry a manual position), or else among the located transceivers that heard it.
 *
 * Start: java -cp target/classes:$(cat target/classpath.txt) se.tortevio.stubs.VendorCloudStandIn 41501
 */
public class VendorCloudStandIn {

	/** A label used as a position reference: its location and what each transceiver heard of it. */
	public static class Reference {
		public final double x;
		public final double y;
		public final int floor;
		public final Map<String, Double> amplitudes;

		public Reference(double x, double y, int floor, Map<String, Double> amplitudes) {
			this.x = x;
			this.y = y;
			this.floor = floor;
			this.amplitudes = amplitudes;
		}
	}

	/** Store name by store UUID. */
	public final Map<String, String> registrations = new ConcurrentHashMap<>();
	/** Label submissions by store UUID and barcode. */
	public final Map<String, Map<String, JsonNode>> labels = new ConcurrentHashMap<>();
	/** The last map submission of each store, with storeMap, routingData and widgetSettings decoded. */
	public final Map<String, JsonNode> maps = new ConcurrentHashMap<>();
	/** Widget bundles by the Base64 of their SHA-256. */
	public final Map<String, byte[]> bundles = new ConcurrentHashMap<>();
	/** Article groups by store UUID and "propertyName=propertyValue". */
	public final Map<String, Map<String, JsonNode>> articleGroups = new ConcurrentHashMap<>();
	/** Fingerprint references by store UUID and barcode. */
	public final Map<String, Map<String, Reference>> fingerprints = new ConcurrentHashMap<>();
	/** Calculation responses by request token. */
	public final Map<String, JsonNode> irResults = new ConcurrentHashMap<>();

	private final HttpServer server;

	private VendorCloudStandIn(int port) throws IOException {
		server = StandInHttp.start(port, this::handle);
	}

	public static VendorCloudStandIn start(int port) throws IOException {
		return new VendorCloudStandIn(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Vendor cloud stand-in on http://127.0.0.1:" + start(StandInHttp.port(args, 41501)).getPort());
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/fingerprint")) {
			// GET /submission/2.0/{storeUuid}/fingerprint
			String[] parts = path.split("/");
			StandInHttp.answer(exchange, 200, fingerprint(parts[parts.length - 2]));
			return;
		}
		JsonNode data = StandInHttp.JSON.readTree(StandInHttp.formPart(exchange, "data"));
		String store = data.path("storeUuid").asText();
		if (path.equals("/submission/basic/2.0/register")) {
			String user = basicUser(exchange);
			if (user == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"cloud\"");
				StandInHttp.answer(exchange, 401, "Credentials required");
				return;
			}
			registrations.put(store, data.path("storeName").asText());
			StandInHttp.answer(exchange, 200, "Registered " + store + " for " + user);
			return;
		}
		if (!registrations.containsKey(store)) {
			StandInHttp.answer(exchange, 403, "Store " + store + " is not registered");
			return;
		}
		switch (path) {
			case "/submission/basic/2.0/ping":
				StandInHttp.answer(exchange, 200, "Registered: " + registrations.get(store));
				return;
			case "/submission/2.0/uploadItems":
				for (JsonNode label : data.path("labels")) {
					labels.computeIfAbsent(store, s -> new ConcurrentHashMap<>()).put(label.path("barcode").asText(), label);
				}
				break;
			case "/submission/2.0/uploadWidgetBundle":
				String hash = data.path("mapWidgetBundleHash").asText();
				if (data.path("mapWidgetBundle").isNull()) {
					if (!bundles.containsKey(hash)) {
						StandInHttp.answer(exchange, 404, "Bundle not known");
						return;
					}
				} else {
					byte[] bundle = data.path("mapWidgetBundle").binaryValue();
					if (!Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bundle)).equals(hash)) {
						StandInHttp.answer(exchange, 400, "Bundle does not match its hash");
						return;
					}
					bundles.put(hash, bundle);
				}
				break;
			case "/submission/2.0/uploadWidget":
				if (!bundles.containsKey(data.path("mapWidgetBundleHash").asText())) {
					StandInHttp.answer(exchange, 400, "Widget bundle not uploaded");
					return;
				}
				ObjectNode map = (ObjectNode) data;
				for (String field : new String[] {"storeMap", "routingData", "widgetSettings"}) {
					map.set(field, StandInHttp.JSON.readTree(gunzip(Base64.getDecoder().decode(data.path(field).asText()))));
				}
				maps.put(store, map);
				break;
			case "/submission/2.0/uploadArticleGroups":
				Map<String, JsonNode> groups = articleGroups.computeIfAbsent(store, s -> new ConcurrentHashMap<>());
				if (data.path("deleteOldArticleGroups").asBoolean()) {
					groups.clear();
				}
				for (JsonNode group : data.path("articleGroups")) {
					groups.put(group.path("propertyName").asText() + "=" + group.path("propertyValue").asText(), group);
				}
				break;
			case "/submission/2.0/uploadIrPositionRequest":
				String token = "irps/" + UUID.randomUUID();
				JsonNode request = StandInHttp.JSON.readTree(gunzip(data.path("irpsRequest").binaryValue()));
				irResults.put(token, calculate(store, request));
				StandInHttp.answer(exchange, 200, token);
				return;
			case "/submission/2.0/downloadIrPositionResponse":
				JsonNode result = irResults.get(data.path("url").asText());
				if (result == null) {
					StandInHttp.answer(exchange, 404, "No such request");
				} else {
					StandInHttp.answer(exchange, 200, result.toString());
				}
				return;
			default:
				StandInHttp.answer(exchange, 404, "No such path " + path);
				return;
		}
		StandInHttp.answer(exchange, 200, "OK");
	}

	private static String basicUser(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// The scheme must be exactly "Basic " here, though RFC 7617 treats the scheme name
		// case-insensitively; credentials that are not valid Base64 throw in the decode below and
		// are answered 400 by StandInHttp, not 401.
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), UTF_8).split(":", 2);
		return credentials.length == 2 && !credentials[0].isEmpty() && !credentials[1].isEmpty() ? credentials[0] : null;
	}

	private static byte[] gunzip(byte[] gzipped) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
			return in.readAllBytes();
		}
	}

	private String fingerprint(String store) {
		Map<String, Reference> references = fingerprints.getOrDefault(store, new HashMap<>());
		if (references.isEmpty()) {
			return "";
		}
		ObjectNode answer = StandInHttp.JSON.createObjectNode();
		ArrayNode measurements = answer.putArray("measurements");
		ArrayNode transceivers = answer.putArray("transceivers");
		references.keySet().forEach(barcode -> measurements.addObject().put("barcode", barcode));
		references.values().stream().flatMap(r -> r.amplitudes.keySet().stream()).distinct().forEach(transceivers::add);
		return answer.toString();
	}

	/** The calculation response to an IR position request (irps 3.0.0). */
	private JsonNode calculate(String store, JsonNode request) {
		Map<String, Reference> stored = fingerprints.computeIfAbsent(store, s -> new ConcurrentHashMap<>());
		request.path("fingerprintsForRemoval").forEach(barcode -> stored.remove(barcode.asText()));
		boolean calibration = "FINGERPRINT_CALIBRATION".equals(request.path("requestType").asText());

		Map<String, Reference> references = new HashMap<>(stored);
		for (JsonNode label : request.path("labels")) {
			JsonNode manual = label.path("manual").path("location");
			if (!manual.isMissingNode() && !manual.isNull()) {
				Reference reference = new Reference(manual.path("x").asDouble(), manual.path("y").asDouble(), manual.path("floor").asInt(),
						amplitudes(label));
				references.put(label.path("barcode").asText(), reference);
				if (calibration) {
					stored.put(label.path("barcode").asText(), reference);
				}
			}
		}
		Map<String, JsonNode> transceivers = new HashMap<>();
		request.path("transceivers").forEach(t -> transceivers.put(t.path("id").asText(), t.path("location")));

		ObjectNode response = StandInHttp.JSON.createObjectNode();
		response.put("status", "COMPLETED");
		ArrayNode positions = response.putArray("labelPositions");
		response.putArray("redoIrMeasurmement");
		if (calibration) {
			return response;
		}
		for (JsonNode label : request.path("labels")) {
			Map<String, Double> heard = amplitudes(label);
			ObjectNode position = positions.addObject().put("barcode", label.path("barcode").asText());
			Reference located = locate(heard, references, transceivers);
			if (located != null) {
				position.putObject("position").put("x", located.x).put("y", located.y).put("floor", located.floor);
			}
		}
		return response;
	}

	/** The strongest amplitude each transceiver heard of the label. */
	private static Map<String, Double> amplitudes(JsonNode label) {
		Map<String, Double> heard = new HashMap<>();
		for (JsonNode m : label.path("measurements")) {
			heard.merge(m.path("trxAddress").asText(), m.path("amplitude").asDouble(), Math::max);
		}
		return heard;
	}

	/**
	 * The mean of the three references nearest in amplitudes, weighted by 1/(1+distance); with no
	 * reference heard by a shared transceiver, the amplitude-weighted mean of the located transceivers
	 * that heard the label; null when neither exists.
	 */
	private static Reference locate(Map<String, Double> heard, Map<String, Reference> references, Map<String, JsonNode> transceivers) {
		if (heard.isEmpty()) {
			return null;
		}
		List<double[]> weighted = new ArrayList<>();
		int floor = 0;
		List<Reference> near = new ArrayList<>();
		for (Reference r : references.values()) {
			if (r.amplitudes.keySet().stream().anyMatch(heard::containsKey)) {
				near.add(r);
			}
		}
		if (!near.isEmpty()) {
			near.sort(Comparator.comparingDouble(r -> distance(heard, r.amplitudes)));
			floor = near.get(0).floor;
			for (Reference r : near.subList(0, Math.min(3, near.size()))) {
				weighted.add(new double[] {r.x, r.y, 1 / (1 + distance(heard, r.amplitudes))});
			}
		} else {
			double strongest = -1;
			for (Map.Entry<String, Double> e : heard.entrySet()) {
				JsonNode location = transceivers.get(e.getKey());
				if (location != null && !location.isMissingNode()) {
					weighted.add(new double[] {location.path("x").asDouble(), location.path("y").asDouble(), e.getValue()});
					if (e.getValue() > strongest) {
						strongest = e.getValue();
						floor = location.path("floor").asInt();
					}
				}
			}
		}
		double sum = weighted.stream().mapToDouble(w -> w[2]).sum();
		if (weighted.isEmpty() || sum <= 0) {
			return null;
		}
		return new Reference(weighted.stream().mapToDouble(w -> w[0] * w[2]).sum() / sum,
				weighted.stream().mapToDouble(w -> w[1] * w[2]).sum() / sum, floor, heard);
	}

	private static double distance(Map<String, Double> a, Map<String, Double> b) {
		double sum = 0;
		for (String trx : a.keySet()) {
			sum += Math.pow(a.get(trx) - b.getOrDefault(trx, 0.0), 2);
		}
		for (String trx : b.keySet()) {
			if (!a.containsKey(trx)) {
				sum += Math.pow(b.get(trx), 2);
			}
		}
		return Math.sqrt(sum);
	}
}
