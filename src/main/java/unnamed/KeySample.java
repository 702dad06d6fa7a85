package unnamed;

/**
 * One key press or release. action is the EventType code of KEY_DOWN or KEY_UP; timestamp and
 * downTime are uptime milliseconds as in KeyEvent. The key itself is not recorded.
 */
public final class KeySample extends DataPoint {

	public int action;
	public long downTime;
	public int source;
	public int deviceId;

	/**
	 * The stored action code of a key event type.
	 */
	public static int actionOf(EventType type) {
		return type.value;
	}

	@Override
	public KeySample copy() {
		KeySample copy = new KeySample();
		copyTo(copy);
		return copy;
	}

	@Override
	public void copyTo(DataPoint target) {
		KeySample sample = (KeySample) target;
		sample.timestamp = timestamp;
		sample.action = action;
		sample.downTime = downTime;
		sample.source = source;
		sample.deviceId = deviceId;
	}

	/**
	 * [timestamp, downTime, action, deviceId]; the first two columns are times.
	 */
	@Override
	public Double[] toValues() {
		return new Double[]{(double) timestamp, (double) downTime, (double) action,
				(double) deviceId};
	}

	@Override
	public boolean isDuplicateOf(DataPoint another) {
		if (!(another instanceof KeySample)) return false;
		KeySample other = (KeySample) another;
		return timestamp == other.timestamp && downTime == other.downTime
				&& action == other.action && source == other.source
				&& deviceId == other.deviceId;
	}

	@Override
	public String toString() {
		return "KeySample{" +
				"action=" + action +
				", source=" + source +
				", deviceId=" + deviceId +
				", downTime=" + downTime +
				", timestamp=" + timestamp +
				'}';
	}

}
