/*
 * An ArrayList with no added behaviour, used for lists of parsed expressions.
 */
package LanlaDor;

import java.util.ArrayList;

public class ExprList<T> extends ArrayList<T> {
}
