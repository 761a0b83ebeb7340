/*
 * Mutable public pair holding a name and its value.
 */
package LanlaDor;

public class NameValue {

	public String name;
	public String value;

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
