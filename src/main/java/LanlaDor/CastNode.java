/*
 * A ColumnRef subclass that declares no members of its own.
 */
package LanlaDor;

public class CastNode extends ColumnRef {
}
