/*
 * Record with an offset, a label and a length, built by passing 4 to its base.
 */
package LanlaDor;

class HeaderRecord extends RecordBase
{
	public long offset;
	public String label;
	public int length;
	
	public HeaderRecord()
	{
		super(4);
	}
}
