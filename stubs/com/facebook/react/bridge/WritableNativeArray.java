// Stand-in for React Native's com.facebook.react.bridge.WritableNativeArray (what Arguments.createArray/
// fromList/makeNativeArray return), written for this build: the real class writes into C++ (libreactnativejni),
// which cannot load under Robolectric. This one writes into ReadableNativeArray's Java list; numbers are kept as
// Double, like the real one, and only native maps/arrays may be nested, as the real one asserts.
// scripts/android-res.sh drops react-android's copy from target/classes.
package com.facebook.react.bridge;

import com.facebook.infer.annotation.Assertions;

public class WritableNativeArray extends ReadableNativeArray implements WritableArray {

    public WritableNativeArray() {
        super(null);
    }

    @Override
    public void pushNull() {
        mLocalArray.pushNull();
    }

    @Override
    public void pushBoolean(boolean value) {
        mLocalArray.pushBoolean(value);
    }

    @Override
    public void pushDouble(double value) {
        mLocalArray.pushDouble(value);
    }

    @Override
    public void pushInt(int value) {
        mLocalArray.pushDouble(value);
    }

    @Override
    public void pushString(String value) {
        mLocalArray.pushString(value);
    }

    @Override
    public void pushArray(ReadableArray array) {
        Assertions.assertCondition(array == null || array instanceof ReadableNativeArray, "Illegal type provided");
        mLocalArray.pushArray(array);
    }

    @Override
    public void pushMap(ReadableMap map) {
        Assertions.assertCondition(map == null || map instanceof ReadableNativeMap, "Illegal type provided");
        mLocalArray.pushMap(map);
    }
}
