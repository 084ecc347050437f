package ro.sync.ecss.extensions.api.node;

/**
 * Stand-in for the Oxygen XML Editor's attribute value of an Author element.
 */
public class AttrValue {
	private final String value;

	public AttrValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
