/*
 * Maps each administration task on users and domains to one HTTP call under the users or domains
 * path, with a JSON body built by Map.of, and reports failure without throwing. Writes go through
 * send, which returns true on a successful answer and otherwise logs the task's name with the
 * IOException message. Reads parse the answer with the inherited gson and fall back to an empty
 * result.
 */
package zalmeno.dsd.core.http;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import zalmeno.dsd.core.LocalConfigurationProvider;
import zalmeno.dsd.core.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Administers the domains and users of a DSD server. A refused request is logged as one error
 * line that names its cause.
 */
public class AdminHTTPClient extends RESTClient {

	/**
	 * A user as the server gives it.
	 */
	public static class Credential {
		/**
		 * Gson fills these from the JSON fields of the same names; a field the answer lacks stays
		 * null.
		 */
		private String username;
		private List<String> roles;

		public String getUsername() {
			return username;
		}

		public List<String> getRoles() {
			return roles;
		}
	}

	public AdminHTTPClient(LocalConfigurationProvider lcp) {
		super(lcp);
	}

	public void addUser(String username, List<String> roles, String password) {
		// Map.of throws on null values, so roles and password must both be given.
		send("Add user " + username, "POST", Map.of("roles", roles, "password", password), "users", username);
	}

	public Collection<String> getUsers() {
		try {
			// A refused or unreachable request is logged and gives an empty list, so the caller
			// sees no users in both cases.
			return gson.fromJson(call("GET", null, "users"), new TypeToken<List<String>>() {}.getType());
		} catch (IOException e) {
			Log.logger().error("List users failed: " + e.getMessage());
			return Collections.emptyList();
		}
	}

	/**
	 * Empty for a user the server doesn't know, and for a refused request, which is logged.
	 */
	public Optional<Credential> getUserDetails(String username) {
		try {
			return Optional.of(gson.fromJson(call("GET", null, "users", username), Credential.class));
		} catch (NotFoundException e) {
			return Optional.empty();
		} catch (IOException e) {
			Log.logger().error("Get user " + username + " failed: " + e.getMessage());
			return Optional.empty();
		}
	}

	public boolean changePwd(String username, String password) {
		// The boolean is send's result: false means the server refused the change or could not be
		// reached.
		return send("Change password of " + username, "PUT", Map.of("password", password), "users", username, "password");
	}

	public boolean changeRoles(String username, String[] roles) {
		return send("Change roles of " + username, "PUT", Map.of("roles", roles), "users", username, "roles");
	}

	public void copyDomain(String domain, String replica, boolean withData, String[] privateKeys) {
		// The replica's name travels in the body, not in the path, and the copy is requested under
		// the source domain.
		send("Copy domain " + domain + " to " + replica, "POST",
				Map.of("replica", replica, "withData", withData, "private", privateKeys), "domains", domain, "copy");
	}

	public void createDomain(String domain, JsonObject values, String[] privateKeys) {
		send("Create domain " + domain, "POST", Map.of("values", values, "private", privateKeys), "domains", domain);
	}

	public void editDomain(String domain, JsonObject values, String[] privateKeys, String[] deleteKeys) {
		send("Edit domain " + domain, "PUT", Map.of("values", values, "private", privateKeys, "delete", deleteKeys), "domains", domain);
	}

	public void deleteUser(String username) {
		send("Delete user " + username, "DELETE", null, "users", username);
	}

	public void deleteDomain(String domain) {
		send("Delete domain " + domain, "DELETE", null, "domains", domain);
	}

	/**
	 * Each path item is added with addPathSegment, which encodes a slash inside a name rather than
	 * splitting the path.
	 */
	private boolean send(String what, String method, Object body, String... path) {
		try {
			call(method, body, path);
			return true;
		} catch (IOException e) {
			// call's message names the status, method and path, e.g. "Delete domain x failed: HTTP
			// 404 Not Found for DELETE /dsd-server/domains/x" with the default service, giving one
			// error line per refusal.
			Log.logger().error(what + " failed: " + e.getMessage());
			return false;
		}
	}
}
