/*
 * Adds nothing to BinaryCondition; only its type sets it apart.
 */
package LanlaDor;

public class Predicate extends BinaryCondition {
}
