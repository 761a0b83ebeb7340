package LanlaDor;

/** Base of the script formatter functions. */
public abstract class FunctionBase {
}
