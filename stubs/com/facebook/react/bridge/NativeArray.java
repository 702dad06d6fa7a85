// Stand-in for React Native's com.facebook.react.bridge.NativeArray, written for this build: the real class
// keeps its data in C++ (libreactnativejni), which cannot load under Robolectric. Same name, same place in the
// hierarchy (ReadableNativeArray extends it); scripts/android-res.sh drops react-android's copy from target/classes.
package com.facebook.react.bridge;

import com.facebook.jni.HybridData;

public abstract class NativeArray implements NativeArrayInterface {
    protected NativeArray(HybridData hybridData) {
        // no native peer: the subclasses keep their data in Java
    }
}
