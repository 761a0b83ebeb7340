package LanlaDor;

import java.util.ArrayList;
import java.util.List;

/**	An expression node that delegates to another expression node
 */
public abstract class DelegatingNode extends FilterNode {

	private Expression delegate;
	private List<Expression> cachedChildren;

	protected DelegatingNode(String name, ExprFactory f) {
		super(name, f);
	}

	protected ExprFactory getDelegate() {
		return delegate;
	}

	/**	Changes the delegate.
	*/
	@Override
	public void replaceChild(Expression previous, Expression delegate) {
		// Clears the cached child list so that getChildren() rebuilds it around the new delegate.
		this.delegate = delegate;
		cachedChildren = null;
	}

	@Override
	public List<Expression> getChildren() {
		// Returns null while no delegate is set and nothing has been cached yet.
		if (cachedChildren != null)
			return cachedChildren;
		else if (delegate != null) {
			cachedChildren = new ArrayList<Expression>();
			cachedChildren.add(delegate);
		}

		return cachedChildren;
	}

	@Override
	public boolean isCondition() {
		return delegate.isCondition();
	}

	@Override
	public String getLabel() {
		return delegate.getLabel();
	}

	@Override
	public void bind(Visitor visitor) throws Exception {
		delegate.bind(visitor);
	}

	@Override
	protected EvalResult compute(EvalContext context) throws Exception {
		return negate(delegate.evaluate(context));
	}

	@Override
	public EvalResult d(EvalContext context) throws Exception {
		return evaluate(delegate.d(context));
	}

	@Override
	protected ColumnInfo columnInfo(int dialect, int opParam) {
		// Without a delegate, column info comes from this node itself.
		return (delegate == null) ? ownColumnInfo(dialect) : delegate.getColumnInfo(dialect, opParam);
	}

	///////////// PROTECTED METHODS ///////////////

	/*	Perform an operation on a filter and return a new value.
	*/
	protected abstract EvalResult negate(EvalResult operand);
	protected abstract EvalResult evaluate(EvalResult operand);
}
