package LanlaDor;

/**
 * Base of the listing handlers: the output that rows go to.
 */
public abstract class ListingHandlerBase {

	/**
	 * Not final, so a subclass may point rows at another output.
	 */
	protected ListingOutput target;

	protected ListingHandlerBase(ListingOutput target) {
		this.target = target;
	}

	protected abstract boolean isActive();
}
