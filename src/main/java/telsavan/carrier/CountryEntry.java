package telsavan.carrier;

import java.io.Serializable;

/**
 * A country or world part in the explore lists: its code and its name as shown.
 */
public class CountryEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String code;
	public final String name;

	public CountryEntry(String code, String name) {
		this.code = code;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
