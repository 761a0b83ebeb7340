/*
 * Setting keys; ConnectionSettings looks each up by its constant's name.
 */
package LanlaDor;

public enum ConfigKeys {
    QueryPassthroughAlternativeName, CultureName, AllowScalarFunctions
}
