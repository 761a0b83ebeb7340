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
	public void a(Expression previous, Expression delegate) {
		// Clears the cached child list so that j() rebuilds it around the new delegate.
		this.delegate = delegate;
		cachedChildren = null;
	}

	@Override
	public List<Expression> j() {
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
	public boolean k() {
		return delegate.k();
	}

	@Override
	public String n() {
		return delegate.n();
	}

	@Override
	public void a(Visitor visitor) throws Exception {
		delegate.a(visitor);
	}

	@Override
	protected EvalResult a(EvalContext context) throws Exception {
		return c(delegate.e(context));
	}

	@Override
	public EvalResult d(EvalContext context) throws Exception {
		return d(delegate.d(context));
	}

	@Override
	protected ColumnInfo a(int dialect, int opParam) {
		// Without a delegate, column info comes from this node itself.
		return (delegate == null) ? c(dialect) : delegate.b(dialect, opParam);
	}

	///////////// PROTECTED METHODS ///////////////

	/*	Perform an operation on a filter and return a new value.
	*/
	protected abstract EvalResult c(EvalResult operand);
	protected abstract EvalResult d(EvalResult operand);
}
