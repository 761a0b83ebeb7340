/*
 * Script function that returns the base-10 logarithm of its first argument as a string.
 */
package LanlaDor;

/**
 * Math function class
 *
 */
public class Log10Function extends NumericFunction implements ScriptFunction
{
	public Log10Function() {}

	@Override
	public String evaluate(String[] args) throws JsonException{
		// Having no arguments is an error; any extra arguments are ignored.
		if (args.length < 1) throw ErrorFactory.create(
		"LOG10",
		"You must set one parameter.", new Object[0]);

		double[] values = new double[1];
		// values[0] receives the parsed number; a failed parse is passed to reportInvalid.
		if (!NumberParser.tryParse(args[0], values))
				NumberParser.reportInvalid("LOG10", args[0]);
		return "" + java.lang.Math.log10(values[0]);
	}
}
