package LanlaDor;

/**
 * A type table of ScopeSet; only its type is used.
 */
class TypeTable {
}
