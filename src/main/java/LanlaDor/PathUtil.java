package LanlaDor;

/**
 * Path helpers.
 */
public final class PathUtil {

	private PathUtil() {}

	/** Splits path at its last separator ('/', or '\\' too with bothSeparators): dir gets the folder ("" for a top-level name), name the rest. */
	public static void splitPath(String path, TextBuilder dir, TextBuilder name, boolean bothSeparators) {
		// at is -1 when no separator is found. dir then becomes "" and name is the whole path.
		int at = Math.max(path.lastIndexOf('/'), bothSeparators ? path.lastIndexOf('\\') : -1);
		// A leading separator at index 0 also gives dir "".
		dir.set(path.substring(0, Math.max(at, 0)));
		name.set(path.substring(at + 1));
	}
}
