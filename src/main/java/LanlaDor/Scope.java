package LanlaDor;

/**
 * A scope of ScopeSet; only its type is used.
 */
class Scope {
}
