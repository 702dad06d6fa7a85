/*
 * Records touch, key, lifecycle and sensor events into fixed-size ring buffers, one per kind, by
 * overwriting preallocated sample objects in place. Each writer takes the slot after the buffer's
 * index, wrapping at the array length, locks that slot object, fills it and only then moves index
 * to it, so a reader that locks the same slot while copying, as DataQuery.queryRange does, sees
 * either the old or the new entry. Sensor buffers exist only for sensor types found by the
 * constructor; events of other types are dropped, or fail and are logged when their buffer is
 * null.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.milalor.mobile.sdk.MilalorSettings;
import com.milalor.mobile.sdk.utils.MilalorLogger;

/**
 * Collects lifecycle, key, touch and sensor events into ring buffers.
 */
public final class DataManager {

	// <editor-fold desc="Fields">

	protected MilalorLogger.TaggedLogger log = MilalorLogger.withTag("DataManager");

	protected DataHub source;

	/**
	 * The constructor always allocates these buffers, whatever sensors exist; the methods below
	 * write lifecycle, key and motion events into them.
	 */
	protected RingBuffer<LifeCycleEvent> lifeCycles;
	protected RingBuffer<DisplayInfo> resolutions;
	protected RingBuffer<EventSample> motions;
	protected RingBuffer<KeySample> keys;
	protected RingBuffer<ScalarSample> batteryChanges;

	/**
	 * Sensor buffers, each left null unless the constructor found a sensor of its type.
	 */
	protected RingBuffer<ScalarSample> pressures;
	protected RingBuffer<ScalarSample> lights;
	protected RingBuffer<VectorSample> gyroscopes;
	protected RingBuffer<VectorSample> geomagneticRotations;
	protected RingBuffer<StepSample> stepDetectors;
	protected RingBuffer<ScalarSample> ambientTemperatures;
	protected RingBuffer<ScalarSample> proximities;
	protected RingBuffer<VectorSample> magneticFields;
	protected RingBuffer<VectorSample> accelerometers;

	// </editor-fold desc="Fields">

	public DataManager(BiometricSensorsManager sensorsManager,
			DataHub source) {
		this.source = source;

		// RingBuffer fills every slot with a new instance up front, so these capacities fix memory
		// use: the motion buffer alone creates 20000 objects at construction.
		lifeCycles = new RingBuffer<>("LifeCycle", LifeCycleEvent.class, 100);
		resolutions = new RingBuffer<>("Resolution", DisplayInfo.class, 100);
		motions = new RingBuffer<>("Motion", EventSample.class, 20000);
		keys = new RingBuffer<>("Keys", KeySample.class, 10000);
		batteryChanges = new RingBuffer<>("BatteryChange", ScalarSample.class, 500);

		// A null or empty sensor list leaves every sensor buffer null; a type listed twice gets a
		// fresh empty buffer replacing the first, and types outside this switch get none.
		if (null != sensorsManager && null != sensorsManager.sensors
				&& !sensorsManager.sensors.isEmpty())
			for (Sensor sensor: sensorsManager.sensors)
				switch (sensor.getType()) {
					case Sensor.TYPE_ACCELEROMETER:
						accelerometers = new RingBuffer<>("Accelerometer",
								VectorSample.class, 2000);
						break;
					case Sensor.TYPE_MAGNETIC_FIELD:
						magneticFields = new RingBuffer<>("MagneticField",
								VectorSample.class, 2000);
						break;
					case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
						geomagneticRotations = new RingBuffer<>(
								"GeomagneticRotationVector", VectorSample.class, 2000);
						break;
					case Sensor.TYPE_PROXIMITY:
						proximities = new RingBuffer<>("Proximity",
								ScalarSample.class, 1000);
						break;
					case Sensor.TYPE_AMBIENT_TEMPERATURE:
						ambientTemperatures = new RingBuffer<>(
								"AmbientTemperature", ScalarSample.class, 1000);
						break;
					case Sensor.TYPE_STEP_DETECTOR:
						stepDetectors = new RingBuffer<>("StepDetector",
								StepSample.class, 1000);
						break;
					case Sensor.TYPE_GYROSCOPE:
						gyroscopes = new RingBuffer<>("Gyroscope",
								VectorSample.class, 2000);
						break;
					case Sensor.TYPE_LIGHT:
						lights = new RingBuffer<>("Light", ScalarSample.class, 1000);
						break;
					case Sensor.TYPE_PRESSURE:
						pressures = new RingBuffer<>("Pressure", ScalarSample.class, 1000);
						break;
				}
	}

	// <editor-fold desc="lifecycle events">

