package unnamed;

import com.milalor.mobile.sdk.utils.MilalorLogger;

import java.lang.reflect.Array;

/**
 * The data container collects {@link DataPoint}s of a given type and maintains a ring buffer
 * of a defined length.
 */
public final class RingBuffer<T> {

	// <editor-fold desc="Fields">

	protected MilalorLogger.TaggedLogger log = MilalorLogger.withTag("DataPointContainer");

	/**
	 * The insertion index: pointing to the last written item, -1 while empty.
	 *
	 * @see #buffer
	 */
	public int index = -1;

	/**
	 * Used as the prefix of verbose log lines.
	 */
	public String name;

	/**
	 * The ring buffer itself, shaped as an array of initialised {@link DataPoint}s.
	 *
	 * @see #index
	 */
	public T[] buffer;

	// </editor-fold desc="Fields">

	public RingBuffer(String name, Class dataClass, final int size) {
		super();
		this.name = name;
		//noinspection unchecked
		try {
			// Array.newInstance builds an array of the real element class, which a generic T[]
			// cannot be created as directly.
			buffer = (T[]) Array.newInstance(dataClass, size);
			//noinspection unchecked
			for (int i=0; i<size; i++)
				buffer[i] = (T) dataClass.newInstance();
		} catch (Exception ex) {
			log.error("construct", ex);
		}
	}

}
