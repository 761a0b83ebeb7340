package LanlaDor;

/**
 * A symbol table of ScopeSet; only its type is used.
 */
class SymbolTable {
}
