/*
 * The two ways of joining conditions: both must hold, or either one.
 */
package LanlaDor;

public enum LogicOp {
    And, Or
}
