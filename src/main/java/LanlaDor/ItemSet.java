/*
 * For each attribute, keeps the spelling first used and a list of values by index, both under the
 * lower-cased name. get, set, getCount and remove all go through that key, so "Name" and "NAME"
 * are one attribute.
 */
package LanlaDor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An ordered set of named attributes, each with one or more values; names are matched ignoring case.
 */
public class ItemSet {
    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, List<String>> values = new LinkedHashMap<>();
    private String pattern = "*";
    private boolean marked;

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public String get(String name) {
        return get(name, 0);
    }

    public String get(String name, int index) {
        List<String> v = values.get(key(name));
        // An unknown name, or an index at or past the end of the list, gives null. A negative
        // index reaches List.get and throws.
        return v == null || index >= v.size() ? null : v.get(index);
    }

    public String getValue(String name) {
        return get(name);
    }

    public String getValue(String name, int index) {
        return get(name, index);
    }

    public int getCount(String name) {
        List<String> v = values.get(key(name));
        return v == null ? 0 : v.size();
    }

    /** Replaces every value of the attribute with this one. */
    public void set(String name, String value) {
        // Removing first drops the other values and the stored spelling, so the spelling passed
        // here becomes the one listed.
        remove(name);
        set(name, value, 0);
    }

    public void set(String name, String value, int index) {
        // putIfAbsent keeps the first spelling: set("a", "y") followed by set("A", "x", 1) still
        // lists "a".
        names.putIfAbsent(key(name), name);
        List<String> v = values.computeIfAbsent(key(name), k -> new ArrayList<>());
        // Gaps are filled with null, so set("n", "v", 2) on a new name gives [null, null, "v"].
        while (v.size() <= index)
            v.add(null);
        v.set(index, value);
    }

    public void put(String name, String value) {
        set(name, value);
    }

    public void remove(String name) {
        names.remove(key(name));
        values.remove(key(name));
    }

    /** The attribute names in the order they were first set. */
    public List<String> getNames() {
        return new ArrayList<>(names.values());
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }
}
