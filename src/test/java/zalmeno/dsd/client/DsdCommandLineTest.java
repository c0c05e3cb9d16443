/*
 * Runs the DSD program through its main method with standard output and error captured into one
 * string, then checks that text. One server serves the whole class, so domains and users made by
 * one test stay for later ones and each test uses its own names. Helpers build the connection
 * options for a given server and login, and line reproduces the key and value layout that the get
 * command prints.
 */
package zalmeno.dsd.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import zalmeno.dsd.client.config.FilePropertiesConfigurationProvider;

/**
 * The DSD program, run through its main method against the stand-in server of stubs/.
 */
class DsdCommandLineTest {

	/**
	 * Shared by all tests, so names must not clash between tests.
	 */
	static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		server = StandIn.start();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/** What the program prints and logs. */
	static String run(String... args) {
		// Both streams go to the same buffer so printed text and logged lines can be searched in
		// one string; finally restores them even if main throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer before it is read.
		PrintStream capture = new PrintStream(buffer, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			DomainServiceDiscovery.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString();
	}

	static String as(HttpServer target, String user, String password, String... command) {
		String[] options = {"--host=localhost", "--port=" + target.getAddress().getPort(), "--nosecure", "-u", user, "-p", password};
		// The connection options always come before the command words.
		return run(Stream.concat(Stream.of(options), Stream.of(command)).toArray(String[]::new));
	}

	static String admin(String... command) {
		return as(server, "admin", "secret", command);
	}

	static String line(String key, String value) {
		// The key framed by spaces and a colon is left-justified to 35 characters, then a space
		// and the value: line("ttl", "60") gives " ttl : " padded to 35 characters followed by "
		// 60".
		return String.format("%-35s %s", " " + key + " : ", value);
	}

	@Test
	void noArgumentsAndHelpPrintTheUsage() {
		assertTrue(run().contains("Usage: DSD [options] [command]"));
		assertTrue(run("--help").contains("Usage: DSD [options] [command]"));
	}

	@Test
	void versionPrintsTheVersionAndStops() {
		// --version stops the run: the output matches plain --version and has no usage text, so
		// generate never runs.
		String out = run("--version", "generate", "password=abc");
		assertTrue(out.contains("Version"));
		assertFalse(out.contains("Usage"));
		assertEquals(run("--version"), out);
	}

	@Test
	void generateHashesThePasswordTheSameWayEachTime() {
		String hash = run("generate", "password=abc");
		assertTrue(hash.trim().endsWith("="));
		// password=abc and -p abc give the same input, so the hashes must match; one changed
		// letter must change the hash.
		assertEquals(hash, run("generate", "-p", "abc"));
		assertNotEquals(hash, run("generate", "password=abd"));
	}

	@Test
	void getDomainsListsTheNamesOrSaysThereAreNone() throws Exception {
		// A server of its own, since the shared one may already hold domains from other tests.
		HttpServer empty = StandIn.start();
		try {
			assertTrue(as(empty, "admin", "secret", "get", "domains").contains("No domain avaliables."));
			as(empty, "admin", "secret", "create", "domain=first");
			assertTrue(as(empty, "admin", "secret", "get", "domains").contains("first\n"));
		} finally {
			empty.stop(0);
		}
	}

	@Test
	void createThenGetADomain() {
		// -K sets a key and private marks color; no ERROR line means the server accepted the
		// request.
		assertFalse(admin("create", "domain=shop", "-Kttl=60", "-Kcolor=red", "private=color").contains("ERROR"));
		String out = admin("get", "domain=shop");
		assertTrue(out.contains(line("ttl", "60")));
		assertTrue(out.contains(line("color", "red")));
	}

	@Test
	void createAReplicaWithOrWithoutData() {
		admin("create", "domain=original", "-Kcolor=red");
		admin("create", "domain=original", "replica=clone", "withData");
		admin("create", "domain=original", "replica=shape");
		assertTrue(admin("get", "domain=clone").contains(line("color", "red")));
		// Without withData the replica keeps the keys but not their values, so color shows an
		// empty value.
		assertTrue(admin("get", "domain=shape").contains(line("color", "")));
	}

	@Test
	void setChangesMarksAndDeletesKeys() {
		admin("create", "domain=edited", "-Ka=1", "-Kb=2", "-Kc=3");
		// One set call changes a, makes b private and removes c.
		admin("set", "domain=edited", "-Ka=9", "private=b", "delete=c");
		String out = admin("get", "domain=edited");
		assertTrue(out.contains(line("a", "9")));
		assertFalse(out.contains(" c : "));
		admin("adduser", "viewer", "-r", "guest", "-p", "pw");
		// A guest sees a's new value but not the key made private.
		String guest = as(server, "viewer", "pw", "get", "domain=edited");
		assertTrue(guest.contains(line("a", "9")));
		assertFalse(guest.contains(" b : "));
	}

	@Test
	void deleteADomainAndAUser() {
		admin("create", "domain=gone");
		admin("adduser", "leaver", "-r", "guest", "-p", "pw");
		assertFalse(admin("delete", "domain=gone", "user=leaver").contains("ERROR"));
		assertFalse(admin("get", "domains").contains("gone"));
		assertTrue(admin("getuser", "leaver").contains("User not found."));
	}

	@Test
	void addUserThenListAndShowIt() {
		assertFalse(admin("adduser", "bob", "-r", "restricted", "-p", "pw").contains("ERROR"));
		assertTrue(admin("getuser", "list").contains("bob\n"));
		String out = admin("getuser", "bob");
		assertTrue(out.contains("User: bob"));
		assertTrue(out.contains("[restricted]"));
		assertTrue(admin("getuser", "nobody").contains("User not found."));
	}

	@Test
	void userPwdChangesWhichPasswordLogsIn() {
		admin("adduser", "carol", "-r", "admin", "-p", "old");
		assertTrue(admin("userpwd", "carol", "-p", "new").contains("Change password successful"));
		assertFalse(as(server, "carol", "new", "create", "domain=bycarol").contains("ERROR"));
		// After the change only the new password logs in; the old one is refused with 401.
		assertTrue(as(server, "carol", "old", "create", "domain=bycarol2").contains("401"));
	}

	@Test
	void rolesDecideWhetherPrivateKeysAreShown() {
		admin("create", "domain=vault", "-Kopen=1", "-Khidden=2", "private=hidden");
		admin("adduser", "dave", "-r", "guest", "-p", "pw");
		assertFalse(as(server, "dave", "pw", "get", "domain=vault").contains(" hidden : "));
		// Granting the admin role makes the private key visible to the same login.
		assertTrue(admin("roles", "dave", "-r", "admin").contains("Change roles successful"));
		assertTrue(as(server, "dave", "pw", "get", "domain=vault").contains(line("hidden", "2")));
	}

	@Test
	void aConfigFileNamesTheServer(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("dsd.properties");
		String port = String.valueOf(server.getAddress().getPort());
		admin("adduser", "frank", "-r", "admin", "-p", "007");
		// dsn1 is the live server with frank's login and dsn2 points at port 1, where nothing
		// answers, so the commands must succeed through dsn1.
		Files.writeString(file, "domain=2024\n"
				+ "dsn1.host=localhost\ndsn1.port=" + port + "\ndsn1.secured=false\ndsn1.user=frank\ndsn1.pwd=007\n"
				+ "dsn2.host=localhost\ndsn2.port=1\ndsn2.secured=false\ndsn2.user=admin\ndsn2.pwd=secret\n");
		assertEquals("2024", new FilePropertiesConfigurationProvider(file).domain());
		assertFalse(run("--config=" + file, "create", "domain=fromfile", "-Kk=v").contains("ERROR"));
		assertTrue(run("--config=" + file, "get", "domain=fromfile").contains(line("k", "v")));
	}

	@Test
	void aProxyForwardsTheRequests() {
		admin("create", "domain=proxied");
		// The host is port 1, where nothing answers, and the proxy is the live server, so the
		// listing only succeeds through the proxy.
		String out = run("--host=localhost", "--port=1", "--nosecure", "-u", "admin", "-p", "secret",
				"--proxy=localhost", "--proxyPort=" + server.getAddress().getPort(), "get", "domains");
		assertTrue(out.contains("proxied\n"));
	}

	@Test
	void aRefusedRequestLogsOneErrorNamingItsCause() {
		admin("create", "domain=twice");
		admin("adduser", "erin", "-r", "guest", "-p", "pw");
		// Each refusal is checked by its status: a wrong password, a guest's role, an unknown
		// domain and a name already taken.
		assertErrorLine(as(server, "admin", "wrong", "delete", "domain=twice"), "401 Unauthorized");
		assertErrorLine(as(server, "erin", "pw", "create", "domain=byguest"), "403 Forbidden");
		assertErrorLine(admin("delete", "domain=unknown"), "404 Not Found");
		assertErrorLine(admin("create", "domain=twice"), "409 Conflict");
		// Port 1 has no server, so the cause is the connection failure instead of an HTTP status.
		assertErrorLine(run("--host=localhost", "--port=1", "--nosecure", "-u", "admin", "-p", "secret", "adduser", "x", "-r", "guest", "-p", "x"),
				"Failed to connect");
		// userpwd reports failure through its own message, not only the error line.
		assertTrue(admin("userpwd", "unknown", "-p", "x").contains("Change password error"));
	}

	static void assertErrorLine(String out, String cause) {
		// Exactly one line holds both ERROR and the cause, and no stack trace line (a tab then "at
		// ") appears.
		assertEquals(1, out.lines().filter(l -> l.contains("ERROR") && l.contains(cause)).count(), out);
		assertFalse(out.contains("\tat "), out);
	}
}
