/*
 * Exercises DSDFactory against two servers started through StandIn and filled with the same
 * domains, so either server can answer. Each test bootstraps under its own application key and
 * closes it at the end, which keeps registrations from carrying over while the servers stay
 * shared. The tests cover bootstrap rules, typed reads, local providers, domain filtering, the
 * update observer, failover to the second server, domains added after bootstrap, and settings read
 * from a properties file.
 */
package zalmeno.dsd.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import zalmeno.dsd.client.cache.CacheProvider;
import zalmeno.dsd.client.config.FilePropertiesConfigurationProvider;
import zalmeno.dsd.client.config.RemoteConfigProvider;
import zalmeno.dsd.core.Domain;

/**
 * The client library against two stand-in servers.
 */
class DSDFactoryTest {

	static HttpServer server1, server2;
	static RemoteConfigProvider dsn1, dsn2;

	@BeforeAll
	static void start() throws Exception {
		server1 = StandIn.start();
		server2 = StandIn.start();
		dsn1 = StandIn.remote("dsn1", server1.getAddress().getPort());
		dsn2 = StandIn.remote("dsn2", server2.getAddress().getPort());
		for (RemoteConfigProvider dsn : List.of(dsn1, dsn2)) {
			// Values are JSON strings, so the typed reads must convert text: "60" to 60 and "1.5"
			// to 1.5f.
			StandIn.create(dsn, "app", "{\"ttl\":\"60\",\"name\":\"remote\",\"ratio\":\"1.5\",\"color\":\"red\"}");
			StandIn.create(dsn, "other", "{\"k\":\"v\"}");
		}
	}

	@AfterAll
	static void stop() {
		server1.stop(0);
		server2.stop(0);
	}

	@Test
	void bootstrapRegistersAKeyOnce() throws Exception {
		assertFalse(DSDFactory.isAppConfigured("once"));
		DSDFactory.bootstrap("once", dsn1, dsn2, null);
		assertTrue(DSDFactory.isInitialized());
		assertTrue(DSDFactory.isAppConfigured("once"));
		// A second bootstrap of an already configured key is accepted without an exception even
		// with null servers.
		DSDFactory.bootstrap("once", null, null, null);
		// An unconfigured key with only one server is rejected, and the failure leaves the key
		// unregistered.
		assertThrows(IllegalArgumentException.class, () -> DSDFactory.bootstrap("missing", dsn1, null, null));
		assertFalse(DSDFactory.isAppConfigured("missing"));
		DSDFactory.close("once");
	}

	@Test
	void valuesAreReadFromTheServersAndTheLocalProviders() throws Exception {
		// The local app domain sets only color, so the other app keys still come from the servers;
		// local is a domain the servers don't hold.
		DomainConfigProvider app = DomainConfigProvider.setup("app").setValue("color", "green", true).build();
		DomainConfigProvider local = DomainConfigProvider.setup("local").setValue("size", 3, false).build();
		DSDFactory.bootstrap("values", dsn1, dsn2, null, app, local);
		assertEquals("remote", DSDFactory.get("values", "app", "name"));
		assertEquals("remote", DSDFactory.getString("values", "app", "name"));
		assertEquals(60, DSDFactory.getInt("values", "app", "ttl"));
		assertEquals(1.5f, DSDFactory.getFloat("values", "app", "ratio"));
		assertArrayEquals("remote".toCharArray(), DSDFactory.getBlob("values", "app", "name"));
		assertTrue(DSDFactory.exists("values", "app", "ttl"));
		assertFalse(DSDFactory.exists("values", "app", "nothing"));
		// A missing key reads as null from get, while exists reports false for it.
		assertNull(DSDFactory.get("values", "app", "nothing"));
		// The local provider's green is read instead of the servers' red.
		assertEquals("green", DSDFactory.getString("values", "app", "color"));
		assertEquals(3, DSDFactory.getInt("values", "local", "size"));
		// An application key that was never bootstrapped throws rather than returning null.
		assertThrows(DSDFactory.UnknownApplicationKeyException.class, () -> DSDFactory.getString("unknown", "app", "name"));
		DSDFactory.close("values");
	}

