// STAND-IN, not the real DSD server, which can't be had here: a small server that keeps domains
// and users in memory and serves the DSD routes on 127.0.0.1, under /dsd-server/, so the DSD
// program and the client library can be tried and tested. It seeds one admin user.
// Run: java -cp target/dsd.jar stubs/DsdServer.java PORT ADMIN_USER ADMIN_PASSWORD
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DsdServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("DSD stand-in server on http://127.0.0.1:" + args[0] + "/dsd-server/");
	}

	public static HttpServer start(int port, String admin, String password) throws IOException {
		DsdServer dsd = new DsdServer();
		dsd.users.put(admin, user(password, new String[] {"admin"}));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/dsd-server/", dsd::handle);
		server.start();
		return server;
	}

	/** An HTTP status to answer with instead of a body. */
	@SuppressWarnings("serial")
	private static class Status extends RuntimeException {
		final int code;

		Status(int code) {
			this.code = code;
		}
	}

	private final Gson gson = new Gson();
	private final Map<String, JsonObject> users = new LinkedHashMap<>();
	private final Map<String, JsonObject> domains = new LinkedHashMap<>();
	private final Map<String, Set<String>> privateKeys = new HashMap<>();

	private static JsonObject user(String password, String[] roles) {
		JsonObject user = new JsonObject();
		user.addProperty("password", password);
		user.add("roles", new Gson().toJsonTree(roles));
		return user;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		Object answer;
		try {
			String[] path = exchange.getRequestURI().getPath().substring("/dsd-server/".length()).split("/");
			String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
			answer = route(exchange.getRequestMethod(), path, body, roles(exchange.getRequestHeaders().getFirst("Authorization")));
		} catch (RuntimeException e) {
			// A Status names its code; any other failure, such as a malformed body, is a 400.
			code = e instanceof Status ? ((Status) e).code : 400;
			answer = Map.of("status", code);
		}
		byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The roles of the user that HTTP Basic names, or 401. */
	private Set<String> roles(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) throw new Status(401);
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		JsonObject user = users.get(credentials[0]);
		if (user == null || credentials.length < 2 || !credentials[1].equals(user.get("password").getAsString())) throw new Status(401);
		return strings(user.get("roles"));
	}

	private Set<String> strings(JsonElement array) {
		Set<String> result = new LinkedHashSet<>();
		if (array != null) array.getAsJsonArray().forEach(e -> result.add(e.getAsString()));
		return result;
	}

	private Object route(String method, String[] path, JsonObject body, Set<String> roles) {
		boolean admin = roles.contains("admin");
		if (!admin && (!method.equals("GET") || path[0].equals("users"))) throw new Status(403);
		String name = path.length > 1 ? path[1] : null;
		String action = method + (path.length > 2 ? " " + path[2] : "");
		if (path[0].equals("domains")) {
			if (name == null && method.equals("GET")) return domains.keySet();
			JsonObject domain = domains.get(name);
			if (action.equals("POST")) {
				if (domain != null) throw new Status(409);
				domains.put(name, body.has("values") ? body.getAsJsonObject("values") : new JsonObject());
				privateKeys.put(name, strings(body.get("private")));
				return Map.of();
			}
			if (domain == null) throw new Status(404);
			switch (action) {
			case "GET":
				JsonObject shown = domain.deepCopy();
				if (!admin) privateKeys.get(name).forEach(shown::remove);
				return shown;
			case "POST copy":
				String replica = body.get("replica").getAsString();
				if (domains.containsKey(replica)) throw new Status(409);
				JsonObject copy = domain.deepCopy();
				if (!body.get("withData").getAsBoolean()) copy.keySet().forEach(key -> copy.addProperty(key, ""));
				domains.put(replica, copy);
				Set<String> keys = new LinkedHashSet<>(privateKeys.get(name));
				keys.addAll(strings(body.get("private")));
				privateKeys.put(replica, keys);
				return Map.of();
			case "PUT":
				if (body.has("values")) body.getAsJsonObject("values").entrySet().forEach(e -> domain.add(e.getKey(), e.getValue()));
				privateKeys.get(name).addAll(strings(body.get("private")));
				strings(body.get("delete")).forEach(key -> {
					domain.remove(key);
					privateKeys.get(name).remove(key);
				});
				return Map.of();
			case "DELETE":
				domains.remove(name);
				privateKeys.remove(name);
				return Map.of();
			}
		} else if (path[0].equals("users")) {
			if (name == null && method.equals("GET")) return users.keySet();
			JsonObject user = users.get(name);
			if (action.equals("POST")) {
				if (user != null) throw new Status(409);
				users.put(name, user(body.get("password").getAsString(), strings(body.get("roles")).toArray(new String[0])));
				return Map.of();
			}
			if (user == null) throw new Status(404);
			switch (action) {
			case "GET":
				return Map.of("username", name, "roles", user.get("roles"));
			case "PUT password":
				user.add("password", body.get("password"));
				return Map.of();
			case "PUT roles":
				user.add("roles", body.get("roles"));
				return Map.of();
			case "DELETE":
				users.remove(name);
				return Map.of();
			}
		}
		throw new Status(404);
	}
}
