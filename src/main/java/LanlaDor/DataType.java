/*
 * Result types of expressions; conditions report BOOLEAN, and literals carry one.
 */
package LanlaDor;

public enum DataType {
    STRING, NUMBER, BOOLEAN, NULL
}
