package LanlaDor;

/**
 * 
 * Grouping class for the scopes and symbol related collections in use.
 * 
 */

class ScopeSet {

	public boolean localFlag;
	
	public boolean globalFlag;
	
	public NameTable nameTable;
	
	public TypeTable typeTable; 
	
	public SymbolTable symbolTable; 
	
	public Scope localScope;
	
	public Scope globalScope;

	/**
	 * Returns the global scope when $ScopeName$ is "GLOBAL" (ignoring case),
	 * otherwise the local scope.
	 *  
	 * @return the scope for $ScopeName$
	 */
	
	public Scope getScope(java.lang.String aScopeName) {
		// Any name other than "GLOBAL", including null, selects the local scope.
		if (aScopeName != null && aScopeName.equalsIgnoreCase("GLOBAL")){
			return globalScope;
		}
		else{
			return localScope;
		}
	}

/**
 * A static buffer shared by every ScopeSet and every thread.
 */
public static byte[] sharedBuffer = null;

}  // ScopeSet
