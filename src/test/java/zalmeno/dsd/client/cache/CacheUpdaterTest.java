/*
 * Checks cache refresh against two servers started fresh for each test: whether a domain reloads
 * depends on the static run counter and the domain's ttl, and a single-domain update takes dsn1's
 * answer when it has one, else dsn2's.
 */
package zalmeno.dsd.client.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import zalmeno.dsd.client.StandIn;
import zalmeno.dsd.client.config.RemoteConfigProvider;

class CacheUpdaterTest {

	HttpServer server1, server2;
	RemoteConfigProvider dsn1, dsn2;

	@BeforeEach
	void start() throws Exception {
		server1 = StandIn.start();
		server2 = StandIn.start();
		dsn1 = StandIn.remote("dsn1", server1.getAddress().getPort());
		dsn2 = StandIn.remote("dsn2", server2.getAddress().getPort());
	}

	@AfterEach
	void stop() {
		// execution is static, so it is reset after each test to keep one test's runs from
		// affecting the next.
		CacheUpdater.execution = 0;
		server1.stop(0);
		server2.stop(0);
	}

	@Test
	void updateRefreshesADomainOnlyOnRunsThatAreAMultipleOfItsTtl() throws Exception {
		StandIn.create(dsn1, "app", "{\"ttl\":\"60\",\"v\":\"1\"}");
		CacheProvider provider = new CacheProvider(null, dsn1, dsn2);
		CacheUpdater updater = new CacheUpdater(provider);
		// Run 0 is a multiple of any ttl, so this first run loads app with v=1.
		updater.update();
		StandIn.edit(dsn1, "app", "{\"v\":\"2\"}");
		// 61 is not a multiple of 60, so app is skipped and keeps v=1.
		CacheUpdater.execution = 61;
		updater.update();
		assertEquals("1", provider.getDomainProperties("app").getValue("v"));
		// 120 is a multiple of 60, so app reloads and sees v=2.
		CacheUpdater.execution = 120;
		updater.update();
		assertEquals("2", provider.getDomainProperties("app").getValue("v"));
	}

	@Test
	void updateDomainAsksDsn2OnlyWhenDsn1HasNoAnswer() throws Exception {
		StandIn.create(dsn2, "late", "{\"v\":\"from dsn2\"}");
		CacheProvider provider = new CacheProvider(null, dsn1, dsn2);
		provider.addDomain("late");
		CacheUpdater updater = new CacheUpdater(provider);
		// dsn1 does not have late, so dsn2's value is stored.
		updater.updateDomain("late");
		assertEquals("from dsn2", provider.getDomainProperties("late").getValue("v"));
		StandIn.create(dsn1, "late", "{\"v\":\"from dsn1\"}");
		StandIn.edit(dsn2, "late", "{\"v\":\"dsn2 again\"}");
		// dsn1 now answers, so its value wins even though dsn2 changed too.
		updater.updateDomain("late");
		assertEquals("from dsn1", provider.getDomainProperties("late").getValue("v"));
		server1.stop(0);
		// With server1 stopped, only dsn2 can answer.
		updater.updateDomain("late");
		assertEquals("dsn2 again", provider.getDomainProperties("late").getValue("v"));
	}
}
