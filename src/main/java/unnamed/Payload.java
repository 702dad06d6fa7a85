/*
 * Gathers one segment's header strings, counters, timing, screen size, sensor masks and per-stream
 * event rows, and toMap flattens them into an ordered map of JSON keys. The event lists are filled
 * elsewhere and toMap only references them, so a field that was never set goes into the map as
 * null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Everything sent for one segment. Event lists hold the rows of DataPoint.toValues(), oldest
 * first, with times relative to the segment's start.
 */
public final class Payload {
    /**
     * Each list follows one DataPoint subtype's toValues layout, e.g. a motionEvents row has
     * eleven columns and a keyEvents row four, with the two time columns first in both.
     */
    public LinkedList<Double[]> lifecycleEvents;
    public LinkedList<Double[]> motionEvents;
    public LinkedList<Double[]> keyEvents;
    public LinkedList<Double[]> accelerometerEvents;
    public LinkedList<Double[]> magneticFieldEvents;
    public LinkedList<Double[]> gyroscopeEvents;
    public LinkedList<Double[]> lightEvents;
    public LinkedList<Double[]> pressureEvents;
    public LinkedList<Double[]> proximityEvents;
    public LinkedList<Double[]> stepDetectorEvents;
    public LinkedList<Double[]> ambientTemperatureEvents;
    public LinkedList<Double[]> geomagneticRotationVectorEvents;
    public LinkedList<Double[]> resolutionChanges;
    public LinkedList<Double[]> batteryChanges;

    public MetaInformation metaInformation;

    public String appToken;
    public String sessionId;
    public String packageName;
    public String versionName;
    public String versionCode;
    public String sdkVersion;
    public String wrapper;
    public String wrapperVersion;
    public String segmentName;
    public String segmentGroup;
    public String userId;
    public String additionalId;

    /**
     * 1 when another segment follows, 2 when this was the last one allowed.
     */
    public int changeType;
    public int mode;
    public int flavor;
    public int segmentCount;
    public int realWidth;
    public int realHeight;
    public int width;
    public int height;

    /**
     * Bit masks of the sensor types recorded and of the sensors the device has.
     */
    public long sensorTypes;
    public long sensors;

    public ArrayList<String[]> keyValues;
    public TimingInfo timing;
    public Resolution resolution;

    /**
     * The payload under its JSON keys, for JsonWriter.
     */
    public final Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so the keys come out in the order of these puts,
        // and moving a put changes the output order.
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("app_token", appToken);
        map.put("session_id", sessionId);
        map.put("package_name", packageName);
        map.put("version_name", versionName);
        map.put("version_code", versionCode);
        map.put("sdk_version", sdkVersion);
        map.put("wrapper", wrapper);
        map.put("wrapper_version", wrapperVersion);
        // The int and long fields are autoboxed, so they are always present, as 0 when never set,
        // while unset references are put as null.
        map.put("flavor", flavor);
        map.put("mode", mode);
        map.put("change_type", changeType);
        map.put("seg_name", segmentName);
        map.put("seg_group", segmentGroup);
        map.put("seg_count", segmentCount);
        map.put("user_id", userId);
        map.put("additional_id", additionalId);
        map.put("key_values", keyValues);
        // timing, resolution and meta are added as objects, and how they appear in the output
        // depends on the JSON writer.
        map.put("timing", timing);
        map.put("resolution", resolution);
        map.put("real_width", realWidth);
        map.put("real_height", realHeight);
        map.put("width", width);
        map.put("height", height);
        map.put("sensor_types", sensorTypes);
        map.put("sensors", sensors);
        map.put("meta", metaInformation);
        // The event lists go in after all the header fields, so the large row arrays come last in
        // the map.
        map.put("lifecycle", lifecycleEvents);
        map.put("motion", motionEvents);
        map.put("key", keyEvents);
        map.put("accelerometer", accelerometerEvents);
        map.put("magnetic_field", magneticFieldEvents);
        map.put("gyroscope", gyroscopeEvents);
        map.put("light", lightEvents);
        map.put("pressure", pressureEvents);
        map.put("proximity", proximityEvents);
        map.put("step_detector", stepDetectorEvents);
        map.put("ambient_temperature", ambientTemperatureEvents);
        map.put("geomagnetic_rotation_vector", geomagneticRotationVectorEvents);
        map.put("resolution_changes", resolutionChanges);
        map.put("battery", batteryChanges);
        return map;
    }
}
