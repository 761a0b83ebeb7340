package LanlaDor;

/**
 * A path mask such as "docs/*.txt": a folder prefix and a name pattern with '*' and '?'.
 */
public class PathFilter {

	private String prefix = "";
	private String pattern = ".*";

	public void setMask(String mask) {
		mask = mask == null ? "" : mask;
		// Without a '/', at is 0, so the prefix is empty and the whole mask is the name pattern.
		int at = mask.lastIndexOf('/') + 1;
		prefix = mask.substring(0, at);
		String name = mask.substring(at);
		// The name is quoted literally apart from its wildcards: "*.txt" becomes \Q\E.*\Q.txt\E,
		// where the dot matches only a dot.
		pattern = name.isEmpty() ? ".*" : ("\\Q" + name + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
	}

	public String getPrefix() { return prefix; }
	public int getPrefixLength() { return prefix.length(); }
	/** True when name is outside the prefix or its rest does not match the pattern. */
	public boolean isExcluded(String name) { return !name.startsWith(prefix) || !name.substring(prefix.length()).matches(pattern); }
}
