package app.payment;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates the flags returned by getSetFlags, casting each TransactionStatus to T without a check. Removal
 * is not supported.
 */
final class FieldListIterator<T> implements Iterator<T>
{
	private int index;
	private FlagSet source;
	private List<TransactionStatus> items;
	
	FieldListIterator(FlagSet source)
	{
		this.source = source;
		index = 0;
		// The list is fetched once here. hasNext and next read only this list.
		items = source.getSetFlags();
	}
	
	@Override
	public final boolean hasNext()
	{
		return index < items.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public final T next()
	{
        if (index >= items.size()) throw new NoSuchElementException();
        return (T)items.get(index++);
	}

	@Override
	public final void remove()
	{
		throw new UnsupportedOperationException();
	}
}
