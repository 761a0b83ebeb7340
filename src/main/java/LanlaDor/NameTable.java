package LanlaDor;

/**
 * A name table of ScopeSet; only its type is used.
 */
class NameTable {
}
