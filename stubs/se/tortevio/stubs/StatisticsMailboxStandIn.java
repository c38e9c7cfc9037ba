package se.tortevio.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN (stubs/) for the statistics mailbox that StatisticsSubmitterImpl posts to at
 * http://STATISTICS_MAILBOX_SERVER/submitStatistics. It checks the signature over the data with the
 * installation's public key (r3server.crt.der, the pair of the server's /r3server.key.der), decrypts
 * the AES key with its own private key (statisticsMailbox.key.der, the pair of the server's
 * /publicStatistics.crt.der), then decrypts and inflates the statistics, keeps them and answers OK.
 * The keys were made once for this stand-in with openssl (see README).
 *
 * Start: java -cp target/classes:$(cat target/classpath.txt) se.tortevio.stubs.StatisticsMailboxStandIn 41503
 */
public class StatisticsMailboxStandIn {

	/** The statistics received, decrypted, in order. */
	public final List<JsonNode> received = new CopyOnWriteArrayList<>();

	private final PrivateKey mailboxKey;
	private final PublicKey installationKey;
	private final HttpServer server;

	private StatisticsMailboxStandIn(int port) throws IOException, GeneralSecurityException {
		KeyFactory rsa = KeyFactory.getInstance("RSA");
		mailboxKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(resource("statisticsMailbox.key.der")));
		installationKey = rsa.generatePublic(new X509EncodedKeySpec(resource("r3server.crt.der")));
		server = StandInHttp.start(port, this::handle);
	}

	public static StatisticsMailboxStandIn start(int port) throws IOException, GeneralSecurityException {
		return new StatisticsMailboxStandIn(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		System.out.println("Statistics mailbox stand-in on 127.0.0.1:" + start(StandInHttp.port(args, 41503)).getPort());
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = StatisticsMailboxStandIn.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	private void handle(HttpExchange exchange) throws Exception {
		if (!exchange.getRequestURI().getPath().equals("/submitStatistics")) {
			StandInHttp.answer(exchange, 404, "No such path");
			return;
		}
		JsonNode submission = StandInHttp.JSON.readTree(StandInHttp.formPart(exchange, "data"));
		if (!"1".equals(submission.path("version").asText())) {
			StandInHttp.answer(exchange, 200, "UNSUPPORTED_VERSION");
			return;
		}
		byte[] data = submission.path("data").binaryValue();
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(installationKey);
		signature.update(data);
		if (!signature.verify(submission.path("signature").binaryValue())) {
			StandInHttp.answer(exchange, 200, "SIGNATURE_ERROR");
			return;
		}
		Cipher rsa = Cipher.getInstance("RSA");
		rsa.init(Cipher.DECRYPT_MODE, mailboxKey);
		byte[] key = rsa.doFinal(submission.path("key").binaryValue());
		// the data is the 16-byte IV followed by the AES-CBC ciphertext of the deflated JSON
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
		byte[] deflated = aes.doFinal(data, 16, data.length - 16);
		try (InputStream json = new InflaterInputStream(new ByteArrayInputStream(deflated))) {
			received.add(StandInHttp.JSON.readTree(json));
		}
		StandInHttp.answer(exchange, 200, "OK");
	}
}
