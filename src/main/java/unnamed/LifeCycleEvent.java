/*
 * Records an activity lifecycle change as a data point that can fill a reused ring-buffer slot and
 * flatten into a two-column payload row.
 */
package unnamed;

import android.os.SystemClock;

/**
 * An activity lifecycle change, stamped with uptime when it is created.
 */
public final class LifeCycleEvent extends DataPoint {

	public EventType type;

	/**
	 * An empty ring-buffer slot.
	 */
	public LifeCycleEvent() {
		super();
	}

	public LifeCycleEvent(EventType type) {
		super();
		this.type = type;
		// Uptime rather than wall-clock time, the same clock as the MotionEvent and KeyEvent times
		// kept by the other samples.
		this.timestamp = SystemClock.uptimeMillis();
	}

	@Override
	public LifeCycleEvent copy() {
		LifeCycleEvent copy = new LifeCycleEvent();
		copyTo(copy);
		return copy;
	}

	@Override
	public void copyTo(DataPoint target) {
		LifeCycleEvent event = (LifeCycleEvent) target;
		event.timestamp = timestamp;
		event.type = type;
	}

	/**
	 * [timestamp, event code]
	 */
	@Override
	public Double[] toValues() {
		// A slot that never received a type gives a null code column instead of throwing.
		return new Double[]{(double) timestamp, type == null ? null : (double) type.value};
	}

	@Override
	public boolean isDuplicateOf(DataPoint another) {
		if (!(another instanceof LifeCycleEvent)) return false;
		LifeCycleEvent other = (LifeCycleEvent) another;
		// Enum constants compare by identity, so a duplicate needs the same type in the same
		// millisecond.
		return timestamp == other.timestamp && type == other.type;
	}

	@Override
	public String toString() {
		return "LifeCycleEvent{type=" + type + ", timestamp=" + timestamp + '}';
	}

}
