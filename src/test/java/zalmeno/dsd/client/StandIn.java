package zalmeno.dsd.client;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import zalmeno.dsd.client.config.RemoteConfigProvider;
import zalmeno.dsd.core.http.AdminHTTPClient;

/**
 * Starts the stand-in server of stubs/ (a class of the unnamed package) for the tests, with the
 * user admin/secret, and fills it.
 */
public final class StandIn {

	public static HttpServer start() throws Exception {
		return (HttpServer) Class.forName("DsdServer").getMethod("start", int.class, String.class, String.class)
				.invoke(null, 0, "admin", "secret");
	}

	public static RemoteConfigProvider remote(String name, int port) {
		return RemoteConfigProvider.create(name).host("localhost").port(port).useSSL(false)
				.username("admin").password("secret").build();
	}

	public static void create(RemoteConfigProvider dsn, String domain, String values) {
		new AdminHTTPClient(dsn).createDomain(domain, JsonParser.parseString(values).getAsJsonObject(), new String[0]);
	}

	public static void edit(RemoteConfigProvider dsn, String domain, String values) {
		new AdminHTTPClient(dsn).editDomain(domain, JsonParser.parseString(values).getAsJsonObject(), new String[0], new String[0]);
	}
}
