/*
 * Stand-in for the payment server that the payment library calls at its fixed
 * http://api.obbelia.com/... URLs. It listens on 127.0.0.1; the JVM reaches it through the
 * http.proxyHost and http.proxyPort settings. It serves the country list of one service from a
 * data file, and answers confirmations: NOTCONFIRMED, unpaid, unless a test's own call to
 * markPaid marks the request paid.
 *
 * java stub.PaymentServer <port> <serviceId> <secret> <countries.xml>
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PaymentServer {
	private static final String LIST = "/api/services/";
	private static final String CONFIRM = "/api/in-app-payments/confirm/";

	private final HttpServer http;
	private final String serviceId;
	private final String secret;
	private final File countries;
	/** Paid requests: request id to { phone, confirmation code }. */
	private final Map<String, String[]> paid = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	private PaymentServer(int port, String serviceId, String secret, File countries) throws IOException {
		this.serviceId = serviceId;
		this.secret = secret;
		this.countries = countries;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static PaymentServer start(int port, String serviceId, String secret, File countries) throws IOException {
		return new PaymentServer(port, serviceId, secret, countries);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Marks the request paid from the given phone; returns the confirmation code it gets. */
	public String markPaid(String requestId, String phone) {
		String code = String.valueOf(100000 + random.nextInt(900000));
		paid.put(requestId, new String[] { phone, code });
		return code;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		System.out.println("payment server: GET " + path);
		if (path.equals(LIST + serviceId + "." + md5(serviceId + secret) + ".xml")) {
			reply(exchange, 200, Files.readAllBytes(countries.toPath()));
		} else if (path.startsWith(CONFIRM)) {
			reply(exchange, 200, confirmation(path.substring(CONFIRM.length()).split("/")).getBytes(StandardCharsets.UTF_8));
		} else {
			reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** parts: service id, user id, request id, md5 of the first three and the secret. */
	private String confirmation(String[] parts) {
		String status = "NOTCONFIRMED";
		String phone = "-";
		String code = null;
		if (parts.length != 4 || !parts[0].equals(serviceId)
				|| !parts[3].equals(md5(parts[0] + parts[1] + parts[2] + secret))) {
			status = "SECERR";
		} else if (paid.containsKey(parts[2])) {
			status = "CONFIRMED";
			phone = paid.get(parts[2])[0];
			code = paid.get(parts[2])[1];
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><status>" + status + "</status><phone>"
				+ phone + "</phone>" + (code == null ? "" : "<cc>" + code + "</cc>") + "</response>\n";
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		PaymentServer server = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
		System.out.println("payment server on 127.0.0.1:" + server.port() + " for service " + args[1]);
	}
}
