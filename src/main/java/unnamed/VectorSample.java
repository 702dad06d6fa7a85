/*
 * Stores one three-axis reading as a data point; copyTo fills an existing slot, copy makes a new
 * one, and toValues flattens it into a four-column row.
 */
package unnamed;

/**
 * A three-axis reading (accelerometer, magnetic field, gyroscope, rotation vector) at uptime
 * timestamp.
 */
public final class VectorSample extends DataPoint {

	public float x;
	public float y;
	public float z;

	@Override
	public VectorSample copy() {
		VectorSample copy = new VectorSample();
		copyTo(copy);
		return copy;
	}

	@Override
	public void copyTo(DataPoint target) {
		// A target of any other DataPoint subtype throws ClassCastException, so slots must be of
		// the same kind.
		VectorSample sample = (VectorSample) target;
		sample.timestamp = timestamp;
		sample.x = x;
		sample.y = y;
		sample.z = z;
	}

	/**
	 * [timestamp, x, y, z]
	 */
	@Override
	public Double[] toValues() {
		return new Double[]{(double) timestamp, (double) x, (double) y, (double) z};
	}

	@Override
	public boolean isDuplicateOf(DataPoint another) {
		if (!(another instanceof VectorSample)) return false;
		VectorSample other = (VectorSample) another;
		// All four values must match exactly, so a NaN axis keeps a sample from ever counting as a
		// duplicate.
		return timestamp == other.timestamp && x == other.x && y == other.y && z == other.z;
	}

	@Override
	public String toString() {
		return "VectorSample{x=" + x + ", y=" + y + ", z=" + z + ", timestamp=" + timestamp + '}';
	}

}
