package com.lanravo.react;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.UIViewOperationQueue;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.security.SecurityUtil;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.testing.SdkTestEnv;
import com.lanravo.tracking.EventIngestionService;

import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Test helper: starts the SDK the way a game does (Lanravo.launch, the loading screen signs a new
 * user in on the stand-in server, then the home screen) and builds the React Native modules from
 * the package list LanravoReactBridge gave the instance manager, as the bridge does
 * (NativeModuleRegistryBuilder over ReactInstanceManager.getPackages()). The JS runtime cannot run
 * here, so the React context gets a catalyst instance that answers from that registry and records
 * the events sent to JS; it is made the instance manager's current context.
 */
public final class ReactBridgeHarness {
    /** One event sent to JS: a device event (RCTDeviceEventEmitter) or a view's event (RCTEventEmitter). */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }
    }

    /** SDK singletons that outlive a test in Robolectric's shared class loader. */
    private static final String[][] SINGLETONS = {
            {"com.lanravo.LanravoApplicationDelegate", "mLanravoApplicationDelegate"},
            {"com.lanravo.storage.LanravoPreferences", "sInstance"},
            {"com.lanravo.storage.LanravoUserPreferences", "sInstance"},
            {"com.lanravo.sso.AccountAuthController", "sInstance"},
            {"com.lanravo.util.LoginUtil", "mInstance"},
            {"com.lanravo.db.LanravoDBHelper", "sInstance"},
            {"com.lanravo.activity.home.HomeActivity", "sHomeActivity"},
            {"com.lanravo.react.modules.LanravoModule", "sInstance"},
            // the Cognito dataset syncCognitoValues opened in an earlier test
            {"com.lanravo.react.modules.LanravoModule", "mDataset"},
            {"com.lanravo.LanravoControlCenter", "mControlCenter"},
            {"com.lanravo.api.ApiCommon", "mApiCommon"},
            {"com.lanravo.util.music.LanravoAudioController", "instance"},
            {"com.lanravo.react.modules.ReactViewAuthenticationModule", "promise"},
            {"com.lanravo.context.LanravoContext", "sCurrentMatch"},
            {"com.lanravo.context.LanravoContext", "sCurrentTournament"},
            {"com.lanravo.util.LanravoRandomUtils", "sInstance"},
            {"com.lanravo.PreLaunchCoordinator", "instance"},
            {"com.lanravo.PreLaunchManager$LazyHolder", "instance"},
            // no match from an earlier test: the game's cached match info
            {"com.lanravo.Lanravo", "mMatchInfo"},
            // the heartbeat settings read in an earlier test's match
            {"com.lanravo.Lanravo", "heartbeatPreferences"},
            // the abort observer holds the application it was made with (its sentinel files' folder)
            {"com.lanravo.util.AbortObserver", "mAbortObserver"},
    };

    public final StandInServer server;
    /** The SDK's current activity: the home screen, or the loading screen for signIn(). */
    public final Activity activity;
    public final ReactInstanceManager instanceManager;
    public final ReactApplicationContext reactContext;
    public final NativeModuleRegistry registry;
    public final List<Event> events = new ArrayList<>();
    /** The React tag of the root view; JS numbers its root views 1, 11, 21, ... */
    public static final int ROOT_TAG = 1;
    private UIManagerModule uiManager;
    /** The intent the loading screen started the home screen with. */
    public Intent toHome;

    private ReactBridgeHarness(StandInServer server, Activity activity) {
        this.server = server;
        this.activity = activity;
        // tracked events go to the stand-in too (the SDK's default is its analytics host)
        EventIngestionService.setIngestionEndpointURL(server.url() + "/v1/events/ingest");
        instanceManager = LanravoApplicationDelegate.getReactController().getReactInstanceManager();
        reactContext = new ReactApplicationContext(activity.getApplicationContext());
        NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(reactContext, instanceManager);
        for (ReactPackage reactPackage : instanceManager.getPackages()) {
            // React's own MainReactPackage creates Fresco's module eagerly; Fresco's image pipeline
            // is not in this build, and none of React's own modules is under test here.
            if (!(reactPackage instanceof MainReactPackage)) {
                builder.processPackage(reactPackage);
            }
        }
        registry = builder.build();
        reactContext.initializeWithInstance(catalystInstance());
        reactContext.onHostResume(activity);
        ReflectionHelpers.setField(instanceManager, "mCurrentReactContext", reactContext);
    }

    /** Launches the SDK from the example game against a fresh stand-in server, up to the home screen. */
    public static ReactBridgeHarness launch() throws Exception {
        return launch(server -> { });
    }

    /** launch() with the stand-in server first given the data the test needs. */
    public static ReactBridgeHarness launch(Consumer<StandInServer> beforeLaunch) throws Exception {
        ReactBridgeHarness signedIn = signIn(beforeLaunch);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, signedIn.toHome).setup().get();
        return new ReactBridgeHarness(signedIn.server, home);
    }

    /**
     * Launches the SDK from the example game against a fresh stand-in server until the loading
     * screen has signed a new user in and asks for the home screen (not started).
     */
    public static ReactBridgeHarness signIn() throws Exception {
        return signIn(server -> { });
    }

    /** signIn() with the stand-in server first given the data the test needs (settings, files). */
    public static ReactBridgeHarness signIn(Consumer<StandInServer> beforeLaunch) throws Exception {
        SoLoader.setInTestMode();
        for (String[] singleton : SINGLETONS) {
            ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
        }
        // no app-disabled screen of an earlier test is presented
        ReflectionHelpers.setStaticField(AppDisabledActivity.class, "isPresented", false);
        // no root check of an earlier test has run
        ReflectionHelpers.setStaticField(SecurityUtil.class, "sHasCheckedRootedDevice", false);
        ReflectionHelpers.setStaticField(SecurityUtil.class, "sIsDeviceRooted", true);
        StandInServer server = new StandInServer().start();
        beforeLaunch.accept(server);
        SdkTestEnv.hostManifest(server.url(), ExampleGameActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);

        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        Lanravo.launch(game);
        Intent toLoading = shadowOf(game).getNextStartedActivityForResult().intent;
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, toLoading).setup().get();
        ShadowActivity shadowLoading = shadowOf(loading);
        SdkTestEnv.runUntil(() -> shadowLoading.peekNextStartedActivityForResult() != null, Duration.ofSeconds(60));
        ReactBridgeHarness harness = new ReactBridgeHarness(server, loading);
        harness.toHome = shadowLoading.getNextStartedActivityForResult().intent;
        return harness;
    }

    /** The bridge over an SDK a test started itself (its own activities), against that server. */
    public static ReactBridgeHarness over(StandInServer server, Activity activity) {
        return new ReactBridgeHarness(server, activity);
    }

    public void stop() {
        server.stop();
    }

    /** The module the bridge registered under this JS name. */
    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        if (!registry.hasModule(name)) {
            throw new AssertionError("no native module named " + name);
        }
        return (T) registry.getModule(name);
    }

    /**
     * The module's constants as JS gets them: getConstants(), which the bridge turns into a native
     * map (this fails on a value JS cannot receive).
     */
    public Map<String, Object> constants(String moduleName) {
        Map<String, Object> constants = ((BaseJavaModule) module(moduleName)).getConstants();
        Arguments.makeNativeMap(constants);
        return constants;
    }

    /**
     * The UI manager, as React's core package makes it (UIManagerModule over every package's view
     * managers; React's own are left out for the reason given above).
     */
    public synchronized UIManagerModule uiManager() {
        if (uiManager == null) {
            List<ViewManager> managers = new ArrayList<>();
            for (ReactPackage reactPackage : instanceManager.getPackages()) {
                if (!(reactPackage instanceof MainReactPackage)) {
                    managers.addAll(reactPackage.createViewManagers(reactContext));
                }
            }
            uiManager = new UIManagerModule(reactContext, managers, -1);
            // Kept off the screen's lifecycle: resumed, it and its event dispatcher re-post a frame
            // callback on every frame for good, which Robolectric's looper would run without end.
            // Queued UI work then runs on the UI thread when a batch completes, as React does for
            // a UI not on screen.
            reactContext.removeLifecycleEventListener(uiManager);
            LifecycleEventListener events = (LifecycleEventListener) uiManager.getEventDispatcher();
            reactContext.removeLifecycleEventListener(events);
            // paused, it still sends each view event to JS, on one frame callback per event
            events.onHostPause();
            // The React root on screen, native side only (its shadow node needs Yoga's native
            // library, which cannot load here); with no root the UI manager dispatches nothing.
            UIViewOperationQueue queue = ReflectionHelpers.callInstanceMethod(uiManager.getUIImplementation(), "getUIViewOperationQueue");
            queue.addRootView(ROOT_TAG, new FrameLayout(activity));
        }
        return uiManager;
    }

    /**
     * Runs a UI block as the UI manager does: queued, then run on the UI thread with the native
     * view hierarchy once the JS batch that queued it completes. Blocks queued meanwhile run too.
     */
    public void runOnUi(UIBlock block) {
        uiManager().addUIBlock(block);
        completeBatch();
    }

    /** What the bridge does after each batch of JS calls: the queued UI work is run on the UI thread. */
    public void completeBatch() {
        uiManager().onBatchComplete();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The context views of the React root get. */
    public ThemedReactContext themedContext() {
        return new ThemedReactContext(reactContext, activity);
    }

    /** The view manager a package registered under this JS name (made as the UI manager makes them). */
    @SuppressWarnings("unchecked")
    public ViewManager viewManager(String name) {
        for (ReactPackage reactPackage : instanceManager.getPackages()) {
            if (reactPackage instanceof MainReactPackage) {
                continue;
            }
            for (ViewManager manager : (List<ViewManager>) reactPackage.createViewManagers(reactContext)) {
                if (manager.getName().equals(name)) {
                    return manager;
                }
            }
        }
        throw new AssertionError("no view manager named " + name);
    }

    /**
     * Calls the module's @ReactMethod of this name as the bridge does: on the module the registry
     * holds, by reflection, with the arguments given (callbacks and promises from this class).
     */
    public Object call(String moduleName, String methodName, Object... args) {
        NativeModule module = module(moduleName);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(module, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new AssertionError(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no @ReactMethod " + moduleName + "." + methodName + " taking " + args.length + " arguments");
    }

    /** Registers a user on the stand-in server, as another device or the web site would. */
    public void createServerUser(String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/v1/users").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((SdkTestEnv.GAME_ID + ":").getBytes(StandardCharsets.UTF_8)));
        connection.getOutputStream().write(("{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}")
                .getBytes(StandardCharsets.UTF_8));
        if (connection.getResponseCode() != 201) {
            throw new AssertionError("user not created: " + connection.getResponseCode());
        }
    }

    /**
     * A call JS makes to the server itself (its own API client), with the player's access token;
     * the answer as the bridge map JS would hand a native method.
     */
    public ReadableMap jsApi(String method, String path, String jsonBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer "
                + LanravoPreferences.instance(activity).getGrant().accessToken);
        if (jsonBody != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(jsonBody.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() >= 300) {
            throw new AssertionError(method + " " + path + ": " + connection.getResponseCode());
        }
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            Map<String, Object> json = new Gson().fromJson(reader, new TypeToken<Map<String, Object>>() { }.getType());
            return Arguments.makeNativeMap(json);
        }
    }

    public List<Event> events(String name) {
        List<Event> result = new ArrayList<>();
        synchronized (events) {
            for (Event event : events) {
                if (event.name.equals(name)) {
                    result.add(event);
                }
            }
        }
        return result;
    }

    /** Lets the main looper and background work run until done says so. */
    public static void runUntil(java.util.function.BooleanSupplier done) {
        SdkTestEnv.runUntil(done, Duration.ofSeconds(20));
    }

    private CatalystInstance catalystInstance() {
        ReactQueueConfigurationImpl queues = ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.createDefault(), e -> {
                    throw new RuntimeException(e);
                });
        // JS modules: RCTDeviceEventEmitter.emit(name, data) and RCTEventEmitter.receiveEvent(tag,
        // name, data) are recorded as events; other calls to JS are dropped
        InvocationHandler jsModule = (module, method, args) -> {
            if (method.getName().equals("emit") || method.getName().equals("receiveEvent")) {
                synchronized (events) {
                    events.add(new Event((String) args[args.length - 2], args[args.length - 1]));
                }
            }
            return null;
        };
        return (CatalystInstance) Proxy.newProxyInstance(CatalystInstance.class.getClassLoader(),
                new Class<?>[]{CatalystInstance.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getReactQueueConfiguration":
                            return queues;
                        case "getJSModule":
                            // RCTNativeAppEventEmitter (the VelveTec wrapper's) is recorded the same way
                            return Proxy.newProxyInstance(CatalystInstance.class.getClassLoader(), new Class<?>[]{(Class<?>) args[0]}, jsModule);
                        case "hasNativeModule":
                            return args[0] instanceof Class ? registry.hasModule((Class) args[0]) : registry.hasModule((String) args[0]);
                        case "getNativeModule":
                            if (args[0] == UIManagerModule.class || "UIManager".equals(args[0])) {
                                return uiManager();
                            }
                            return args[0] instanceof Class ? registry.getModule((Class) args[0]) : registry.getModule((String) args[0]);
                        case "getNativeModules":
                            return registry.getAllModules();
                        case "isDestroyed":
                        case "hasRunJSBundle":
                            return method.getName().equals("hasRunJSBundle");
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "test CatalystInstance";
                        default:
                            return null;
                    }
                });
    }

    /**
     * A JS callback: keeps each invocation's arguments converted as the bridge sends them to JS
     * (Arguments.fromJavaArgs fails on a type JS cannot receive). One invocation only, like
     * React's CallbackImpl.
     */
    public static final class RecordingCallback implements Callback {
        public volatile WritableArray args;

        @Override
        public synchronized void invoke(Object... args) {
            if (this.args != null) {
                throw new AssertionError("callback invoked twice: " + Arrays.toString(args));
            }
            this.args = Arguments.fromJavaArgs(args);
        }

        public boolean invoked() {
            return args != null;
        }

        public Object arg(int index) {
            if (args == null) {
                throw new AssertionError("callback not invoked");
            }
            return args.toArrayList().get(index);
        }

        public int size() {
            return args.size();
        }
    }

    /**
     * A JS promise: records the value it resolved with, or the code and message it rejected with.
     * Like React's PromiseImpl, only the first settlement reaches JS; later ones are counted.
     */
    public static final class RecordingPromise implements Promise {
        public volatile boolean resolved;
        public volatile Object value;
        public volatile String rejectCode;
        public volatile String rejectMessage;
        public volatile Throwable rejectThrowable;
        /** How often it was settled, the ignored times included. */
        public volatile int settlements;

        public boolean settled() {
            return settlements > 0;
        }

        @Override
        public synchronized void resolve(Object value) {
            if (settlements++ > 0) {
                return;
            }
            // what the bridge accepts: a primitive, a String, a WritableMap or WritableArray
            Arguments.fromJavaArgs(new Object[]{value});
            this.value = value;
            resolved = true;
        }

        private synchronized void rejected(String code, String message, Throwable throwable) {
            if (settlements++ > 0) {
                return;
            }
            rejectCode = code != null ? code : "EUNSPECIFIED";
            rejectMessage = message != null ? message : throwable != null ? throwable.getMessage() : null;
            rejectThrowable = throwable;
        }

        @Override
        public void reject(String code, String message) {
            rejected(code, message, null);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            rejected(code, null, throwable);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            rejected(code, message, throwable);
        }

        @Override
        public void reject(Throwable throwable) {
            rejected(null, null, throwable);
        }

        @Override
        public void reject(Throwable throwable, WritableMap userInfo) {
            rejected(null, null, throwable);
        }

        @Override
        public void reject(String code, WritableMap userInfo) {
            rejected(code, null, null);
        }

        @Override
        public void reject(String code, Throwable throwable, WritableMap userInfo) {
            rejected(code, null, throwable);
        }

        @Override
        public void reject(String code, String message, WritableMap userInfo) {
            rejected(code, message, null);
        }

        @Override
        public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
            rejected(code, message, throwable);
        }

        @Override
        public void reject(String message) {
            rejected(null, message, null);
        }
    }
}
