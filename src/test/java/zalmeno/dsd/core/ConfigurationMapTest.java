/*
 * Checks typed reads of one map holding a Long, number texts, a plain word, a boolean word and a
 * null: fitting conversions succeed, while failed conversions, null values and missing keys give
 * empty.
 */
package zalmeno.dsd.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class ConfigurationMapTest {

	@Test
	void typedValuesAreConvertedWhereTheTextOrNumberAllows() {
		ConfigurationMap map = new ConfigurationMap();
		map.setValue("port", 8080L);
		map.setValue("ttl", "60");
		map.setValue("ratio", "1.5");
		map.setValue("name", "abc");
		map.setValue("secured", "false");
		map.setValue("none", null);

		// 8080L is a Long, not an Integer, but it is whole, so it converts.
		assertEquals(Optional.of(8080), map.getValue("port", Integer.class));
		assertEquals(Optional.of(60), map.getValue("ttl", Integer.class));
		assertEquals(Optional.of(1.5f), map.getValue("ratio", Float.class));
		assertEquals(Optional.of("8080"), map.getValue("port", String.class));
		assertArrayEquals("abc".toCharArray(), map.getValue("name", char[].class).get());
		assertEquals(Optional.of(false), map.getValue("secured", Boolean.class));

		assertTrue(map.getValue("name", Integer.class).isEmpty());
		// 1.5 is not whole, so it gives no Integer.
		assertTrue(map.getValue("ratio", Integer.class).isEmpty());
		assertTrue(map.getValue("name", Boolean.class).isEmpty());
		// A key stored with null reads as empty, the same as a missing key.
		assertTrue(map.getValue("none", String.class).isEmpty());
		assertTrue(map.getValue("missing", String.class).isEmpty());
	}
}
