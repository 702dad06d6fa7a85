/*
 * Holds a single-value reading as a data point that can copy itself into another slot and flatten
 * into a two-column row.
 */
package unnamed;

/**
 * A one-value reading (light, pressure, proximity, temperature, battery level) at uptime
 * timestamp.
 */
public final class ScalarSample extends DataPoint {

	public float value;

	@Override
	public ScalarSample copy() {
		ScalarSample copy = new ScalarSample();
		copyTo(copy);
		return copy;
	}

	@Override
	public void copyTo(DataPoint target) {
		ScalarSample sample = (ScalarSample) target;
		sample.timestamp = timestamp;
		sample.value = value;
	}

	/**
	 * [timestamp, value]
	 */
	@Override
	public Double[] toValues() {
		return new Double[]{(double) timestamp, (double) value};
	}

	@Override
	public boolean isDuplicateOf(DataPoint another) {
		// Float == compares exactly, so a NaN reading is never a duplicate and 0.0 matches -0.0.
		return another instanceof ScalarSample && timestamp == another.timestamp
				&& value == ((ScalarSample) another).value;
	}

	@Override
	public String toString() {
		return "ScalarSample{value=" + value + ", timestamp=" + timestamp + '}';
	}

}
