package unnamed;

/**
 * One pointer of a touch event. action is the stored touch code (EventType values 1 to 5);
 * timestamp and downTime are uptime milliseconds as in MotionEvent.
 */
public final class EventSample extends DataPoint {

	public int action;
	public long downTime;
	public float x;
	public float y;
	public float size;
	public float pressure;
	public float orientation;
	public int pointerId;
	public int source;
	public int toolType;
	public int deviceId;

	@Override
	public EventSample copy() {
		EventSample copy = new EventSample();
		copyTo(copy);
		return copy;
	}

	@Override
	public void copyTo(DataPoint target) {
		EventSample sample = (EventSample) target;
		sample.timestamp = timestamp;
		sample.action = action;
		sample.downTime = downTime;
		sample.x = x;
		sample.y = y;
		sample.size = size;
		sample.pressure = pressure;
		sample.orientation = orientation;
		sample.pointerId = pointerId;
		sample.source = source;
		sample.toolType = toolType;
		sample.deviceId = deviceId;
	}

	/**
	 * Whether another sample reports the same pointer in the same state, i.e. a move that did not
	 * move; the times are not compared.
	 */
	public boolean matches(EventSample other) {
		return null != other
				&& action == other.action && pointerId == other.pointerId
				&& x == other.x && y == other.y
				&& size == other.size && pressure == other.pressure
				&& orientation == other.orientation
				&& source == other.source && toolType == other.toolType
				&& deviceId == other.deviceId;
	}

	/**
	 * [timestamp, downTime, action, pointerId, x, y, size, pressure, orientation, toolType,
	 * deviceId]; the first two columns are times.
	 */
	@Override
	public Double[] toValues() {
		return new Double[]{(double) timestamp, (double) downTime, (double) action,
				(double) pointerId, (double) x, (double) y, (double) size, (double) pressure,
				(double) orientation, (double) toolType, (double) deviceId};
	}

	@Override
	public boolean isDuplicateOf(DataPoint another) {
		return another instanceof EventSample && timestamp == another.timestamp
				&& downTime == ((EventSample) another).downTime && matches((EventSample) another);
	}

	@Override
	public String toString() {
		return "EventSample{" +
				"action=" + action +
				", pointerId=" + pointerId +
				", x=" + x +
				", y=" + y +
				", size=" + size +
				", pressure=" + pressure +
				", orientation=" + orientation +
				", toolType=" + toolType +
				", source=" + source +
				", deviceId=" + deviceId +
				", downTime=" + downTime +
				", timestamp=" + timestamp +
				'}';
	}

}
