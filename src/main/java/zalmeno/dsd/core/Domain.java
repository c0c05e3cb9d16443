package zalmeno.dsd.core;

/**
 * A domain's name with its values, as sent to the observers of a cache update.
 */
public class Domain {

	private final String name;
	private final PropertyContainer values;

	public Domain(String name, PropertyContainer values) {
		this.name = name;
		this.values = values;
	}

	public static Domain empty(String name) {
		return new Domain(name, new ConfigurationMap());
	}

	public String getName() {
		return name;
	}

	public PropertyContainer getValues() {
		return values;
	}
}
