/*
 * Holds two handles. The first handle and its flag are fixed at construction, and the second
 * handle is set later with two more flags.
 */
package LanlaDor;

	/**
	* holds two handles, each with its flags
	*/ 
public final class NodePair{
	private AbstractHandle first;
	private boolean firstFlag;
	private AbstractHandle second;
	private boolean secondFlag;
	private boolean thirdFlag;

	public NodePair(AbstractHandle x, boolean y){
		first = x;
		firstFlag = y;
	}
	
	/**
	 * Until setSecond is called, getSecond returns null and isSecondFlag and isThirdFlag return
	 * false.
	 */
	public void setSecond(AbstractHandle x, boolean y, boolean z){
		second = x;
		secondFlag = y;  
		thirdFlag = z;
	}

	public boolean isFirstFlag(){
		return firstFlag;
	}

	public boolean isThirdFlag(){
		return thirdFlag;
	}

	public AbstractHandle getSecond(){
		return second;
	}

	public AbstractHandle getFirst(){
		return first;
	}

	public boolean isSecondFlag(){
		return secondFlag;
	}

}
