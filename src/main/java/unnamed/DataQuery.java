package unnamed;

import com.milalor.mobile.sdk.utils.MilalorLogger;

import java.util.LinkedList;
import java.util.List;

/**
 * Query data objects for their continuous ranges.
 */
public final class DataQuery {

	protected static MilalorLogger.TaggedLogger log = MilalorLogger.withTag("QueryManager");

	/**
	 * Query data in a ring buffer that lies between the given time stamps and has at most a
	 * total number of entries specified by the limit. Matching entries are appended to the
	 * given list, oldest first.
	 *
	 * @param ring The ring buffer to read from.
	 * @param values The list that receives the values of the matching entries.
	 * @param from The lower limit of the query range, inclusive.
	 * @param to The upper limit of the query range, inclusive.
	 * @param limit The maximum size of entries. A value of 0 indicates no limit.
	 */
	public static void queryRange(RingBuffer<? extends DataPoint> ring, List<Double[]> values,
			long from, long to, int limit) {
		if (null != ring && ring.index != -1 && null != values) {
			LinkedList<DataPoint> series = new LinkedList<>();
			DataPoint compare = null;

			// Visits every slot exactly once, newest to oldest, whether or not it was ever
			// written.
			int at = ring.index, remaining = ring.buffer.length;
			// Scratch copy: each slot is copied under its lock, then tested outside it.
			DataPoint addC = ring.buffer[0].copy();
			// Walk backwards from the newest entry over the whole ring
			for (; remaining > 0; remaining--) {
				synchronized (ring.buffer[at]) {
					ring.buffer[at].copyTo(addC);
				}
				// Never-written slots have timestamp 0 and are skipped. The limit keeps the newest
				// matching entries. Duplicates are checked only against the previously kept, newer
				// entry.
				if (addC.timestamp != 0 && addC.timestamp >= from && addC.timestamp <= to
						&& (0 == limit || series.size() < limit)
						&& (null == compare || !compare.isDuplicateOf(addC))) {
					// A fresh copy is kept because addC is overwritten on the next slot.
					compare = addC.copy();
					series.add(compare);
				}
				// Wrap from slot 0 to the last slot.
				if (--at < 0) at = ring.buffer.length - 1;
			}
			// The series is newest-first, and draining from its tail appends oldest first.
			drainValues(series, values);
		}
	}

	protected static void rebaseFirstTimestamp(long firstTimestamp, List<Double[]> values) {
		// Every row must hold a Double at index 0.
		if (null == values) return;
		for (Object point: values) {
			if (!(point instanceof Object[])) continue;
			Object[] row = (Object[]) point;
			// Makes times relative to firstTimestamp, clamped at 0. With first 1000, a row at 1250
			// becomes 250 and one at 900 becomes 0.
			row[0] = Math.max(0, ((Double) row[0]) - Long.valueOf(firstTimestamp).doubleValue());
		}
	}

	protected static void drainValues(List<? extends DataPoint> series, List<Double[]> values) {
		while (!series.isEmpty()) {
			int last = series.size()-1;
			DataPoint store = series.get(last);
			if (null != store) values.add(store.toValues());
			series.remove(last);
		}
	}

	protected static void rebaseTimestamps(long firstTimestamp, List<Double[]> values) {
		if (null == values) return;
		for (Object point: values) {
			if (!(point instanceof Object[])) continue;
			Object[] row = (Object[]) point;
			// Same rebasing as rebaseFirstTimestamp, applied to the first two columns, which must
			// both hold Doubles.
			row[0] = Math.max(0, ((Double) row[0]) - Long.valueOf(firstTimestamp).doubleValue());
			row[1] = Math.max(0, ((Double) row[1]) - Long.valueOf(firstTimestamp).doubleValue());
		}
	}

}
