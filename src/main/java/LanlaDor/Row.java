package LanlaDor;

/** One row of values that an operation emits or a script pushes. */
public class Row extends ItemSet {
}
