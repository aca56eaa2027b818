// Stand-in for the game server's API (util/SpeedApi): answers server status for one shard and for
// all, the shard list and a driver's last login from the servers and drivers it is given, in the
// JSON SpeedApi reads; an unknown shard or driver gets the service's error reply.
package ru.daltalia.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SpeedApiStub {

	private static final String PATH = "/SpeedAPI/ws/game/nfsw/";

	/**
	 * One server per shard: shard name to status ("UP", "DOWN").
	 */
	private static final Map<String, String> sServers = new LinkedHashMap<String, String>();
	private static final Map<String, Long> sDrivers = new HashMap<String, Long>();

	private SpeedApiStub() {
	}

	public static void register(StubServer server) {
		server.handle(PATH, SpeedApiStub::handle);
	}

	public static synchronized void putServer(String shard, String status) {
		sServers.put(shard, status);
	}

	/**
	 * @param lastLogin the driver's last login in milliseconds since the epoch
	 */
	public static synchronized void putDriver(String name, long lastLogin) {
		sDrivers.put(name, lastLogin);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath().substring(PATH.length());
		final String shard = StubServer.query(exchange).get("shard");
		final String answer;
		synchronized (SpeedApiStub.class) {
			if (path.equals("server/status") && sServers.containsKey(shard)) {
				answer = "{\"worldServerStatus\":" + server(shard) + "}";
			}
			else if (path.equals("servers/status")) {
				final StringBuilder list = new StringBuilder();
				for (String name : sServers.keySet()) {
					list.append(list.length() == 0 ? "" : ",").append(server(name));
				}
				answer = "{\"worldServerStatus\":{\"worldServerStatusList\":[" + list + "]}}";
			}
			else if (path.equals("shard/list")) {
				final StringBuilder list = new StringBuilder();
				for (String name : sServers.keySet()) {
					list.append(list.length() == 0 ? "" : ",").append("{\"shardName\":").append(TalberiaStub.quote(name)).append('}');
				}
				answer = "{\"shardList\":[" + list + "]}";
			}
			else if (path.startsWith("driver/") && path.endsWith("/lastLogin")
					&& sDrivers.containsKey(path.substring(7, path.length() - 10))) {
				answer = "{\"worldLastLogin\":{\"lastLogin\":" + sDrivers.get(path.substring(7, path.length() - 10)) + "}}";
			}
			else {
				answer = null;
			}
		}
		if (answer == null) {
			final String code = path.startsWith("driver/") ? "DRIVERNAME_NO_MATCH" : "NO_MATCH";
			StubServer.send(exchange, 404, "application/json",
					"{\"webServiceException\":{\"statusCode\":404},\"errorCodes\":[\"" + code + "\"]}");
		}
		else {
			StubServer.send(exchange, 200, "application/json", answer);
		}
	}

	private static String server(String shard) {
		return "{\"shardName\":" + TalberiaStub.quote(shard) + ",\"status\":" + TalberiaStub.quote(sServers.get(shard)) + "}";
	}

}
