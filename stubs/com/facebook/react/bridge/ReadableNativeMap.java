// Stand-in for React Native's com.facebook.react.bridge.ReadableNativeMap, written for this build: the real
// class reads its entries from C++ (libreactnativejni), which cannot load under Robolectric. This one keeps them
// in a JavaOnlyMap and answers like the real one: numbers come back as Double, a missing key throws
// NoSuchKeyException (getString/getMap/getArray answer null), a value of another type throws
// UnexpectedNativeTypeException. scripts/android-res.sh drops react-android's copy from target/classes.
package com.facebook.react.bridge;

import com.facebook.jni.HybridData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReadableNativeMap extends NativeMap implements ReadableMap {
    final JavaOnlyMap mLocalMap = new JavaOnlyMap();

    /**
     * hybridData is ignored, so a map made here starts empty; only WritableNativeMap's put and
     * merge methods fill mLocalMap.
     */
    protected ReadableNativeMap(HybridData hybridData) {
        super(hybridData);
    }

    @Override
    public boolean hasKey(String name) {
        return mLocalMap.hasKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return mLocalMap.isNull(name);
    }

    private void checkValue(String name, ReadableType type, String typeName) {
        if (!hasKey(name) || isNull(name)) {
            throw new NoSuchKeyException(name);
        }
        checkType(name, type, typeName);
    }

    private boolean checkNullableValue(String name, ReadableType type, String typeName) {
        if (!hasKey(name) || isNull(name)) {
            return false;
        }
        checkType(name, type, typeName);
        return true;
    }

    private void checkType(String name, ReadableType type, String typeName) {
        ReadableType actual = mLocalMap.getType(name);
        if (actual != type) {
            // The message names the ReadableType as the source, for example Number, where React
            // Native names the value's Java class, for example Double.
            throw new UnexpectedNativeTypeException(
                    "Value for " + name + " cannot be cast from " + actual + " to " + typeName);
        }
    }

    @Override
    public boolean getBoolean(String name) {
        checkValue(name, ReadableType.Boolean, "Boolean");
        return mLocalMap.getBoolean(name);
    }

    @Override
    public double getDouble(String name) {
        checkValue(name, ReadableType.Number, "Double");
        return mLocalMap.getDouble(name);
    }

    @Override
    public int getInt(String name) {
        checkValue(name, ReadableType.Number, "Double");
        return (int) mLocalMap.getDouble(name);
    }

    @Override
    public String getString(String name) {
        return checkNullableValue(name, ReadableType.String, "String") ? mLocalMap.getString(name) : null;
    }

    @Override
    public ReadableArray getArray(String name) {
        return checkNullableValue(name, ReadableType.Array, "ReadableArray") ? mLocalMap.getArray(name) : null;
    }

    @Override
    public ReadableNativeMap getMap(String name) {
        return checkNullableValue(name, ReadableType.Map, "ReadableNativeMap")
                ? (ReadableNativeMap) mLocalMap.getMap(name) : null;
    }

    @Override
    public ReadableType getType(String name) {
        if (!hasKey(name)) {
            throw new NoSuchKeyException(name);
        }
        return mLocalMap.getType(name);
    }

    @Override
    public Dynamic getDynamic(String name) {
        return DynamicFromMap.create(this, name);
    }

    @Override
    public Iterator<Map.Entry<String, Object>> getEntryIterator() {
        return mLocalMap.getEntryIterator();
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        return mLocalMap.keySetIterator();
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        // nested maps and arrays become HashMap and ArrayList, as the real class returns them
        HashMap<String, Object> hashMap = mLocalMap.toHashMap();
        for (String key : hashMap.keySet()) {
            switch (getType(key)) {
                case Map:
                    hashMap.put(key, getMap(key).toHashMap());
                    break;
                case Array:
                    hashMap.put(key, getArray(key).toArrayList());
                    break;
                default:
                    break;
            }
        }
        return hashMap;
    }

    @Override
    public int hashCode() {
        return mLocalMap.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReadableNativeMap)) {
            return false;
        }
        return mLocalMap.equals(((ReadableNativeMap) obj).mLocalMap);
    }

    @Override
    public String toString() {
        return mLocalMap.toString();
    }
}
