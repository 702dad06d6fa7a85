/*
 * Represents a step that carries only its time, so copying, flattening and duplicate checks all
 * involve just the timestamp.
 */
package unnamed;

/**
 * A detected step; only its uptime timestamp is recorded.
 */
public final class StepSample extends DataPoint {

	@Override
	public StepSample copy() {
		StepSample copy = new StepSample();
		copyTo(copy);
		return copy;
	}

	@Override
	public void copyTo(DataPoint target) {
		// No cast is needed because timestamp is declared on DataPoint, so any DataPoint target
		// accepts it.
		target.timestamp = timestamp;
	}

	/**
	 * [timestamp]
	 */
	@Override
	public Double[] toValues() {
		return new Double[]{(double) timestamp};
	}

	@Override
	public boolean isDuplicateOf(DataPoint another) {
		return another instanceof StepSample && timestamp == another.timestamp;
	}

	@Override
	public String toString() {
		return "StepSample{timestamp=" + timestamp + '}';
	}

}
