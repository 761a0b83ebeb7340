/*
 * Contract for a key that is compared against another key with the help of a Visitor.
 */
package LanlaDor;

public interface SortKey {
    int compareWith(SortKey other, Visitor visitor);
}
