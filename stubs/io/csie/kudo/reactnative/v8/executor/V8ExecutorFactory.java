// Stand-in for io.csie.kudo.reactnative.v8.executor.V8ExecutorFactory,
// the JS executor factory of react-native-v8, written for this build: the V8 engine (a native library) is not part
// of the SDK's build, so this factory can make no executor: create() throws. A React instance built with it cannot
// start; tests must not start one.
package io.csie.kudo.reactnative.v8.executor;

import android.content.Context;

import com.facebook.react.bridge.JavaScriptExecutor;
import com.facebook.react.bridge.JavaScriptExecutorFactory;

public class V8ExecutorFactory implements JavaScriptExecutorFactory {
    private final Context mContext;
    private final String mAppName;
    private final String mDeviceName;
    private final boolean mUseDeveloperSupport;

    public V8ExecutorFactory(Context context, String appName, String deviceName, boolean useDeveloperSupport) {
        mContext = context;
        mAppName = appName;
        mDeviceName = deviceName;
        mUseDeveloperSupport = useDeveloperSupport;
    }

    @Override
    public JavaScriptExecutor create() throws Exception {
        throw new UnsupportedOperationException("V8ExecutorFactory stand-in: no V8 engine in this build");
    }

    @Override
    public void startSamplingProfiler() {
    }

    @Override
    public void stopSamplingProfiler(String filename) {
    }

    @Override
    public String toString() {
        return "JSIExecutor+V8Runtime (stand-in)";
    }
}
