/*
 * Stores named settings in one insertion-ordered map that every constructor fills by copying, and
 * reads them back either raw or converted. The typed read tries, in order, null, a value already
 * of the type, String, char[], Boolean and then numbers, and gives empty wherever no rule fits.
 */
package zalmeno.dsd.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * PropertyContainer over a map that keeps insertion order and null values. Every constructor
 * copies, so later changes to the source are not seen.
 */
public class ConfigurationMap implements PropertyContainer {

	private final Map<String, Object> map = new LinkedHashMap<>();

	public ConfigurationMap() {
	}

	public ConfigurationMap(PropertyContainer source) {
		// Copies each key with its raw value, so a key whose value is null is kept rather than
		// dropped.
		source.keySet().forEach(key -> map.put(key, source.getValue(key)));
	}

	public ConfigurationMap(Map<String, Object> source) {
		map.putAll(source);
	}

	/**
	 * Returns the backing map itself, not a copy, so writes through it change this container.
	 */
	public Map<String, Object> getMap() {
		return map;
	}

	@Override
	public Object getValue(String key) {
		return map.get(key);
	}

	@Override
	public <T> Optional<T> getValue(String key, Class<T> type) {
		Object value = map.get(key);
		// type.cast(null) is null, so a null value gives empty; a value already of the type comes
		// back unconverted.
		if (value == null || type.isInstance(value)) return Optional.ofNullable(type.cast(value));
		// The trimmed text is used only for parsing; String and char[] results keep the untrimmed
		// text.
		String text = value.toString().trim();
		try {
			if (type == String.class) return Optional.of(type.cast(value.toString()));
			if (type == char[].class) return Optional.of(type.cast(value.toString().toCharArray()));
			if (type == Boolean.class) {
				// Only true or false, in any case, convert; Boolean.valueOf alone would turn any
				// other word into false.
				return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)
						? Optional.of(type.cast(Boolean.valueOf(text))) : Optional.empty();
			}
			Number number = value instanceof Number ? (Number) value : Double.valueOf(text);
			// Only whole numbers: "60" passes as 60.0 equals 60, while "1.5" fails (1.5 against 1)
			// and 3000000000 fails because intValue cannot hold it, so both end empty.
			if (type == Integer.class && number.doubleValue() == number.intValue()) return Optional.of(type.cast(number.intValue()));
			if (type == Long.class && number.doubleValue() == number.longValue()) return Optional.of(type.cast(number.longValue()));
			if (type == Float.class) return Optional.of(type.cast(number.floatValue()));
			if (type == Double.class) return Optional.of(type.cast(number.doubleValue()));
		} catch (NumberFormatException e) {
			// Text that is no number gives empty, as any other value that cannot be converted.
		}
		return Optional.empty();
	}

	@Override
	public void setValue(String key, Object value) {
		map.put(key, value);
	}

	@Override
	public Set<String> keySet() {
		return map.keySet();
	}
}
