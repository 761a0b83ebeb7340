/*
 * Adds no members to ColumnRef; only its type tells it apart.
 */
package LanlaDor;

public class NestedNode extends ColumnRef {
}
