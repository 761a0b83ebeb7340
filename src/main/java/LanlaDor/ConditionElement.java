/*
 * Implements a conditional rule element: it reads its settings from the attributes of a rule node,
 * tests a condition, and if the condition holds runs the node's child rule elements in order,
 * otherwise an optional else element. The test is either an expression, whose result is memoized
 * in a cache shared by every instance, or an operator applied to an attribute or item looked up in
 * the rule context. Each evaluation is bracketed by enter and leave calls on the context, and the
 * break and continue actions are signalled by throwing.
 */
package LanlaDor;

import java.util.Enumeration;

public class ConditionElement implements Validatable, RuleElement {

	/**
	 * Keyed by the evaluated expression text and shared by all instances; reuse works because the
	 * parsed expression is evaluated with no context, so its result depends only on that text.
	 */
	private static final LruCache<String, Boolean> expressionCache = new LruCache<String, Boolean>();

	static final RuleName ifName = new RuleName("if", "rsb:if", "api:if", "arc:if");

	private String ruleName = null;
	protected RuleValue attrRef;
	protected String action;
	protected RuleElement elseChild;
	protected RuleValue itemRef;
	/**
	 * Default operator, so a bare attr test checks that the attribute has at least one value.
	 */
	protected String operator = "notnull";
	protected RuleValue valueRef;
	protected RuleValue expRef;
	protected RuleNode element;

	public ConditionElement() {
		ruleName = ifName.getName("");
	}

	public ConditionElement(RuleNode element) throws RuleException {
		this.element = element;

		String v;
		XmlAttribute attr;
		Enumeration e;

		ruleName = ifName.getName(element);
		elseChild = null;

		// Each attribute of the node maps to one setting, and any other name throws, so a misspelt
		// attribute fails in the constructor instead of being ignored.
		e = this.element.attributes.elements();
		while (e.hasMoreElements()) {
			attr = (XmlAttribute)e.nextElement();

			String name = attr.getName();
			v = attr.getValue();
			if (name.equalsIgnoreCase("attr")) {
				attrRef = new RuleValue(v, element);
			}

			else if (name.equalsIgnoreCase("value"))
				valueRef =  new RuleValue(v, element);

			else if (name.equalsIgnoreCase("action"))
				action = v;

			else if (name.equalsIgnoreCase("item")) {
				itemRef = new RuleValue(v, element);
			}
			else if (name.equalsIgnoreCase("operator"))
				operator = StringUtil.normalize(v);

			else if (name.equalsIgnoreCase("exp"))
				expRef = new RuleValue(v, element);

			else
				throw new RuleException(ruleName, "Unknown attribute " + name + ".", element);
		}

		// exp takes precedence over attr in evaluateCondition; with neither there is nothing to
		// test.
		if (attrRef == null && expRef == null)
			throw new RuleException(ruleName, "Attribute 'attr' or 'exp' must be specified for " + ruleName + ".", element);
	}

	/**
	 * Equality operators compare strings; lessthan and greaterthan compare as doubles when both
	 * sides parse, so "10" lessthan "9" is false, and any other operator yields false.
	 */
	private boolean compare(String s1, String s2) {
		boolean flag = false;

		if (operator.equals("equals"))
			return s1.equals(s2);

		if (operator.equals("equalsignorecase"))
			return s1.equalsIgnoreCase(s2);

		if (operator.equals("notequals"))
			return !s1.equals(s2);

		if (operator.equals("notequalsignorecase"))
			return !s1.equalsIgnoreCase(s2);

		try {
			double d1 = Double.parseDouble(s1);
			double d2 = Double.parseDouble(s2);

			if (operator.equals("lessthan")) {
				if (d1 < d2)
					flag = true;
			}
			else if (operator.equals("greaterthan")) {
				if (d1 > d2)
					flag = true;
			}
		}
		catch (Exception ex) {
			// Reached when either side is not a number; compareTo orders by character code, so
			// "10" lessthan "x" is true because '1' sorts before 'x'.
			if (operator.equals("lessthan")) {
				if (s1.compareTo(s2) < 0)
					flag = true;
			}
			else if (operator.equals("greaterthan")) {
				if (s1.compareTo(s2) > 0)
					flag = true;
			}
		}

		return flag;
	}

	@Override
	public void evaluate(RuleContext context) throws JsonException {
		// The line and enter are set before the test, so errors from the test are reported against
		// this element; leave runs in finally for every exit, including the signals thrown below.
		context.setLine(element.line);
		context.enter(this);

		try {
			if (test(context)) {
				// Children without a rule element are skipped; the else element is not in this
				// list because setChild removed it.
				for (Enumeration e = element.getChildren().elements(); e.hasMoreElements();) {
					RuleElement re = (RuleElement)((RuleNode)e.nextElement()).ruleElement;

					if (re != null)
						re.evaluate(context);
				}

				// The action runs only after all children have completed, and only when the test
				// passed.
				if (action != null) {
					if (action.equalsIgnoreCase("break"))
						throw new BreakSignal(element);
					else if (action.equalsIgnoreCase("continue"))
						throw new ContinueSignal(element);
				}
			}
			else if (elseChild != null)
				elseChild.evaluate(context);
		}

		catch (JsonException ex) {
			// Reports the failure to the context and rethrows, so callers still see the original
			// exception.
			context.onError(this, ex);
			throw ex;
		}

		finally {
			context.leave(this);
		}
	}

