// Stand-in for React Native's com.facebook.react.bridge.WritableNativeMap (what Arguments.createMap/fromBundle/
// makeNativeMap return), written for this build: the real class writes into C++ (libreactnativejni), which cannot
// load under Robolectric. This one writes into ReadableNativeMap's Java map; numbers are kept as Double, like the
// real one, and only native maps/arrays may be nested, as the real one asserts. scripts/android-res.sh drops
// react-android's copy from target/classes.
package com.facebook.react.bridge;

import com.facebook.infer.annotation.Assertions;

import java.util.Iterator;
import java.util.Map;

public class WritableNativeMap extends ReadableNativeMap implements WritableMap {

    public WritableNativeMap() {
        super(null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mLocalMap.putBoolean(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mLocalMap.putDouble(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mLocalMap.putDouble(key, value);
    }

    @Override
    public void putNull(String key) {
        mLocalMap.putNull(key);
    }

    @Override
    public void putString(String key, String value) {
        mLocalMap.putString(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        Assertions.assertCondition(value == null || value instanceof ReadableNativeMap, "Illegal type provided");
        mLocalMap.putMap(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        Assertions.assertCondition(value == null || value instanceof ReadableNativeArray, "Illegal type provided");
        mLocalMap.putArray(key, value);
    }

    @Override
    public void merge(ReadableMap source) {
        Assertions.assertCondition(source instanceof ReadableNativeMap, "Illegal type provided");
        Iterator<Map.Entry<String, Object>> entries = source.getEntryIterator();
        while (entries.hasNext()) {
            Map.Entry<String, Object> entry = entries.next();
            Object value = entry.getValue();
            if (value == null) {
                mLocalMap.putNull(entry.getKey());
            } else if (value instanceof Boolean) {
                mLocalMap.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Number) {
                mLocalMap.putDouble(entry.getKey(), ((Number) value).doubleValue());
            } else if (value instanceof String) {
                mLocalMap.putString(entry.getKey(), (String) value);
            } else if (value instanceof ReadableMap) {
                mLocalMap.putMap(entry.getKey(), (ReadableMap) value);
            } else {
                mLocalMap.putArray(entry.getKey(), (ReadableArray) value);
            }
        }
    }

    @Override
    public WritableMap copy() {
        final WritableNativeMap target = new WritableNativeMap();
        target.merge(this);
        return target;
    }
}
