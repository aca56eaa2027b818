// Stand-in for the app's own backend (appengine/DataStore over util/HttpClientAdapter): the login
// that turns a Google account's "ah" auth token into a SACSID session cookie, and the store of
// shared setups (/setup) and their reviews (/review). It keeps them in memory, takes a setup's
// author from the session, works out its rating and counts from its reviews and answers in the
// JSON that DataStore parses.
package ru.daltalia.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataStoreStub {

	/**
	 * Auth token → e-mail of its account, as the account's provider would know it. The device's
	 * side (the test or the start command) tells the stub each token it hands to the app. A session
	 * cookie is the token it was made from, so it stays valid while the token is known.
	 */
	private static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();

	private static final Map<Long, Map<String, Object>> SETUPS = new LinkedHashMap<Long, Map<String, Object>>();
	private static final Map<Long, Map<String, Object>> REVIEWS = new LinkedHashMap<Long, Map<String, Object>>();
	private static long sNextId = 1;
	private static volatile boolean sIsDown = false;

	private DataStoreStub() {
	}

	public static void register(StubServer server) {
		server.handle("/_ah/login", DataStoreStub::login);
		server.handle("/setup", exchange -> entity(exchange, true));
		server.handle("/review", exchange -> entity(exchange, false));
	}

	public static void addToken(String token, String email) {
		TOKENS.put(token, email);
	}

	/**
	 * While down, the backend answers every request with 503 and no JSON, as when it is gone.
	 */
	public static void setDown(boolean isDown) {
		sIsDown = isDown;
	}

	/**
	 * Forgets all setups, reviews and tokens (so the sessions made from them end too), and is up.
	 */
	public static synchronized void clear() {
		sIsDown = false;
		TOKENS.clear();
		SETUPS.clear();
		REVIEWS.clear();
	}

	/**
	 * Adds a setup as if the given e-mail had published it; returns its id.
	 */
	public static synchronized long addSetup(String email, long carId, String title, String build, String info) {
		return putSetup(email, carId, title, build, info);
	}

	/**
	 * Adds a review as if the given e-mail had sent it; returns its id.
	 */
	public static synchronized long addReview(String email, long setupId, int stars, String title, String comment) {
		return putReview(email, setupId, stars, title, comment);
	}

	/**
	 * The stored setups and reviews as the client gets them, e.g. for a test to check.
	 */
	public static synchronized List<JSONObject> setups() throws JSONException {
		return list(SETUPS, true, null);
	}

	public static synchronized List<JSONObject> reviews() throws JSONException {
		return list(REVIEWS, false, null);
	}

	private static void login(HttpExchange exchange) throws IOException {
		final String token = StubServer.query(exchange).get("auth");
		if (token == null || !TOKENS.containsKey(token)) {
			StubServer.send(exchange, 403, "text/plain", "Unknown auth token");
			return;
		}
		exchange.getResponseHeaders().add("Set-Cookie", "SACSID=" + token + "; Path=/");
		exchange.getResponseHeaders().add("Location", StubServer.query(exchange).getOrDefault("continue", "/"));
		StubServer.send(exchange, 302, "text/plain", "");
	}

	private static String user(HttpExchange exchange) {
		final List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					final String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals("SACSID")) {
						return TOKENS.get(pair[1]);
					}
				}
			}
		}
		return null;
	}

	private static void entity(HttpExchange exchange, boolean isSetup) throws IOException {
		if (sIsDown) {
			StubServer.send(exchange, 503, "text/plain", "Service unavailable");
			return;
		}
		final JSONObject reply;
		try {
			synchronized (DataStoreStub.class) {
				if ("POST".equals(exchange.getRequestMethod())) {
					reply = write(form(StubServer.body(exchange)), user(exchange), isSetup);
				} else {
					reply = new JSONObject().put("data", new JSONArray(read(StubServer.query(exchange), isSetup)));
				}
			}
		}
		catch (JSONException | RuntimeException e) {
			StubServer.send(exchange, 400, "text/plain", e.toString());
			return;
		}
		StubServer.send(exchange, 200, "application/json", reply.toString());
	}

	private static Map<String, String> form(String body) {
		final Map<String, String> result = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			final String[] nv = pair.split("=", 2);
			if (nv[0].length() > 0) {
				result.put(decode(nv[0]), nv.length > 1 ? decode(nv[1]) : "");
			}
		}
		return result;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static List<JSONObject> read(Map<String, String> q, boolean isSetup) throws JSONException {
		final Predicate<Map<String, Object>> filter = row -> (!q.containsKey("id") || row.get("id").toString().equals(q.get("id")))
				&& (!q.containsKey("carId") || row.get("carId").toString().equals(q.get("carId")))
				&& (!q.containsKey("build") || row.get("build").equals(q.get("build")))
				&& (!q.containsKey("setupId") || row.get("setupId").toString().equals(q.get("setupId")));
		return list(isSetup ? SETUPS : REVIEWS, isSetup, filter);
	}

	private static JSONObject write(Map<String, String> f, String email, boolean isSetup) throws JSONException {
		if (email == null) {
			return answer(false, "Sign in to share setups and reviews.");
		}
		final Map<Long, Map<String, Object>> table = isSetup ? SETUPS : REVIEWS;
		if ("delete".equals(f.get("action"))) {
			final Map<String, Object> row = table.get(Long.parseLong(f.get("id")));
			if (row == null) {
				return answer(false, "No such item.");
			}
			if (!email.equalsIgnoreCase((String) row.get("email"))) {
				return answer(false, "Only the author may delete it.");
			}
			table.remove(row.get("id"));
			if (isSetup) {
				REVIEWS.values().removeIf(review -> review.get("setupId").equals(row.get("id")));
			}
			return answer(true, "Deleted.");
		}
		if (!"put".equals(f.get("action"))) {
			return answer(false, "Unknown action.");
		}
		if (isSetup) {
			final String build = f.get("build");
			if (build == null || !build.matches("[YBRG]{6}") || f.get("title") == null || f.get("title").isEmpty()) {
				return answer(false, "A setup needs a title and six parts.");
			}
			putSetup(email, Long.parseLong(f.get("carId")), f.get("title"), build, f.getOrDefault("info", ""));
			return answer(true, "Setup saved.");
		}
		final long setupId = Long.parseLong(f.get("setupId"));
		final int stars = Integer.parseInt(f.get("stars"));
		if (!SETUPS.containsKey(setupId) || stars < 0 || stars > 5) {
			return answer(false, "No such setup or rating.");
		}
		putReview(email, setupId, stars, f.getOrDefault("title", ""), f.getOrDefault("comment", ""));
		return answer(true, "Review saved.");
	}

	/**
	 * A setup is one per build, car and author: publishing the same build again updates it.
	 */
	private static long putSetup(String email, long carId, String title, String build, String info) {
		Map<String, Object> row = find(SETUPS, r -> r.get("build").equals(build) && r.get("carId").equals(carId)
				&& ((String) r.get("email")).equalsIgnoreCase(email));
		if (row == null) {
			row = newRow(SETUPS, email);
			row.put("build", build);
			row.put("carId", carId);
		}
		row.put("title", title);
		row.put("info", info);
		row.put("date", now());
		return (Long) row.get("id");
	}

	/**
	 * A review is one per setup and user: reviewing again replaces the earlier one.
	 */
	private static long putReview(String email, long setupId, int stars, String title, String comment) {
		Map<String, Object> row = find(REVIEWS, r -> r.get("setupId").equals(setupId)
				&& ((String) r.get("email")).equalsIgnoreCase(email));
		if (row == null) {
			row = newRow(REVIEWS, email);
			row.put("setupId", setupId);
		}
		row.put("stars", stars);
		row.put("title", title);
		row.put("comment", comment);
		row.put("date", now());
		return (Long) row.get("id");
	}

	private static Map<String, Object> newRow(Map<Long, Map<String, Object>> table, String email) {
		final Map<String, Object> row = new LinkedHashMap<String, Object>();
		final long id = sNextId++;
		row.put("id", id);
		row.put("email", email);
		table.put(id, row);
		return row;
	}

	private static Map<String, Object> find(Map<Long, Map<String, Object>> table, Predicate<Map<String, Object>> filter) {
		for (Map<String, Object> row : table.values()) {
			if (filter.test(row)) {
				return row;
			}
		}
		return null;
	}

	private static List<JSONObject> list(Map<Long, Map<String, Object>> table, boolean isSetup, Predicate<Map<String, Object>> filter)
			throws JSONException {
		final List<JSONObject> result = new ArrayList<JSONObject>();
		for (Map<String, Object> row : table.values()) {
			if (filter == null || filter.test(row)) {
				final JSONObject json = new JSONObject(row);
				if (isSetup) {
					rate(json);
				} else {
					json.put("user", row.get("email"));
				}
				result.add(json);
			}
		}
		return result;
	}

	/**
	 * Author, rating and counts of a setup from its reviews: a vote is a review with stars, a
	 * review counts when it has a comment; the weighted rating pulls a setup with few votes
	 * towards the middle (3 stars) as if it had two votes more.
	 */
	private static void rate(JSONObject setup) throws JSONException {
		int votes = 0;
		int reviews = 0;
		int sum = 0;
		for (Map<String, Object> review : REVIEWS.values()) {
			if (review.get("setupId").equals(setup.get("id"))) {
				final int stars = (Integer) review.get("stars");
				if (stars > 0) {
					++votes;
					sum += stars;
				}
				if (!((String) review.get("comment")).isEmpty()) {
					++reviews;
				}
			}
		}
		setup.put("author", setup.get("email"));
		setup.put("rating", String.valueOf(votes == 0 ? 0f : (float) sum / votes));
		setup.put("weightedRating", String.valueOf((sum + 3f * 2) / (votes + 2)));
		setup.put("voteCount", votes);
		setup.put("reviewCount", reviews);
	}

	private static JSONObject answer(boolean isSuccess, String message) throws JSONException {
		return new JSONObject().put("response", new JSONObject().put("isSuccess", isSuccess).put("message", message));
	}

	private static String now() {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

}
