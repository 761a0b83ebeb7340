/*
 * Returns the first parameter (default "true") when the value is non-empty and every character is
 * lowercase, and the second (default "false") otherwise; "ab1" gives false because a digit is not
 * lowercase.
 */
package LanlaDor;

public class LowercaseBooleanResolver extends StringFunction
{
    @Override
    public String evaluate(String value, String[] parameters)
        throws JsonException
    {
        String trueVal = parameters != null && parameters.length > 0 ? parameters[0] : "true";
        String falseVal = parameters != null && parameters.length > 1 ? parameters[1] : "false";
        if(StringUtil.isEmpty(value))
            return falseVal;
        for(int i = 0; i < value.length(); ++i)
            if(!Character.isLowerCase(value.charAt(i)))
                return falseVal;

        return trueVal;
    }
}
