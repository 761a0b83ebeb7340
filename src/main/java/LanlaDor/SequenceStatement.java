package LanlaDor;

/**
 * A statement that executes multiple statements in sequence.
 * 
 */
public class SequenceStatement extends BaseStatement
{
	private BaseStatement[] statements;
	private int index = -1;
	
  	private SequenceCursor cursor;
  	
  	/**
  	 * SequenceStatement constructor.
  	 */
  	public SequenceStatement(QueryContext base, BaseStatement[] s) throws Exception {
  	
  		context = base;
  		statements = s;
  		cursor = null;
  		index = -1;
  	}
  	/**
  	 * As long as there are more statements in the sequence, it moves to the next statement
  	 * and takes over its values.
  	 *
  	 * @return true if there is a statement to execute
  	 */
  	public boolean moveNext(){
	  	
		// try moving to the next statement
		index++;
		
		// Only indexes inside the array transfer values; past the end the index is parked at -2,
		// so further calls keep returning false.
		if((index > -1) && (index < statements.length)){ // there is more to come
		
			BaseStatement c = current();
			
			// transfer the values of the current statement
			descriptor = c.getDescriptor();
			parameters = c.getParameters();
			options = c.getOptions();
			
		}else{// no statements to transfer
		
			descriptor = null;
			// Setting -2 keeps the index negative so current() returns null after the end instead
			// of wrapping back to a valid entry.
			index = -2;
			return false;
		}
		
		return true;
  	}
  	
  	public BaseStatement current(){
  	
  		if(statements == null){
  			return null;
  		}
  	
  		if((index < statements.length) && (index >= 0)){
  			return statements[ index ];
  		}else{
  			return null;
  		}
  	}
	
	/**
	 * Executes the current statement and wraps its cursor.
	 * 
	 * @return A SequenceCursor over the current statement's cursor.
	 * @throws Exception 
	 */
	@Override
	public Cursor execute(ExecutionContext c) throws Exception{
	
		executionContext = c;
		
		BaseStatement s = current();
		
		// Raised when moveNext() has not been called yet or the sequence is exhausted or closed.
		if(s == null){
			throw new JsonException("CDataStatement", Messages.get("No statement to execute."));
		}
		
  		Cursor cr = s.execute(executionContext);
  		cursor = new SequenceCursor(this, cr);
  		return cursor;
  	}
  	
  	@Override
  	protected Cursor openCursor() throws Exception{
  		return null;
	}
	
	/**
	 * The combined flags of all statements in the sequence.
	 */
	@Override
  	public int flags(){
  		// OR of every statement's flags; an empty or closed sequence yields 0.
  		int rtn = 0;
  		
  		if(statements != null){
  		  for(BaseStatement s : statements){
  		  	rtn |= s.flags();
  		  }
  		}
  		
  		return rtn;
  	}
  	
  	@Override
  	public void close() throws Exception{
  		// Every statement is closed even if one fails; only the first exception is rethrown.
  		Exception ex = null;
  		if(statements != null){
			for(BaseStatement s : statements){
					
				try{
					s.close();
				}catch(Exception e){
					if(ex == null){
						ex = e;
					}
				}
			}
			index = -1;
			statements = null;
			descriptor = null;
		}
		
		if (ex != null)
		{
			throw ex;
		}
  	}
}