	@Test
	void defaultDomainsKeepOnlyTheListedRemoteDomains() throws Exception {
		// Only app is listed, so other, which both servers hold, must not appear among the
		// provider's domains.
		DSDFactory.bootstrap("listed", dsn1, dsn2, List.of("app"), null);
		assertEquals(Set.of("app"), ((CacheProvider) DSDFactory.getProvider("listed")).availableDomains());
		DSDFactory.close("listed");
	}

	@Test
	void theObserverReceivesEachUpdatedDomain() throws Exception {
		List<Domain> updates = new ArrayList<>();
		DSDFactory.bootstrap("observed", dsn1, dsn2, (source, domain) -> updates.add((Domain) domain));
		// The update list is read right after bootstrap returns, so the app update must already
		// have arrived; get() fails otherwise.
		Domain app = updates.stream().filter(d -> d.getName().equals("app")).findFirst().get();
		assertEquals("remote", app.getValues().getValue("name"));
		DSDFactory.close("observed");
	}

	@Test
	void withDsn1StoppedTheSecondServerAnswers() throws Exception {
		// dsn1 points at port 1, where nothing answers in these tests, so the value has to come
		// from dsn2.
		DSDFactory.bootstrap("failover", StandIn.remote("dsn1", 1), dsn2, null);
		assertEquals("remote", DSDFactory.getString("failover", "app", "name"));
		DSDFactory.close("failover");
	}

	@Test
	void anAddedDomainGetsItsValuesShortlyAfter() throws Exception {
		DSDFactory.bootstrap("added", dsn1, dsn2, null);
		// late is created only after bootstrap, so the client can only learn of it through
		// addDomain.
		StandIn.create(dsn1, "late", "{\"k\":\"v\"}");
		DSDFactory.addDomain("added", "late");
		// Polls at most 50 times at 100 ms, about five seconds, because the values arrive some
		// time after addDomain returns.
		for (int i = 0; i < 50 && !DSDFactory.exists("added", "late", "k"); i++) Thread.sleep(100);
		assertEquals("v", DSDFactory.getString("added", "late", "k"));
		DSDFactory.close("added");
	}

	@Test
	void closeUnregistersTheKeySoItCanBeBootstrappedAgain() throws Exception {
		DSDFactory.bootstrap("closed", dsn1, dsn2, null);
		DSDFactory.close("closed");
		assertFalse(DSDFactory.isAppConfigured("closed"));
		// After close the key is unknown again, so reads throw instead of returning earlier
		// values.
		assertThrows(DSDFactory.UnknownApplicationKeyException.class, () -> DSDFactory.get("closed", "app", "name"));
		DSDFactory.bootstrap("closed", dsn1, dsn2, null);
		assertEquals("remote", DSDFactory.get("closed", "app", "name"));
		DSDFactory.close("closed");
	}

	@Test
	void aPropertiesFileGivesTheServersAndTheDomain(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("dsd.properties");
		// dsnN.* keys give each server's connection settings and domain names the domain to read.
		Files.writeString(file, "domain=other\n"
				+ "dsn1.host=localhost\ndsn1.port=" + server1.getAddress().getPort() + "\ndsn1.secured=false\ndsn1.user=admin\ndsn1.pwd=secret\n"
				+ "dsn2.host=localhost\ndsn2.port=" + server2.getAddress().getPort() + "\ndsn2.secured=false\ndsn2.user=admin\ndsn2.pwd=secret\n");
		FilePropertiesConfigurationProvider config = new FilePropertiesConfigurationProvider(file);
		List<RemoteConfigProvider> servers = config.remoteProviders();
		// Both servers hold other, so the read succeeds whichever order remoteProviders lists them
		// in.
		DSDFactory.bootstrap("file", servers.get(0), servers.get(1), null);
		assertEquals("v", DSDFactory.getString("file", config.domain(), "k"));
		DSDFactory.close("file");
	}
}
