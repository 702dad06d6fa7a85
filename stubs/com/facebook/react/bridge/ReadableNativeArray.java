// Stand-in for React Native's com.facebook.react.bridge.ReadableNativeArray, written for this build: the real
// class reads its items from C++ (libreactnativejni), which cannot load under Robolectric. This one keeps them in
// a JavaOnlyArray and answers like the real one: numbers come back as Double, nested maps and arrays are the
// native kinds. scripts/android-res.sh drops react-android's copy from target/classes.
package com.facebook.react.bridge;

import com.facebook.jni.HybridData;

import java.util.ArrayList;

public class ReadableNativeArray extends NativeArray implements ReadableArray {
    final JavaOnlyArray mLocalArray = new JavaOnlyArray();

    protected ReadableNativeArray(HybridData hybridData) {
        super(hybridData);
    }

    @Override
    public int size() {
        return mLocalArray.size();
    }

    @Override
    public boolean isNull(int index) {
        return mLocalArray.isNull(index);
    }

    @Override
    public boolean getBoolean(int index) {
        return mLocalArray.getBoolean(index);
    }

    @Override
    public double getDouble(int index) {
        return mLocalArray.getDouble(index);
    }

    @Override
    public int getInt(int index) {
        return (int) mLocalArray.getDouble(index);
    }

    @Override
    public String getString(int index) {
        return mLocalArray.getString(index);
    }

    @Override
    public ReadableNativeArray getArray(int index) {
        return (ReadableNativeArray) mLocalArray.getArray(index);
    }

    @Override
    public ReadableNativeMap getMap(int index) {
        return (ReadableNativeMap) mLocalArray.getMap(index);
    }

    @Override
    public ReadableType getType(int index) {
        return mLocalArray.getType(index);
    }

    @Override
    public Dynamic getDynamic(int index) {
        return DynamicFromArray.create(this, index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        // nested maps and arrays become HashMap and ArrayList, as the real class returns them
        ArrayList<Object> arrayList = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            switch (getType(i)) {
                case Map:
                    arrayList.add(getMap(i).toHashMap());
                    break;
                case Array:
                    arrayList.add(getArray(i).toArrayList());
                    break;
                case Null:
                    arrayList.add(null);
                    break;
                case Boolean:
                    arrayList.add(getBoolean(i));
                    break;
                case Number:
                    arrayList.add(getDouble(i));
                    break;
                default:
                    arrayList.add(getString(i));
                    break;
            }
        }
        return arrayList;
    }

    @Override
    public int hashCode() {
        return mLocalArray.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReadableNativeArray)) {
            return false;
        }
        return mLocalArray.equals(((ReadableNativeArray) obj).mLocalArray);
    }

    @Override
    public String toString() {
        return mLocalArray.toString();
    }
}
