package unnamed;

import android.hardware.Sensor;

/**
 * The sensor streams a session can record. The declaration order is part of the payload: the
 * ordinal picks the sampling period (BiometricSensorsManager) and the bit in the sensor-types mask
 * (SessionManager), so constants must not be reordered.
 *
 * code is the android Sensor.TYPE_* the type records, 0 for a stream that is not a hardware
 * sensor (the battery, read from broadcasts) and -1 for a type to be ignored.
 */
public enum SensorType {
    BATTERY(0),
    ACCELEROMETER(Sensor.TYPE_ACCELEROMETER),
    MAGNETIC_FIELD(Sensor.TYPE_MAGNETIC_FIELD),
    GYROSCOPE(Sensor.TYPE_GYROSCOPE),
    PROXIMITY(Sensor.TYPE_PROXIMITY),
    LIGHT(Sensor.TYPE_LIGHT),
    PRESSURE(Sensor.TYPE_PRESSURE),
    AMBIENT_TEMPERATURE(Sensor.TYPE_AMBIENT_TEMPERATURE),
    STEP_DETECTOR(Sensor.TYPE_STEP_DETECTOR),
    GEOMAGNETIC_ROTATION_VECTOR(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);

    public final int code;

    SensorType(int code) {
        this.code = code;
    }

    /**
     * The type recording the given code, or null when no type does.
     */
    public static SensorType fromCode(int code) {
        for (SensorType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
