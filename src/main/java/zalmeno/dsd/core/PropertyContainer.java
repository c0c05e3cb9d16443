package zalmeno.dsd.core;

import java.util.Optional;
import java.util.Set;

/**
 * Named values. The typed getValue converts a value where its text or number allows it.
 */
public interface PropertyContainer {

	Object getValue(String key);

	/**
	 * Empty for a missing key, a null value or a value that cannot be read as the given type.
	 */
	<T> Optional<T> getValue(String key, Class<T> type);

	void setValue(String key, Object value);

	Set<String> keySet();
}
