/*
 * A marker type with no members of its own.
 */
package LanlaDor;

public interface Handle {
}
