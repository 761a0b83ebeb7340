package LanlaDor;

/**
 * A name and value, read through getters (a query parameter of a REST request).
 */
public class NameValuePair extends NameValue {

	/**
	 * name and value are fields of NameValue; this class only adds getters.
	 */
	public NameValuePair(String name, String value) { super(name, value); }
	public String getName() { return name; }
	public String getValue() { return value; }
}