	protected boolean test(RuleContext context) throws JsonException {
		return evaluateCondition(this, context);
	}

	/**
	 * An exp attribute wins over attr and item, and an exp that evaluates to empty text yields
	 * false.
	 */
	public static boolean evaluateCondition(ConditionElement this_, RuleContext context) throws JsonException {
		boolean flag = false;

		if (this_.expRef != null) {
			String expression = this_.expRef.evaluate(context);

			if (!StringUtil.isEmpty(expression)) {
				Boolean[] result = {false};

				// A cache hit skips both parsing and evaluation.
				if (expressionCache.tryGet(expression, result)) {
					flag = result[0];
				}

				else {
					String value = null;
					ExpressionParser ep = null;

					try {
						ep = ExpressionParser.parse(expression, 1);
					}
					catch (ExpressionException ex) {
						throw new RuleException(this_.getName(), "Cannot parse expression: " + expression + ". Error: " + StringUtil.getMessage(ex), this_.element);
					}

					if (ep != null) {
						try {
							value = ep.evaluate(null);
						}
						catch (ExpressionException ex) {
							throw new RuleException(this_.getName(), "Failed to eval expression: " + expression + ". Error: " + StringUtil.getMessage(ex), this_.element);
						}

						try {
							// If the result is not boolean text, any non-empty value counts as
							// true.
							flag = StringUtil.toBoolean(value, false);
						}
						catch (ParseException ex) {
							flag = !StringUtil.isEmpty(value);
						}

						// Only successful evaluations reach the cache; parse or evaluation
						// failures throw earlier and are attempted again on the next call.
						expressionCache.put(expression, flag);
					}
				}
			}
		}

		else {
			ItemSet source = null;
			String attribute = null;

			// item names the source item; an attr of the form item.attribute below overrides it.
			if (this_.itemRef != null) {
				String item = this_.itemRef.evaluate(context);
				source = context.getItem(item);
			}

			if (this_.attrRef != null) {
				int n;
				// For attr "input.name" n is 5, so the source becomes item "input" and the
				// attribute "name"; only the first dot splits, so "a.b.c" gives item "a" and
				// attribute "b.c".
				if ((n = this_.attrRef.evaluate(context).indexOf('.')) != -1) {
					source = context.getItem(this_.attrRef.evaluate(context).substring(0, n));
					attribute = this_.attrRef.evaluate(context).substring(n + 1);
				}
				else {
					attribute = this_.attrRef.evaluate(context);
					// Without a dot, the default item is used only when no item attribute named a
					// source.
					if (this_.itemRef == null)
						source = context.getDefaultItem();
				}
			}

			// A missing source satisfies only null; notnull and hasvalue leave the result false,
			// and any other operator throws.
			if (source == null) {
				if (this_.operator.equals("null"))
					flag = true;
				else if (this_.operator.equals("hasvalue"))
					flag = false;
				else if (!this_.operator.equals("notnull")) {
					String message = "";
					if (this_.itemRef != null)
						message = "Item " + this_.itemRef.evaluate(context);
					else if (this_.attrRef != null)
						message = "Attribute " + this_.attrRef.evaluate(context);

					throw new RuleException(this_.getName(), message + " does not exist, only null and notnull operators can be evaluated.", this_.element);
				}
			}

			else if (attribute != null) {
				String operand = null;
				Object values = null;

				// n is the number of values the attribute has in the source; 0 means the attribute
				// is absent.
				int n = source.getCount(attribute);
				if (this_.valueRef != null)
					operand = this_.valueRef.evaluate(context);

				// null, notnull and hasvalue need no value. Comparison needs one, and a missing
				// attribute or a null operand ends up in the error branches.
				if (n <= 0 || operand == null || this_.operator.equals("notnull") || this_.operator.equals("hasvalue")) {
					if (this_.operator.equals("null")) {
						if (n == 0)
							flag = true;
					}
					else if (this_.operator.equals("notnull")) {
						if (n > 0)
							flag = true;
					}
					else if (this_.operator.equals("hasvalue")) {
						// hasvalue needs the value to be present and not the empty string, so a
						// blank attribute fails it.
						String s = source.get(attribute);
						if (s != null && !s.equals(""))
							flag = true;
					}
					else if (n > 1)
						throw new RuleException(this_.getName(), "The attribute '" + attribute + "' has more than one value. It cannot be compared with a single value.", this_.element);
					else {
						if (values == null)
							throw new RuleException(this_.getName(), "The attribute '" + attribute + "' does not exist.", this_.element);
						else
							throw new RuleException(this_.getName(), "The value '" + this_.valueRef + "' against which the attribute '" + attribute + "' was being compared evaluates to null.", this_.element);
					}
				}
				else
					flag = this_.compare(source.get(attribute), operand);
			}
			else if (this_.operator.equals("notnull"))
				flag = true;
			else if (!this_.operator.equals("null"))
				throw new RuleException(this_.getName(), "Only null and notnull operators can be evaluated on items, attribute must be specifed for other operators.", this_.element);
		}

		return flag;
	}

	@Override
	public void setChild(RuleNode child) {
		// A RuleChild child is taken out of the node's child list and kept as the else branch, so
		// evaluate runs it only when the test fails.
		if (child.ruleElement instanceof RuleChild) {
			element.removeChild(child);
			elseChild = (RuleChild)child.ruleElement;
		}
	}

	public String getName() {
		return ruleName;
	}
}
