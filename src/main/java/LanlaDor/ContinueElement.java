/*
 * Rule element that ends the current iteration by throwing ContinueSignal each time it is
 * evaluated; it accepts no attributes.
 */
package LanlaDor;

public class ContinueElement implements RuleElement {

	static final RuleName continueName = new RuleName("continue", "rsb:continue", "api:continue", "arc:continue");

	private String name = null;
	private RuleNode element;

	public ContinueElement(RuleNode e) throws RuleException {
		element = e;
		name = continueName.getName(element);
		// Any attribute is rejected at construction, before evaluation.
		if (element.attributes != null && element.attributes.size() != 0)
			throw new RuleException(getName(), getName() + " should not have any attributes.", element);
	}

	@Override
	public void evaluate(RuleContext context) throws JsonException {
		context.setLine(element.line);
		context.enter(this);

		try {
			// The signal always propagates to the caller; finally still calls leave to balance
			// enter.
			throw new ContinueSignal(element);
		}
		finally {
			context.leave(this);
		}
	}

	public String getName() {
		return name;
	}

}
