package unnamed;

/**
 * Base class for logged data points, supporting easy copying to outside of a RingBuffer.
 *
 * @see RingBuffer
 */
public abstract class DataPoint {

	// <editor-fold desc="Public API">

	public long timestamp;

	/**
	 * Create a new copy with equal values.
	 */
	public abstract DataPoint copy();

	/**
	 * Copy all values of this instance into the given target.
	 *
	 * @param target The DataPoint to copy values into.
	 */
	public abstract void copyTo(DataPoint target);

	/**
	 * Convert this instance into an array of values.
	 *
	 * @return An array of all values supplied in this DataPoint
	 */
	public abstract Double[] toValues();

	/**
	 * Check whether another DataPoint is a duplicate of this one.
	 *
	 * @param another A DataPoint to compare to.
	 */
	public abstract boolean isDuplicateOf(DataPoint another);

	/**
	 * Delegates to copy(), so subclasses need not implement Cloneable and no
	 * CloneNotSupportedException is ever thrown here.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	// </editor-fold desc="Public API">

}
