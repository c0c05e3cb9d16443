package zalmeno.dsd.core.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.PropertyContainer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

/**
 * JSON over HTTP to a DSD server, with the connection settings that RemoteConfigProvider writes:
 * host, port (-1 for the scheme's default), secured, service, user and pwd (HTTP Basic),
 * the three timeouts in seconds and proxy.addr, proxy.port, proxy.user, proxy.pwd.
 */
public class RESTClient {

	/**
	 * The server answered 404: the domain or user is unknown there.
	 */
	@SuppressWarnings("serial")
	public static class NotFoundException extends IOException {
		public NotFoundException(String message) {
			super(message);
		}
	}

	private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

	/** JSON numbers are read keeping their text, so a ttl of 60 reads back as "60". */
	protected final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();

	private final HttpUrl base;
	private final OkHttpClient client;

	public RESTClient(LocalConfigurationProvider lcp) {
		PropertyContainer conf = lcp.getProvidedConfiguration();
		HttpUrl.Builder url = new HttpUrl.Builder()
				.scheme(conf.getValue("secured", Boolean.class).orElse(true) ? "https" : "http")
				.host(conf.getValue("host", String.class).orElse(""))
				.addPathSegments(conf.getValue("service", String.class).orElse("dsd-server"));
		int port = conf.getValue("port", Integer.class).orElse(-1);
		if (port > 0) url.port(port);
		base = url.build();

		String credentials = Credentials.basic(conf.getValue("user", String.class).orElse(""),
				conf.getValue("pwd", String.class).orElse(""));
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.connectTimeout(conf.getValue("connectionTimeout", Integer.class).orElse(60), TimeUnit.SECONDS)
				.readTimeout(conf.getValue("readTimeout", Integer.class).orElse(60), TimeUnit.SECONDS)
				.writeTimeout(conf.getValue("writeTimeout", Integer.class).orElse(60), TimeUnit.SECONDS)
				.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build()));
		conf.getValue("proxy.addr", String.class).ifPresent(addr -> builder.proxy(new Proxy(Proxy.Type.HTTP,
				new InetSocketAddress(addr, conf.getValue("proxy.port", Integer.class).orElse(80)))));
		conf.getValue("proxy.user", String.class).ifPresent(user -> {
			String proxyCredentials = Credentials.basic(user, conf.getValue("proxy.pwd", String.class).orElse(""));
			// Answers the proxy's 407 once; a second 407 means the credentials are refused.
			builder.proxyAuthenticator((route, response) -> response.request().header("Proxy-Authorization") != null ? null
					: response.request().newBuilder().header("Proxy-Authorization", proxyCredentials).build());
		});
		client = builder.build();
	}

	/**
	 * Sends body, when not null, as JSON to the path under the service, and returns the answer's
	 * text. A 404 throws NotFoundException, any other refusal an IOException naming the status.
	 */
	protected String call(String method, Object body, String... path) throws IOException {
		HttpUrl.Builder url = base.newBuilder();
		for (String segment : path) url.addPathSegment(segment);
		Request request = new Request.Builder().url(url.build())
				.method(method, body == null ? null : RequestBody.create(JSON, gson.toJson(body))).build();
		try (Response response = client.newCall(request).execute()) {
			if (response.isSuccessful()) return response.body().string();
			String status = "HTTP " + response.code() + " " + response.message() + " for " + method + " " + request.url().encodedPath();
			throw response.code() == 404 ? new NotFoundException(status) : new IOException(status);
		}
	}
}
