/*
 * Stand-in for the app's server, which can't be had here: the JDK's HTTP server on loopback, on a
 * free port, holding one account and the notices queued for it. It serves POST /login,
 * GET /api/notifications/fetch and GET /logout, and records each request as "METHOD path status".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer
{
	private static final String COOKIE = "SESSION";

	private final HttpServer server;
	private final String mobile;
	private final String password;
	private final String realm;
	private final List<JSONObject> queued = new ArrayList<>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final List<String> requests = new ArrayList<>();

	public AppServer(String mobile, String password, String realm) throws IOException
	{
		this.mobile = mobile;
		this.password = password;
		this.realm = realm;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to give the app as http_host. */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Queues notices, each {"notification_type", "notification_id", "title", "content",
	 * "new_status"}, for the next fetch.
	 */
	public synchronized void queue(JSONArray notices) throws JSONException
	{
		for (int i = 0; i < notices.length(); i++) {
			queued.add(notices.getJSONObject(i));
		}
	}

	public synchronized List<String> requests()
	{
		return new ArrayList<>(requests);
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
		int status;
		JSONObject answer = new JSONObject();
		try {
			String session = session(exchange);
			if (method.equals("POST") && path.equals("/login")) {
				Map<String, String> form = form(exchange.getRequestBody());
				if (mobile.equals(form.get("mobile")) && password.equals(form.get("password"))
						&& realm.equals(form.get("login_type"))) {
					String id = UUID.randomUUID().toString();
					sessions.add(id);
					exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
					status = 200;
					answer.put("status", "logged in");
				} else {
					status = 401;
					answer.put("status", "wrong credentials");
				}
			} else if (method.equals("GET") && path.equals("/api/notifications/fetch")) {
				if (session == null) {
					status = 401;
					answer.put("status", "not logged in");
				} else {
					status = 200;
					answer = fetch();
				}
			} else if (method.equals("GET") && path.equals("/logout")) {
				if (session != null) {
					sessions.remove(session);
				}
				status = 200;
				answer.put("status", "logged out");
			} else {
				status = 404;
				answer.put("status", "not found");
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		synchronized (this) {
			requests.add(method + " " + path + " " + status);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The queued notices as records; once delivered they are not sent again. */
	private synchronized JSONObject fetch() throws JSONException
	{
		JSONArray records = new JSONArray();
		for (JSONObject notice : queued) {
			JSONObject payload = new JSONObject()
					.put("title", notice.getString("title"))
					.put("content", notice.getString("content"))
					.put("new_status", notice.optString("new_status"));
			records.put(new JSONObject()
					.put("notification_type", notice.getString("notification_type"))
					.put("notification_id", notice.getInt("notification_id"))
					.put("payload", payload.toString()));
		}
		queued.clear();
		return new JSONObject().put("TotalRecords", records.length()).put("Records", records);
	}

	/** The request's session id when it is a live one, else null. */
	private String session(HttpExchange exchange)
	{
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.contains(pair[1])) {
					return pair[1];
				}
			}
		}
		return null;
	}

	private static Map<String, String> form(InputStream body) throws IOException
	{
		Map<String, String> fields = new HashMap<>();
		String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
		for (String field : text.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2) {
				fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
						URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
			}
		}
		return fields;
	}
}
