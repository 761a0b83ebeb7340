/*
 * An Expression subtype that adds no members of its own.
 */
package LanlaDor;

public class QueryExpression extends Expression {
}
