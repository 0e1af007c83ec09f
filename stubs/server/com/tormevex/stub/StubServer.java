/*
 * Stand-in for the servers the SDK names (ad requests, tracking, media, daily config, payment):
 * an HTTPS server on 127.0.0.1:443 that the tests and the example start in-process. The JVM
 * resolves the servers' host names to this machine through stubs/hosts and trusts the
 * certificate made at build time. It answers from stubs/inventory.json and records every hit.
 */
package com.tormevex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StubServer implements HttpHandler {
	/** One request: "host/path?query" and its body. */
	public static class Hit {
		public final String url;
		public final String body;

		Hit(String url, String body) {
			this.url = url;
			this.body = body;
		}
	}

	/**
	 * One server per JVM: start() reuses it and stop() lets the next start() make a new one.
	 */
	private static StubServer running;
	private final HttpsServer server;
	private final JSONObject inventory;
	private final List<Hit> hits = new CopyOnWriteArrayList<Hit>();
	/**
	 * payId to paid flag; clear() keeps these orders, and ids go on counting up from 1000.
	 */
	private final Map<Long, Boolean> orders = new ConcurrentHashMap<Long, Boolean>();
	private final AtomicLong nextPayId = new AtomicLong(1000);
	private volatile int status = 200;
	private volatile boolean ordersPaid = false;
	private volatile long delay = 0;

	private StubServer() throws Exception {
		// A path relative to the working directory, so the server must be started from the project
		// root.
		inventory = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/inventory.json")), StandardCharsets.UTF_8));
		// Both stub.password and stub.keystore must be set, or the server does not start.
		char[] password = System.getProperty("stub.password").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Default trust and randomness; no client certificate is asked for.
		ssl.init(kmf.getKeyManagers(), null, null);
		// Port 443 lets https URLs without a port reach it; binding there can need extra rights on
		// some systems.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Four handler threads, so with answerDelay set at most four answers are pending at once.
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.createContext("/", this);
		server.start();
	}

	public static synchronized StubServer start() throws Exception {
		if (running == null) {
			running = new StubServer();
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			// stop(0) does not wait for exchanges still running.
			running.server.stop(0);
			running = null;
		}
	}

	/** The hits whose "host/path?query" starts with prefix, oldest first. */
	public List<Hit> hits(String prefix) {
		List<Hit> found = new ArrayList<Hit>();
		for (Hit hit : hits) {
			if (hit.url.startsWith(prefix)) {
				found.add(hit);
			}
		}
		return found;
	}

	public void clear() {
		hits.clear();
		status = 200;
		ordersPaid = false;
		delay = 0;
	}

	/** Every later answer waits this long, until clear(). */
	public void answerDelay(long millis) {
		delay = millis;
	}

	/** Every later answer has this HTTP status, until clear(). */
	public void answerStatus(int status) {
		this.status = status;
	}

	/** For tests only: the payment server says the orders it creates from now on are paid. */
	public void markNewOrdersPaid() {
		ordersPaid = true;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		// The port is cut from the Host header, so hits read "host/path" whatever port was used.
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		// Recorded before the delay and the status check, so hits answered with an error are
		// counted too.
		hits.add(new Hit(host + path + (query == null ? "" : "?" + query), body));
		byte[] answer;
		String type = "application/json; charset=utf-8";
		try {
			// Inside the try, so an interrupted wait answers 400.
			Thread.sleep(delay);
			if (status != 200) {
				answer = ("status " + status).getBytes(StandardCharsets.UTF_8);
				send(exchange, status, "text/plain", answer);
				return;
			} else if (path.equals("/Api/AdTrack/index")) {
				answer = ad(new JSONObject(body).getJSONObject("ad"));
			} else if (path.equals("/conf")) {
				// The query must be just "magic_key=<key>"; with other parameters the key matches
				// nothing and the answer is an empty object.
				String key = query == null ? "" : query.replaceFirst("^magic_key=", "");
				JSONObject config = inventory.getJSONObject("config").optJSONObject(key);
				answer = (config == null ? new JSONObject() : config).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/media/video.mp4")) {
				type = "video/mp4";
				// 64 KiB of patterned bytes: enough to download and cache, but not a playable
				// video.
				answer = new byte[64 * 1024];
				for (int i = 0; i < answer.length; i++) {
					answer[i] = (byte) (i * 31);
				}
			} else if (path.equals("/media/game.apk")) {
				type = "application/vnd.android.package-archive";
				answer = Files.readAllBytes(Paths.get(System.getProperty("stub.apk")));
			} else if (path.equals("/api/v1/pay/pre")) {
				answer = preOrder(new JSONObject(body));
			} else if (path.equals("/api/v1/pay/query")) {
				// A missing payId gives -1, which is never issued, so it is refused as an unknown
				// order.
				Boolean paid = orders.get(new JSONObject(body).optLong("payId", -1));
				answer = (paid == null ? refuse("no such order") : new JSONObject().put("code", 0).put("data", paid))
						.toString().getBytes(StandardCharsets.UTF_8);
			} else {
				// tracking hits, landing pages and notifications: recorded above
				type = "text/plain";
				answer = "ok".getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			// Any exception, such as a body that is not JSON, answers 400 with its message, or
			// "null" when it has none.
			send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, type, answer);
	}

	private byte[] ad(JSONObject request) throws Exception {
		JSONObject ads = inventory.getJSONObject("ads");
		String key = request.optString("magic_key");
		Object entry = ads.opt(key);
		// A string entry names another key whose entry is used instead; this is followed one step
		// only.
		if (entry instanceof String) {
			entry = ads.get((String) entry);
		}
		JSONObject answer;
		if (entry == null) {
			answer = refuse("unknown magic_key " + key);
		} else {
			// Ad types are keys written as numbers: ad_type 1 looks up "1".
			answer = ((JSONObject) entry).optJSONObject(String.valueOf(request.optInt("ad_type")));
			if (answer == null) {
				answer = refuse("no ad of type " + request.optInt("ad_type"));
			}
		}
		return answer.toString().getBytes(StandardCharsets.UTF_8);
	}

	private byte[] preOrder(JSONObject order) throws Exception {
		JSONObject answer;
		// A missing price counts as 0, so it is refused like any price below 1.
		if (order.optInt("price", 0) < 1 || order.optString("subject").isEmpty()) {
			answer = refuse("order needs a price and a subject");
		} else {
			long payId = nextPayId.getAndIncrement();
			// The paid flag is fixed when the order is made; markNewOrdersPaid does not change
			// older orders.
			orders.put(payId, ordersPaid);
			// payType 2 gets a checkout URL; any other type gets an order string, e.g.
			// "app_id=A&out_trade_no=1000&total_amount=5".
			String info = order.optInt("payType") == 2 ? "https://checkout.example/pay/wx/" + payId
					: "app_id=" + order.optString("appId") + "&out_trade_no=" + payId + "&total_amount=" + order.getInt("price");
			answer = new JSONObject().put("code", 0).put("data", new JSONObject().put("payId", payId).put("info", info));
		}
		return answer.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Code 1 marks a refusal with its message; code 0 marks success.
	 */
	private static JSONObject refuse(String msg) throws Exception {
		return new JSONObject().put("code", 1).put("msg", msg);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] answer) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// A length of 0 would switch HttpServer to chunked encoding.
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}
