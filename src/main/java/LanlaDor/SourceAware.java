/*
 * Implemented by anything that can report the SourceInfo it originates from.
 */
package LanlaDor;

public interface SourceAware {
    SourceInfo getSource();
}
