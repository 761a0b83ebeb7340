/*
 * Shared long values 0, -1 and 1 held in static fields.
 */
package LanlaDor;

class LongConstants {
    public static long ZERO = 0;
    public static long MINUS_ONE = -1;
    public static long ONE = 1;
}
