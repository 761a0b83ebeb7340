/*
 * Checks whether a string is made only of letters or digits, and returns strings the caller
 * chooses for the two outcomes.
 */
package LanlaDor;

public class AlphanumericCheckFunction extends StringFunction implements ScriptFunction 
{
	public AlphanumericCheckFunction() {}

	@Override
	public String evaluate(String aExpression, String[] fpars) throws JsonException
	{
		// fpars[0] and fpars[1] replace the returned true and false strings; a missing one falls
		// back to the literal.
		String trueValue = (fpars == null || fpars.length <= 0) ? "true" : fpars[0];
		String falseValue = (fpars == null || fpars.length <= 1) ? "false" : fpars[1];
		
		// A null or empty expression counts as not alphanumeric.
		if (StringUtil.isNullOrEmpty(aExpression)) return falseValue;

		for (int i = 0; i < aExpression.length(); ++i) {
			if (!Character.isLetterOrDigit(aExpression.charAt(i))) return falseValue;
		}
		
		return trueValue;
	}
}
