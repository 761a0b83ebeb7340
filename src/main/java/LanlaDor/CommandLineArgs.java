package LanlaDor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The parsed arguments: options by lower-case name (an option may repeat) and positional arguments. */
public class CommandLineArgs {
    private final Map<String, List<String>> options = new LinkedHashMap<>();
    private final List<String> positional = new ArrayList<>();

    void add(String name, String value) {
        // Repeats are appended in order, nulls included. get therefore returns null when the last
        // occurrence had no value.
        options.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
    }

    public boolean has(String name) {
        // add keeps names as given and lookups lower-case theirs, so names must be added in lower
        // case to be found.
        return options.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /** The option's last value; null when it is absent or has none. */
    public String get(String name) {
        List<String> values = getAll(name);
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    public List<String> getAll(String name) {
        // An absent option gives an immutable empty list.
        return options.getOrDefault(name.toLowerCase(Locale.ROOT), List.of());
    }

    public Set<String> names() {
        return options.keySet();
    }

    public List<String> positional() {
        // The list is mutable; parse appends to it.
        return positional;
    }
}
