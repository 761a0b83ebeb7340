package LanlaDor;

import java.util.HashMap;

/** A connection's saved state between the runs of its operations, by key. */
public class StateStore extends HashMap<String, Object> {
}