	public final void addLifeCycle(LifeCycleEvent lifeCycle) {
		// With capacity 100, index -1 gives slot 0 for the first event and index 99 gives 100 %
		// 100 = 0, so once the buffer is full the oldest entry is overwritten.
		int next = lifeCycles.index + 1, capacityMod = lifeCycles.buffer.length;

		next %= capacityMod;
		synchronized (lifeCycles.buffer[next]) {
			// The values are copied into the slot's own object rather than storing lifeCycle, so
			// the slot stays the same object that readers lock on.
			lifeCycle.copyTo(lifeCycles.buffer[next]);
			lifeCycles.index = next;

			// Checked first so the slot's toString is built only when verbose logging is on.
			if (MilalorLogger.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority))
				log.debug("onLifeCycleChanged", "%s%s(%s)",
						lifeCycles.name, lifeCycles.buffer[next].toString(),
						lifeCycles.index);
		}
	}

	// </editor-fold desc="lifecycle events">

	// <editor-fold desc="keys">

	// Records key down and key up events only
	public final void onKeyEvent(KeyEvent event) {
		if (null == event)
			return;

		int action;
		// KeyEvent actions are matched against MotionEvent constants; both use 0 for down and 1
		// for up, so key down and up match, and ACTION_MULTIPLE falls to the default and is not
		// recorded.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				action = KeySample.actionOf(EventType.KEY_DOWN);
				break;
			case MotionEvent.ACTION_UP:
				action = KeySample.actionOf(EventType.KEY_UP);
				break;
			default:
				return;
		}
		int source = event.getSource(), deviceId = event.getDeviceId();

		int next = keys.index + 1, capacityMod = keys.buffer.length;
		next %= capacityMod;
		synchronized (keys.buffer[next]) {
			keys.buffer[next].action = action;
			keys.buffer[next].downTime = event.getDownTime();
			// timestamp is the event's own time in the uptime base, not the time of recording as
			// for sensor samples.
			keys.buffer[next].timestamp = event.getEventTime();

			keys.buffer[next].source = source;
			keys.buffer[next].deviceId = deviceId;

			keys.index = next;

			if (MilalorLogger.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority))
				log.debug("dispatchKey", "%s%s(%s)",
						keys.name, keys.buffer[next].toString(), keys.index);
		}
	}

	// </editor-fold desc="keys">

	// <editor-fold desc="motions">

	public final void onMotionEvent(MotionEvent event) {
		if (null == event)
			return;

		// Stored action codes: 1 down, 2 pointer down, 3 move, 4 pointer up, 5 up
		int action;
		// The masked action drops the pointer index bits so pointer down and up match their
		// constants; ACTION_OUTSIDE is stored as a move, while cancel, hover and any other action
		// return without recording.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				action = 1;
				break;

			case MotionEvent.ACTION_UP:
				action = 5;
				break;

			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_OUTSIDE:
				action = 3;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				action = 2;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				action = 4;
				break;

			default:
				return;
		}

		int deviceId = event.getDeviceId(), source = event.getSource();
		// A move reports every pointer, other actions only the acting pointer
		if (3 == action) {
			// A move writes one slot per pointer: with two fingers down, one call fills two
			// consecutive slots sharing downTime and timestamp, and only the current position of
			// each pointer is read.
			int next, capacityMod = motions.buffer.length;
			for (int p=0, l=event.getPointerCount(); p<l; p++) {
				next = motions.index + 1;
				next %= capacityMod;
				synchronized (motions.buffer[next]) {
					motions.buffer[next].action = action;
					motions.buffer[next].downTime = event.getDownTime();
					motions.buffer[next].timestamp = event.getEventTime();

					motions.buffer[next].x = event.getX(p);
					motions.buffer[next].y = event.getY(p);
					motions.buffer[next].size = event.getSize(p);
					// Capped at 1.0 with no lower bound, so a reported 1.3 is stored as 1.0.
					motions.buffer[next].pressure
							= Math.min(event.getPressure(p), 1.0F);
					motions.buffer[next].orientation = event.getOrientation(p);
					motions.buffer[next].pointerId = event.getPointerId(p);

					motions.buffer[next].source = source;
					motions.buffer[next].toolType = event.getToolType(p);
					motions.buffer[next].deviceId = deviceId;

					motions.index = next;

					if (MilalorLogger.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority))
						log.debug("dispatchTouch", "%s%s(%s)",
								motions.name, motions.buffer[next].toString(), motions.index);
				}
			}
			// Returning here keeps the single-pointer path below from adding one more slot for the
			// same move.
			return;
		}

		// getActionIndex picks the pointer that went down or up, so in a two-finger gesture a
		// pointer-up stores the lifted finger, not pointer 0.
		int next = motions.index + 1, capacityMod = motions.buffer.length,
				pointer = event.getActionIndex();
		next %= capacityMod;
		synchronized (motions.buffer[next]) {
			motions.buffer[next].action = action;
			motions.buffer[next].downTime = event.getDownTime();
			motions.buffer[next].timestamp = event.getEventTime();

			motions.buffer[next].x = event.getX(pointer);
			motions.buffer[next].y = event.getY(pointer);
			motions.buffer[next].size = event.getSize(pointer);
			motions.buffer[next].pressure
					= Math.min(event.getPressure(pointer), 1.0F);
			motions.buffer[next].orientation = event.getOrientation(pointer);
			motions.buffer[next].pointerId = event.getPointerId(pointer);

			motions.buffer[next].source = source;
			motions.buffer[next].toolType = event.getToolType(pointer);
			motions.buffer[next].deviceId = deviceId;

			motions.index = next;

			if (MilalorLogger.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority))
				log.debug("dispatchTouch", "%s%s(%s)",
						motions.name, motions.buffer[next].toString(), motions.index);
		}
	}

	// </editor-fold desc="motions">

	// <editor-fold desc="sensors">

	public final void onSensorEvent(SensorEvent event) {
		if (event == null)
			return;

		// Vector types read values[0] to values[2]; a shorter array or a null buffer throws, and
		// the catch logs it and drops only this event.
		try {
			switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					recordVector(accelerometers, event.values[0],
							event.values[1], event.values[2]);
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					recordVector(magneticFields, event.values[0],
							event.values[1], event.values[2]);
					break;
				case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
					recordVector(geomagneticRotations, event.values[0],
							event.values[1], event.values[2]);
					break;
				case Sensor.TYPE_PROXIMITY:
					recordScalar(proximities, event.values[0]);
					break;
				case Sensor.TYPE_AMBIENT_TEMPERATURE:
					recordScalar(ambientTemperatures, event.values[0]);
					break;
				case Sensor.TYPE_STEP_DETECTOR:
					// Only the detection time is stored; event.values is not read.
					recordStep(stepDetectors);
					break;
				case Sensor.TYPE_GYROSCOPE:
					recordVector(gyroscopes, event.values[0],
							event.values[1], event.values[2]);
					break;
				case Sensor.TYPE_LIGHT:
					recordScalar(lights, event.values[0]);
					break;
				case Sensor.TYPE_PRESSURE:
					recordScalar(pressures, event.values[0]);
					break;
			}
		} catch (Exception ex) {
			log.error("onSensorChanged", ex);
		}
	}

	/**
	 * Sensor samples are stamped with SystemClock.uptimeMillis when recorded, not with
	 * event.timestamp, so they share the time base of the key and motion event times.
	 */
	protected final void recordStep(RingBuffer<StepSample> container) {
		int next = container.index + 1, capacityMod = container.buffer.length;

		next %= capacityMod;
		synchronized (container.buffer[next]) {
			container.buffer[next].timestamp = SystemClock.uptimeMillis();

			container.index = next;

			if (MilalorLogger.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority))
				log.debug("onSensorChanged", "%s%s(%s)",
						container.name, container.buffer[next].toString(), container.index);
		}
	}

	/**
	 * Same slot-advance pattern as recordStep, storing one reading; a null container throws here
	 * and is caught by onSensorEvent.
	 */
	protected final void recordScalar(RingBuffer<ScalarSample> container, float value) {
		int next = container.index + 1, capacityMod = container.buffer.length;

		next %= capacityMod;
		synchronized (container.buffer[next]) {
			container.buffer[next].timestamp = SystemClock.uptimeMillis();
			container.buffer[next].value = value;

			container.index = next;

			if (MilalorLogger.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority))
				log.debug("onSensorChanged", "%s%s(%s)",
						container.name, container.buffer[next].toString(), container.index);
		}
	}

	/**
	 * Stores a three-axis reading; x, y and z come from values[0], values[1] and values[2] of the
	 * event.
	 */
	protected final void recordVector(RingBuffer<VectorSample> container,
			float x, float y, float z) {
		int next = container.index + 1, capacityMod = container.buffer.length;

		next %= capacityMod;
		synchronized (container.buffer[next]) {
			container.buffer[next].timestamp = SystemClock.uptimeMillis();
			container.buffer[next].x = x;
			container.buffer[next].y = y;
			container.buffer[next].z = z;

			container.index = next;

			if (MilalorLogger.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority))
				log.debug("onSensorChanged", "%s%s(%s)",
						container.name, container.buffer[next].toString(), container.index);
		}
	}

	// </editor-fold desc="sensors">

}
