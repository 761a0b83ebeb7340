package LanlaDor;

/** Marks a formatter that script values can apply, as in [x | log10()]. */
public interface ScriptFunction {
}
