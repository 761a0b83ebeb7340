/*
 * Declares an empty package-private abstract class with no members.
 */
package LanlaDor;

abstract class ProtocolBase
{
}
