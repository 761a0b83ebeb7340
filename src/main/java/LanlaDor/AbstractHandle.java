/*
 * Abstract base for Handle implementations that leaves emptiness checks, target copying, cloning
 * and attaching to subclasses.
 */
package LanlaDor;

/**
 * Common base for handles.
 *
 */
public abstract class AbstractHandle implements Handle {
    
	public abstract boolean isEmpty();
	
    public abstract Target copyTarget();
    
    @Override
    public abstract Object clone();
    
    protected abstract void attach(AbstractHandle obj);

}
