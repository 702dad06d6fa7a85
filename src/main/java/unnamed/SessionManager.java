/*
 * Coordinates one recording session: initialize sets up sensor capture, input-device tracking, a
 * background handler thread and the network client, and app calls then either record events
 * straight into the DataManager ring buffers or post messages to that handler. Segment state is
 * changed only on the handler thread, where a begin message closes any open segment and starts the
 * next, within an optional maximum count, and an end message closes it. Closing a segment copies
 * the ring-buffer entries inside its time window into a Payload with session metadata. The payload
 * goes to the settings callback as JSON, or is gzipped, Base64-encoded and queued on the network
 * client. Most public methods only log or do nothing until initialize has run.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.milalor.mobile.sdk.MilalorSettings;
import com.milalor.mobile.sdk.utils.MilalorLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Public methods may run on any thread, but segment begin, end and field setters are queued to one
 * handler thread, so they are applied in the order they were posted.
 */
public final class SessionManager {
    protected static final MilalorLogger.TaggedLogger logger = MilalorLogger.withTag("MilalorManager");
    protected final JsonWriter jsonEncoder = new JsonWriter();
    protected final RandomStringGenerator idGenerator = new RandomStringGenerator();
    /**
     * Incremented by each begin message handled before the limit is hit, including the one that
     * exceeds it, and compared with the maximum segment count from the settings.
     */
    protected int segmentCount = 0;
    /**
     * Set once the segment count passes the maximum; nothing in this class resets it, so later
     * begin messages are dropped for the life of this instance.
     */
    protected boolean maxSegmentsReached;
    protected MilalorSettings settings;
    protected MetaInformation appInfo = null;
    protected InputManager inputManager;
    protected DataHub inputDeviceListener;
    /**
     * Null whenever no segment is open. Only the handler thread assigns it after initialize, which
     * resets it to null.
     */
    protected Segment activeSegment;
    protected BiometricSensorsManager sensorHelper;
    protected DataManager eventRecorder;
    protected SdkMessageHandler handler;
    protected HandlerThread handlerThread;
    protected WeakReference<Application> applicationRef = null;
    /**
     * Last display state that differed from the one before. beginSegment passes it to each new
     * Segment as a new DisplayInfo.
     */
    protected DisplayInfo lastDisplayInfo;
    protected String packageName = null;
    protected String versionName = null;
    protected long versionCode;
    protected NetworkManager networkClient;
    protected boolean initialized;
    /**
     * Taken together with startTimeMillis so TimingInfo can relate uptime-based event timestamps
     * to wall-clock time.
     */
    protected long startUptimeMillis;
    protected long startTimeMillis;
    /**
     * Field initializers run in source order, so idGenerator must stay declared above this line or
     * this call would hit a null generator. The id is fixed per instance, so repeated initialize
     * calls keep it.
     */
    protected final String sessionId = idGenerator.nextString();
    protected SensorType[] sensorTypes;

    public SessionManager() {
        // The shown code only fixes the rule: a value at or below 90 selects the two-type set,
        // anything higher selects the ten-type set.
        final int randomNumber = SensorUtils.randomPercent();
        logger.verbose("MilalorManager", "Value = %s", randomNumber);

        if (randomNumber <= 90) {
            sensorTypes = new SensorType[]{SensorType.ACCELEROMETER, SensorType.BATTERY};
        } else {
            sensorTypes = new SensorType[]{
                    SensorType.ACCELEROMETER, SensorType.MAGNETIC_FIELD, SensorType.GYROSCOPE,
                    SensorType.LIGHT, SensorType.BATTERY, SensorType.PRESSURE,
                    SensorType.PROXIMITY, SensorType.STEP_DETECTOR, SensorType.AMBIENT_TEMPERATURE,
                    SensorType.GEOMAGNETIC_ROTATION_VECTOR};
        }
    }

    /**
     * Synchronized, and a no-op once initialized, so the replacement of an older thread and
     * listener below only matters after a release message has cleared the flag. activity may be
     * null; updateDisplayInfo then skips the display snapshot.
     */
    public synchronized final void initialize(final Activity activity,
                                              final Application application,
                                              final MilalorSettings settings) {
        if (initialized) {
            return;
        }
        // This check follows the initialized check, so a repeat call with null settings returns
        // silently instead of throwing.
        if (settings == null) {
            throw new NullPointerException("settings is null");
        }

        // Set up initial points for delta timestamp calculations
        startUptimeMillis = SystemClock.uptimeMillis();
        startTimeMillis = System.currentTimeMillis();
        // Application and Settings
        this.settings = settings;
        // Held weakly so the session does not keep the Application alive; later code must handle
        // get() returning null.
        this.applicationRef = new WeakReference<>(application);
        // Get Application data (name, version code, version)
        try {
            this.packageName = application.getPackageName();
            final PackageInfo info = application.getPackageManager().getPackageInfo(this.packageName, 0);
            // Below API 28 only the int versionCode exists; getLongVersionCode is used from 28 on.
            if (Build.VERSION.SDK_INT < 28) {
                this.versionName = info.versionName;
                this.versionCode = info.versionCode;
            } else {
                this.versionName = info.versionName;
                this.versionCode = info.getLongVersionCode();
            }
        } catch (Exception e) {
            // A null packageName means getPackageName itself failed; otherwise the package lookup
            // failed. Only versionName is reset, so versionCode keeps its earlier value (0 on the
            // first call).
            if (this.packageName == null) {
                logger.initError("Application name can't be obtained.", e);
            } else {
                logger.initError("Application version can't be obtained.", e);
            }
            this.versionName = null;
        }
        try {
            final int flags = application.getApplicationInfo().flags;
        } catch (Exception e) {
            logger.initError("Application name can't be obtained.", e);
        }
        this.appInfo = new MetaInformation(application);

        // Initialize SensorManager
        this.sensorHelper = new BiometricSensorsManager();
        // The outer catch covers the system-service lookup and the inner one covers helper setup.
        // Either way initialization goes on with sensorHelper constructed, so later enableSensors
        // and disableSensors calls still have a target.
        try {
            final SensorManager manager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
            try {
                sensorHelper.init(application, manager, this);
            } catch (Exception e) {
                logger.initError("Failed to Initialize BiometricSensoryManager.", e);
            }
        } catch (Exception e) {
            logger.initError("Failed to get Sensor Service from System.", e);
        }

        //Handle multiple initialize calls (just replace stuff)
        final HandlerThread oldHandlerThread = this.handlerThread;
        final SdkMessageHandler oldHandler = this.handler;
        this.handlerThread = new HandlerThread("MilalorManager", Process.THREAD_PRIORITY_BACKGROUND);
        // Anything thrown past handleMessage's own catch on this thread is logged rather than
        // silently ending it.
        this.handlerThread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        this.handlerThread.start();
        // getLooper blocks until the started thread has prepared its looper, so the handler is
        // never built on a null looper.
        Looper looper = this.handlerThread.getLooper();
        this.handler = new SdkMessageHandler(looper, this);
        if (oldHandler != null) {
            oldHandler.removeCallbacksAndMessages(null);
        }
        if (oldHandlerThread != null) {
            oldHandlerThread.quit();
        }

        //get input device listener
        try {
            // The old listener is detached and its device cache cleared before a new one is made,
            // so repeated setup does not leave two listeners registered.
            final DataHub old = this.inputDeviceListener;
            if (old != null) {
                if (this.inputManager != null) {
                    this.inputManager.unregisterInputDeviceListener(old);
                }
                old.knownDevices.clear();
            }
            this.inputManager = (InputManager) application.getSystemService(Context.INPUT_SERVICE);
            this.inputDeviceListener = new DataHub(this.inputManager);
            // Passing this.handler delivers device callbacks on the handler thread, which is why
            // the handler is created above this block.
            this.inputManager.registerInputDeviceListener(this.inputDeviceListener, this.handler);
        } catch (Exception e) {
            // On any failure both fields are cleared and only an error is logged; DataManager
            // below then receives a null listener.
            this.inputDeviceListener = null;
            this.inputManager = null;
            logger.error("init", e);
        }

        // Set up Data Senders for SegmentEvents. Segments are uploaded to the settings' URL;
        // without one the policy keeps its default URL.
        final RetryPolicy.Builder retryPolicy = RetryPolicy.newBuilder().useDefaultUrl();
        if (settings.getUploadUrl() != null) {
            retryPolicy.withUrl(settings.getUploadUrl());
        }
        // Uses the settings URL when one is set, else the builder's default.
        networkClient = new NetworkManager(retryPolicy.build());
        // Built fresh on each initialize, so events recorded before this call are not carried
        // over.
        this.eventRecorder = new DataManager(sensorHelper, inputDeviceListener);

        // End current Segment
        activeSegment = null;

        // Done with initialization, set flag
        initialized = true;
        // Must follow the flag assignment, because updateDisplayInfo returns at once while
        // initialized is false.
        updateDisplayInfo(activity);

        // Start Sensors
        if (sensorTypes != null) {
            // applicationRef.get() can be null here if the Application was already collected.
            sensorHelper.enableSensors(applicationRef.get(), sensorTypes);
        }
        // Handled on the handler thread, which only logs it; it also shows the new looper is
        // processing.
        handler.sendEmptyMessage(SdkMessageHandler.MSG_SDK_INITIALIZED);
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final boolean isInitialized() {
        return initialized;
    }

    /**
     * The lifecycle event is recorded on the caller's thread, not through the handler, so its
     * timestamp is taken at the call.
     */
    public final void onPause() {
        if (this.initialized) {
            if (this.applicationRef == null) {
                logger.errorMessage("onPause", "Application is null!");
            } else {
                logger.info("onPause", "Called");
                this.eventRecorder.addLifeCycle(new LifeCycleEvent(EventType.ON_PAUSE));
            }
        } else {
            logger.warn("onPause", "Method called before SDK initialized!");
        }
    }

    public final void onStop() {
        if (this.initialized) {
            if (this.applicationRef == null) {
                logger.errorMessage("onStop", "Application is null!");
            } else {
                logger.info("onStop", "Called");
                this.eventRecorder.addLifeCycle(new LifeCycleEvent(EventType.ON_STOP));
                // Sensors stay off after onStop until onResume enables them again.
                this.sensorHelper.disableSensors();
            }
        } else {
            logger.warn("onStop", "Method called before SDK initialized!");
        }
    }

    /**
     * A null value still gets posted but fails the String check on the handler thread and is
     * logged and ignored. It is also ignored when no segment is active at the time the message is
     * handled.
     */
    public final void setAdditionalId2(String eventValue) {
        if (this.initialized) {
            handler.sendMessage(Message.obtain(handler, SdkMessageHandler.MSG_SET_ADDITIONAL_ID, eventValue));
        } else {
            logger.warn("setAdditionalId", "Method called before SDK initialized!");
        }
    }

    /**
     * The handler stores this value in the segment's eventType field, and handleSegmentChange
     * sends that field as payload.userId.
     */
    public final void setUserId2(String userId) {
        if (this.initialized) {
            handler.sendMessage(Message.obtain(handler, SdkMessageHandler.MSG_SET_USER_ID, userId));
        } else {
            logger.warn("setUserId", "Method called before SDK initialized!");
        }
    }

    /**
     * A null activity is ignored without any log, unlike the uninitialized case.
     */
    public final void onResume(Activity activity) {
        if (activity != null) {
            if (this.initialized) {
                if (this.applicationRef == null) {
                    logger.errorMessage("onResume", "Application is null!");
                } else {
                    logger.info("onResume", "Called");
                    this.eventRecorder.addLifeCycle(new LifeCycleEvent(EventType.ON_RESUME));
                    // Display info is refreshed on each resume because size or density may have
                    // changed while paused.
                    updateDisplayInfo(activity);
                    if (sensorTypes != null) {
                        sensorHelper.enableSensors(applicationRef.get(), sensorTypes);
                    }
                }
            } else {
                logger.warn("onResume", "Method called before SDK initialized!");
            }
        }
    }

    /**
     * The Segment and its id are made on the caller's thread, but its start time is set only when
     * the handler processes the message. Its start is therefore the handling time, and any earlier
     * segment is closed at that same instant.
     */
    public final void beginSegment(String name) {
        if (this.initialized) {
            handler.sendMessage(Message.obtain(handler , SdkMessageHandler.MSG_SEGMENT_BEGIN, new Segment(
                    name,
                    idGenerator.nextString(),
                    appInfo,
                    new DisplayInfo(lastDisplayInfo))));
        } else {
            logger.warn("beginSegment", "Method called before SDK initialized!");
        }
    }

    public final void endSegment() {
        if (this.initialized) {
            handler.sendEmptyMessage(SdkMessageHandler.MSG_SEGMENT_END);
        } else {
            logger.warn("endSegment", "Method called before SDK initialized!");
        }
    }

    /**
     * Key and value travel as a two-element array. The handler puts them into the active segment's
     * map, so a later value for the same key replaces the earlier one.
     */
    public final void setKeyValues(String key, String value) {
        if (this.initialized) {
            handler.sendMessage(Message.obtain(handler, SdkMessageHandler.MSG_SET_KEY_VALUES, new String[]{key, value}));
        } else {
            logger.warn("setKeyValues", "Method called before SDK initialized!");
        }
    }

    /**
     * Recorded synchronously on the caller's thread; before initialization the event is dropped
     * with no log.
     */
    public final void onKeyEvent(KeyEvent keyEvent) {
        if (this.initialized) {
            this.eventRecorder.onKeyEvent(keyEvent);
        }
    }

    public final void onMotionEvent(MotionEvent motionEvent) {
        if (this.initialized) {
            this.eventRecorder.onMotionEvent(motionEvent);
        }
    }

    /**
     * The scale is stored in the batteryChanges ring buffer, so it reaches the payload inside
     * batteryChanges.
     */
    public final void onFontScaleChange(float scale) {
        if (this.initialized) {
            this.eventRecorder.recordScalar(this.eventRecorder.batteryChanges, scale);
        }
    }

    /**
     * Width and height come from the activity's window and density and real size from the
     * application's, and any field not read stays -1. If the application is gone it returns
     * without storing anything. If a lookup throws, the values gathered so far are still stored
     * with -1 for the rest.
     */
    protected final void updateDisplayInfo(final Activity activity) {
        if (!this.initialized || activity == null) {
            return;
        }

        final long timestamp = SystemClock.uptimeMillis();
        float xdpi = -1.0f;
        float ydpi = -1.0f;
        int realWidth = -1;
        int realHeight = -1;
        int width = -1;
        int height = -1;
        try {
            final DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
            final Point size = new Point(0, 0);
            Application application = this.applicationRef.get();
            if (application == null) {
                logger.errorMessage("checkResolutionChange", "application is null!");
                return;
            }
            final Display display = ((WindowManager) application.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metrics);
            xdpi = metrics.xdpi;
            ydpi = metrics.ydpi;
            // getRealSize reports the whole display, which can be larger than the metrics width
            // and height.
            display.getRealSize(size);
            realWidth = size.x;
            realHeight = size.y;
        } catch (Exception e) {
            logger.error("checkResolutionChange", e);
        }
        final DisplayInfo info = new DisplayInfo(timestamp, realWidth, realHeight, width, height, xdpi, ydpi);
        logger.debug("checkResolutionChange", info.toString());
        // Only a changed state is written, so the resolutions buffer holds transitions rather than
        // one entry per resume.
        if (!info.isSameAs(this.lastDisplayInfo)) {
            this.lastDisplayInfo = info;
            // Store the new resolution in the next slot of the ring buffer
            final RingBuffer resolutionChanges = this.eventRecorder.resolutions;
            // Advances with wrap-around. From the empty index -1 the first write goes to (−1+1)%n
            // = 0; in a 100-slot buffer index 99 moves to 0.
            final int next = (resolutionChanges.index + 1) % ((DisplayInfo[]) resolutionChanges.buffer).length;
            // Locks the target slot, the same lock handleSegmentChange takes when copying slots
            // out, so a reader never sees a half-written entry. The index moves only after the
            // copy is complete.
            synchronized (((DisplayInfo[]) resolutionChanges.buffer)[next]) {
                info.copyTo(((DisplayInfo[]) resolutionChanges.buffer)[next]);
                resolutionChanges.index = next;
                // Checked first so the string formatting is skipped when verbose logging is off.
                if (MilalorLogger.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority)) {
                    this.eventRecorder.log.verbose("onResolutionChange", "%s%s(%s)",
                            resolutionChanges.name,
                            ((DisplayInfo[]) resolutionChanges.buffer)[next].toString(),
                            resolutionChanges.index);
                }
            }
        }
    }

    /**
     * All segment state changes run here on the handler thread, which serializes them. The public
     * methods only build a message and post it.
     */
    protected static final class SdkMessageHandler extends Handler {
        static final int MSG_SET_ADDITIONAL_ID = 10;
        static final int MSG_SET_USER_ID = 9;
        static final int MSG_SET_KEY_VALUES = 7;
        static final int MSG_SEGMENT_END = 6;
        static final int MSG_SEGMENT_BEGIN = 5;
        static final int MSG_SDK_RELEASE = 8;
        static final int MSG_SDK_INITIALIZED = 1;
        /**
         * Reads and writes the manager's fields directly; the only link back to it.
         */
        protected SessionManager owner;

        protected SdkMessageHandler(Looper loop, SessionManager instance) {
            super(loop);
            owner = instance;
        }

        @Override
        public final void handleMessage(Message msg) {
            try {
                // Messages are dropped while the owner is not initialized, so anything still
                // queued after a release does nothing.
                if (!(owner == null || !owner.initialized)) {
                    MilalorSettings settings = owner.settings;
                    if (settings == null) {
                        logger.errorMessage("Handler", "Settings is null");
                        return;
                    }
                    long timeNowMillis;
                    int i;
                    switch (msg.what) {
                        case MSG_SDK_INITIALIZED:
                            logger.info("Handler", "Acme SDK Initialized");
                            break;
                        case MSG_SEGMENT_BEGIN:
                            // Once the limit has been passed, begins are ignored without touching
                            // the count or the open segment.
                            if (owner.maxSegmentsReached) {
                                logger.info("Handler", "MaxSegment of %s reached!", settings.getMaxSegments());
                                break;
                            }
                            // Finish any existing Segment and start the next!
                            Segment newSegment = (Segment) msg.obj;

                            timeNowMillis = System.currentTimeMillis();
                            long upTimeNowMillis = SystemClock.uptimeMillis();
                            // The count is raised before the limit check. With a maximum of 3,
                            // begins 1 to 3 start segments and the fourth ends the open one as
                            // last (change type 2) and sets the flag. With a maximum of 0 no
                            // segment ever starts, and any negative maximum means no limit.
                            owner.segmentCount++;
                            if (owner.settings.getMaxSegments() > -1) {
                                if (owner.settings.getMaxSegments() >= owner.segmentCount) {
                                    logger.info("Handler", "SegmentBegin Name = %s [%s/%s]", newSegment.name, owner.segmentCount, owner.settings.getMaxSegments());
                                } else {
                                    if (owner.activeSegment != null) {
                                        logger.info("Handler", "Ending last segment");
                                        // End current Segment first
                                        timeNowMillis = System.currentTimeMillis();
                                        upTimeNowMillis = SystemClock.uptimeMillis();
                                        handleSegmentChange(timeNowMillis, upTimeNowMillis, 2);
                                        owner.activeSegment = null;
                                    }
                                    logger.info("Handler", "MaxSegment of %s reached!", owner.settings.getMaxSegments());
                                    owner.maxSegmentsReached = true;
                                    break;
                                }
                            } else {
                                logger.info("Handler", "SegmentBegin Name = %s", newSegment.name);
                            }
                            // An open segment is closed with change type 1 at the same instant the
                            // new one starts, so consecutive segments abut.
                            if (owner.activeSegment != null) {
                                // End current Segment first
                                handleSegmentChange(timeNowMillis, upTimeNowMillis, 1);
                            }
                            // Then start Segment
                            newSegment.startTime = timeNowMillis;
                            newSegment.uptimeStart = upTimeNowMillis;
                            // Stored so the end message can tell whether this segment is the final
                            // one allowed.
                            newSegment.count = owner.segmentCount;
                            owner.activeSegment = newSegment;
                            break;
                        case MSG_SEGMENT_END:
                            if (owner.activeSegment == null) {
                                logger.info("Handler", "EndSegment called without an active segment.");
                                break;
                            }
                            // Change type 1 marks a normal end and 2 the last one. With a maximum
                            // of 3 and a segment whose count is 3, an explicit end still sends 2.
                            i = 1;
                            if (settings.getMaxSegments() > -1 && owner.settings.getMaxSegments() <= owner.activeSegment.count) {
                                logger.info("Handler", "Ending last segment");
                                i = 2;
                            } else {
                                logger.info("Handler", "Segment ended.");
                            }
                            timeNowMillis = System.currentTimeMillis();
                            upTimeNowMillis = SystemClock.uptimeMillis();
                            handleSegmentChange(timeNowMillis, upTimeNowMillis, i);
                            owner.activeSegment = null;
                            break;
                        case MSG_SDK_RELEASE:
                            logger.debug("Handler", "ON_RELEASE");
                            // Clears the flag and the queue but leaves the thread running, which
                            // lets initialize run again and replace it.
                            owner.initialized = false;
                            removeCallbacksAndMessages(null);
                            break;
                        case MSG_SET_KEY_VALUES:
                            if (owner.activeSegment == null) {
                                logger.errorMessage("Handler", "setKeyValue() ignored due to not having an active Segment.");
                                break;
                            }
                            // Always the [key, value] array built by setKeyValues.
                            String[] keyValue = (String[]) msg.obj;
                            owner.activeSegment.mapKeyValues.put(keyValue[0], keyValue[1]);
                            logger.info("Handler", "KeyValues for Segment %s = [%s,%s]", owner.activeSegment.name, keyValue[0], keyValue[1]);
                            break;
                        case MSG_SET_USER_ID:
                            logger.debug("Handler", "SET_USER_ID");
                            if (owner.activeSegment == null) {
                                logger.errorMessage("Handler", "setUserId() ignored due to not having an active Segment.");
                                break;
                            }
                            // A null object fails this check too, so a null user id is rejected
                            // here.
                            if (!(msg.obj instanceof String)) {
                                logger.errorMessage("Handler", "userId object must be String");
                                break;
                            }
                            owner.activeSegment.eventType = (String) msg.obj;
                            logger.info("Handler", "UserId for Segment %s = %s", owner.activeSegment.name, owner.activeSegment.eventType);
                            break;
                        case MSG_SET_ADDITIONAL_ID:
                            logger.debug("Handler", "SET_ADDITIONAL_ID");
                            if (owner.activeSegment == null) {
                                logger.errorMessage("Handler", "setAdditionalId() ignored due to not having an active Segment.");
                                break;
                            }
                            if (!(msg.obj instanceof String)) {
                                logger.errorMessage("Handler", "AdditionalId object must be String");
                                break;
                            }
                            owner.activeSegment.value = (String) msg.obj;
                            logger.info("Handler", "AdditionalId for Segment %s = %s", owner.activeSegment.name, owner.activeSegment.value);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                logger.error("Handler", e);
            }
        }

        /**
         * Requires activeSegment to be non-null, and callers clear it afterwards. hasNext is
         * passed on unchanged as payload.changeType. Ring buffers are read while other threads may
         * still write them, so each slot is copied under its own lock.
         */
        protected final void handleSegmentChange(long timeNowMillis, long upTimeNowMillis, int hasNext) {
            owner.activeSegment.endTime = timeNowMillis;
            owner.activeSegment.uptimeEnd = upTimeNowMillis;
            //dataManager
            final DataManager recorder = owner.eventRecorder;
            final long uptimeStart = owner.activeSegment.uptimeStart;
            final Payload payload = new Payload();
            // Each list starts empty, so each of these payload lists exists even when nothing was
            // recorded.
            payload.lifecycleEvents = new LinkedList<>();
            payload.motionEvents = new LinkedList<>();
            payload.keyEvents = new LinkedList<>();
            payload.accelerometerEvents = new LinkedList<>();
            payload.magneticFieldEvents = new LinkedList<>();
            payload.gyroscopeEvents = new LinkedList<>();
            payload.lightEvents = new LinkedList<>();
            payload.pressureEvents = new LinkedList<>();
            payload.proximityEvents = new LinkedList<>();
            payload.stepDetectorEvents = new LinkedList<>();
            payload.ambientTemperatureEvents = new LinkedList<>();
            payload.geomagneticRotationVectorEvents = new LinkedList<>();
            payload.resolutionChanges = new LinkedList<>();
            payload.batteryChanges = new LinkedList<>();

            // Walk the motion ring buffer from the newest entry back to the oldest
            final RingBuffer motionBuffer = recorder.motions;
            final LinkedList<EventSample> motionRecords = new LinkedList<>();
            // Index -1 means nothing has been written. Otherwise the loop visits each slot once,
            // newest first, stepping back and wrapping from 0 to the last slot.
            int motionIndex = motionBuffer.index;
            if (motionIndex != -1) {
                int remaining = ((EventSample[]) motionBuffer.buffer).length;
                // One scratch sample is copied under the slot lock and copied again only if kept,
                // so the lock is held only for the copy.
                final EventSample current = new EventSample();
                final HashMap<Integer, Integer> positions = new HashMap<>();
                final HashMap<Integer, EventSample> lastByPointer = new HashMap<>();
                int collected = 0;
                for (; remaining > 0; remaining--) {
                    synchronized (((EventSample[]) motionBuffer.buffer)[motionIndex]) {
                        ((EventSample[]) motionBuffer.buffer)[motionIndex].copyTo(current);
                    }
                    final long timestamp = current.timestamp;
                    // Kept only inside the segment's uptime window, and at most 5000 motion
                    // records per segment.
                    if (timestamp >= uptimeStart && timestamp <= upTimeNowMillis && collected < 5000) {
                        final EventSample copy = current.copy();
                        final int ordinal = EventType.fromValue(current.action).ordinal();
                        // Actions with ordinal 0 or 4 reset the per-pointer tracking. With ordinal
                        // 2, a newer record of the same pointer that matches this older one is
                        // dropped, so of a matching run only the oldest stays.
                        if (ordinal != 0) {
                            if (ordinal == 2) {
                                // Drop the previously kept record of this pointer when it matches the current one
                                final EventSample previous = lastByPointer.get(copy.pointerId);
                                if (previous != null && previous.matches(current) && positions.containsKey(current.pointerId)) {
                                    final Integer position = positions.get(current.pointerId);
                                    if (position != null) {
                                        collected--;
                                        // Set to null instead of removed so the stored positions
                                        // of other pointers stay valid; the nulls are stripped
                                        // after the loop.
                                        motionRecords.set(position, null);
                                        lastByPointer.remove(current.pointerId);
                                        positions.remove(current.pointerId);
                                    }
                                }
                                lastByPointer.put(current.pointerId, copy);
                                // The list size before the add below is the index this copy will
                                // get.
                                positions.put(current.pointerId, motionRecords.size());
                            } else if (ordinal == 4) {
                                lastByPointer.clear();
                                positions.clear();
                            }
                        } else {
                            lastByPointer.clear();
                            positions.clear();
                        }
                        motionRecords.add(copy);
                        collected++;
                    }
                    if (--motionIndex < 0) {
                        motionIndex = ((EventSample[]) motionBuffer.buffer).length - 1;
                    }
                }
                motionRecords.removeAll(Collections.singleton(null));
            }
            final long oldestTimestamp;
            // The list runs newest to oldest, so the last element is the oldest kept motion. With
            // no motions the bounds fall back to the segment's own window.
            if (motionRecords.isEmpty()) {
                oldestTimestamp = uptimeStart;
            } else {
                oldestTimestamp = motionRecords.get(motionRecords.size() - 1).timestamp;
            }
            final long newestTimestamp;
            if (motionRecords.isEmpty()) {
                newestTimestamp = upTimeNowMillis;
            } else {
                newestTimestamp = motionRecords.get(0).timestamp;
            }

            final RingBuffer keyBuffer = recorder.keys;
            final LinkedList<KeySample> keyRecords = new LinkedList<>();
            int keyIndex = keyBuffer.index;
            if (keyIndex != -1) {
                int remaining = ((KeySample[]) keyBuffer.buffer).length;
                final KeySample current = new KeySample();
                for (; remaining > 0; remaining--) {
                    synchronized (((KeySample[]) keyBuffer.buffer)[keyIndex]) {
                        ((KeySample[]) keyBuffer.buffer)[keyIndex].copyTo(current);
                    }
                    final long timestamp = current.timestamp;
                    // Keys are bounded below by the oldest kept motion, which can be later than
                    // the segment start, and above by now, with at most 500 records.
                    if (timestamp >= oldestTimestamp && timestamp <= upTimeNowMillis && keyRecords.size() < 500) {
                        keyRecords.add(current.copy());
                    }
                    if (--keyIndex < 0) {
                        keyIndex = ((KeySample[]) keyBuffer.buffer).length - 1;
                    }
                }
            }

            // Summarize the input devices seen in this segment
            try {
                // Without a source no device summary is built and the segment's meta information
                // is used as is.
                if (recorder.source == null) {
                    payload.metaInformation = owner.activeSegment.owner;
                } else {
                    final HashMap<Integer, MotionDeviceSummary> motionByDevice = new HashMap<>();
                    final HashMap<Integer, KeyDeviceSummary> keyByDevice = new HashMap<>();
                    // Events are counted per device id, and each summary is seeded from the first
                    // record seen for that id, which is the newest.
                    for (EventSample record : motionRecords) {
                        MotionDeviceSummary summary = motionByDevice.get(record.deviceId);
                        if (summary == null) {
                            summary = new MotionDeviceSummary(record);
                            motionByDevice.put(record.deviceId, summary);
                        }
                        summary.eventCount++;
                    }
                    for (KeySample record : keyRecords) {
                        KeyDeviceSummary summary = keyByDevice.get(record.deviceId);
                        if (summary == null) {
                            summary = new KeyDeviceSummary(record);
                            keyByDevice.put(record.deviceId, summary);
                        }
                        summary.eventCount++;
                    }
                    final LinkedList<InputDeviceInfo> devices = new LinkedList<>();
                    final LinkedList<Integer[]> motionDevices = new LinkedList<>();
                    final LinkedList<Integer[]> keyDevices = new LinkedList<>();
                    for (Map.Entry<Integer, MotionDeviceSummary> entry : motionByDevice.entrySet()) {
                        final int deviceId = entry.getKey();
                        final InputDeviceInfo device = recorder.source.getDeviceInfo(deviceId);
                        if (device != null) {
                            devices.add(device);
                        }
                        final MotionDeviceSummary summary = entry.getValue();
                        // Each row is [deviceId, source, toolType, count]; key rows below leave
                        // out toolType.
                        motionDevices.add(new Integer[]{deviceId, summary.source, summary.toolType, summary.eventCount});
                    }
                    for (Map.Entry<Integer, KeyDeviceSummary> entry : keyByDevice.entrySet()) {
                        final int deviceId = entry.getKey();
                        final InputDeviceInfo device = recorder.source.getDeviceInfo(deviceId);
                        if (device != null) {
                            devices.add(device);
                        }
                        final KeyDeviceSummary summary = entry.getValue();
                        keyDevices.add(new Integer[]{deviceId, summary.source, summary.eventCount});
                    }
                    payload.metaInformation = owner.activeSegment.owner.withLists(devices, motionDevices, keyDevices);
                }
            } catch (Exception e) {
                DataQuery.log.error("queryDataSegment-input_devices", e);
            }

            DataQuery.drainValues(motionRecords, payload.motionEvents);
            DataQuery.drainValues(keyRecords, payload.keyEvents);
            // Each sensor buffer is cut to the motion time span with its own cap. Resolutions
            // start at the segment start instead, so a display change before the first touch is
            // still included.
            DataQuery.queryRange(recorder.accelerometers, payload.accelerometerEvents, oldestTimestamp, newestTimestamp, 1000);
            DataQuery.queryRange(recorder.magneticFields, payload.magneticFieldEvents, oldestTimestamp, newestTimestamp, 500);
            DataQuery.queryRange(recorder.gyroscopes, payload.gyroscopeEvents, oldestTimestamp, newestTimestamp, 500);
            DataQuery.queryRange(recorder.lights, payload.lightEvents, oldestTimestamp, newestTimestamp, 500);
            DataQuery.queryRange(recorder.pressures, payload.pressureEvents, oldestTimestamp, newestTimestamp, 500);
            DataQuery.queryRange(recorder.proximities, payload.proximityEvents, oldestTimestamp, newestTimestamp, 500);
            DataQuery.queryRange(recorder.stepDetectors, payload.stepDetectorEvents, oldestTimestamp, newestTimestamp, 500);
            DataQuery.queryRange(recorder.ambientTemperatures, payload.ambientTemperatureEvents, oldestTimestamp, newestTimestamp, 500);
            DataQuery.queryRange(recorder.geomagneticRotations, payload.geomagneticRotationVectorEvents, oldestTimestamp, newestTimestamp, 500);
            DataQuery.queryRange(recorder.resolutions, payload.resolutionChanges, uptimeStart, newestTimestamp, 100);
            DataQuery.queryRange(recorder.lifeCycles, payload.lifecycleEvents, oldestTimestamp, newestTimestamp, 300);
            DataQuery.queryRange(recorder.batteryChanges, payload.batteryChanges, oldestTimestamp, newestTimestamp, 500);
            DataQuery.rebaseTimestamps(uptimeStart, payload.motionEvents);
            DataQuery.rebaseTimestamps(uptimeStart, payload.keyEvents);
            DataQuery.rebaseFirstTimestamp(uptimeStart, payload.lifecycleEvents);
            DataQuery.rebaseFirstTimestamp(uptimeStart, payload.accelerometerEvents);
            DataQuery.rebaseFirstTimestamp(uptimeStart, payload.magneticFieldEvents);
            DataQuery.rebaseFirstTimestamp(uptimeStart, payload.gyroscopeEvents);
            DataQuery.rebaseFirstTimestamp(uptimeStart, payload.lightEvents);
            DataQuery.rebaseFirstTimestamp(uptimeStart, payload.pressureEvents);
            DataQuery.rebaseFirstTimestamp(uptimeStart, payload.proximityEvents);
            DataQuery.rebaseFirstTimestamp(uptimeStart, payload.stepDetectorEvents);
            DataQuery.rebaseFirstTimestamp(uptimeStart, payload.ambientTemperatureEvents);
            DataQuery.rebaseFirstTimestamp(uptimeStart, payload.geomagneticRotationVectorEvents);
            DataQuery.rebaseFirstTimestamp(uptimeStart, payload.resolutionChanges);
            DataQuery.rebaseFirstTimestamp(uptimeStart, payload.batteryChanges);
            //meta
            payload.appToken = owner.settings.getAppToken();
            payload.sessionId = owner.sessionId;
            payload.packageName = owner.packageName;
            payload.versionName = owner.versionName;
            // versionCode is sent as a decimal string.
            payload.versionCode = String.valueOf(owner.versionCode);
            payload.sdkVersion = "1.5.0";
            payload.wrapper = owner.settings.getWrapper();
            payload.wrapperVersion = owner.settings.getWrapperVersion();
            payload.changeType = hasNext;
            payload.mode = 2;
            payload.flavor = owner.settings.getFlavor().value;
            if (owner.sensorTypes != null) {
                // Each requested SensorType ordinal sets one fixed bit, for example ordinal 0 sets
                // index 5. Any change to this mapping changes the packed value sent.
                boolean[] sensorScan = new boolean[10];
                for (SensorType t : owner.sensorTypes) {
                    switch (t.ordinal()) {
                        case 0:
                            sensorScan[5] = true;
                            break;
                        case 1:
                            sensorScan[9] = true;
                            break;
                        case 2:
                            sensorScan[8] = true;
                            break;
                        case 3:
                            sensorScan[7] = true;
                            break;
                        case 4:
                            sensorScan[3] = true;
                            break;
                        case 5:
                            sensorScan[6] = true;
                            break;
                        case 6:
                            sensorScan[4] = true;
                            break;
                        case 7:
                            sensorScan[1] = true;
                            break;
                        case 8:
                            sensorScan[2] = true;
                            break;
                        case 9:
                            sensorScan[0] = true;
                            break;
                        default:
                            break;
                    }
                }
                payload.sensorTypes = SensorUtils.packBits(sensorScan);
            }
            if (owner.sensorHelper != null) {
                List<Sensor> availableSensors = owner.sensorHelper.sensors;
                if (availableSensors != null) {
                    // A second bitmap marks sensors the helper reports, keyed by the Sensor type
                    // value. Types not listed here set no bit.
                    boolean[] sensorScan = new boolean[9];
                    for (Sensor s : availableSensors) {
                        switch (s.getType()) {
                            case 1:
                                sensorScan[8] = true;
                                break;
                            case 5:
                                sensorScan[5] = true;
                                break;
                            case 6:
                                sensorScan[4] = true;
                                break;
                            case 4:
                                sensorScan[6] = true;
                                break;
                            case 20:
                                sensorScan[0] = true;
                                break;
                            case 2:
                                sensorScan[7] = true;
                                break;
                            case 8:
                                sensorScan[3] = true;
                                break;
                            case Sensor.TYPE_STEP_DETECTOR:
                                sensorScan[2] = true;
                                break;
                            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                                sensorScan[1] = true;
                                break;
                        }
                    }
                    payload.sensors = SensorUtils.packBits(sensorScan);
                }
            }
            payload.segmentName = owner.activeSegment.name;
            payload.segmentGroup = owner.activeSegment.group;
            // userId is read from the segment's eventType field and additionalId from its value
            // field, where the handler stored them.
            payload.userId = owner.activeSegment.eventType;
            payload.additionalId = owner.activeSegment.value;
            payload.segmentCount = owner.activeSegment.count;
            payload.keyValues = new ArrayList<>();
            for (Map.Entry<String, String> mapEntry : owner.activeSegment.mapKeyValues.entrySet()) {
                payload.keyValues.add(new String[]{mapEntry.getKey(), mapEntry.getValue()});
            }
            // Provide timing information
            payload.timing = new TimingInfo(
                    owner.activeSegment.startTime,
                    owner.activeSegment.endTime,
                    owner.activeSegment.uptimeStart,
                    owner.activeSegment.uptimeEnd,
                    owner.startTimeMillis,
                    owner.startUptimeMillis);
            // Provide last known resolution data
            if (owner.activeSegment.source != null) {
                payload.resolution = new Resolution(owner.activeSegment.source.xdpi, owner.activeSegment.source.ydpi);
                payload.realWidth = owner.activeSegment.source.realWidth;
                payload.realHeight = owner.activeSegment.source.realHeight;
                payload.width = owner.activeSegment.source.width;
                payload.height = owner.activeSegment.source.height;
            }
            // When a callback is set the segment goes only to the callback, as a small metadata
            // JSON string and the full payload JSON, and nothing is queued on the network.
            if (owner.settings.getCallback() != null) {
                try {
                    final HashMap<String, Object> mapMeta = new HashMap<>();
                    mapMeta.put("app_token", payload.appToken);
                    mapMeta.put("platform", 1);
                    mapMeta.put("seg_name", payload.segmentName);
                    mapMeta.put("seg_count", payload.segmentCount);
                    mapMeta.put("user_id", payload.userId);
                    mapMeta.put("additional_id", payload.additionalId);
                    mapMeta.put("sdk_version_name", payload.sdkVersion);
                    mapMeta.put("mode", payload.mode);
                    owner.settings.getCallback().onJsonSegment(
                            owner.jsonEncoder.serialize(mapMeta), owner.jsonEncoder.serialize(payload.toMap()));
                } catch (Exception e) {
                    logger.error("handleSegmentChange_json_sendoff", e);
                }
            } else {
                try {
                    if (owner.networkClient == null) {
                        logger.errorMessage("handleSegmentChange_server_sendoff", "milalorNetworkModule is null");
                    } else {
                        final HashMap<String, Object> mapMeta = new HashMap<>();
                        mapMeta.put("app_token", payload.appToken);
                        // env is "prod" only when the flavor value equals PRODUCTION's; every
                        // other flavor is reported as "stage".
                        mapMeta.put("env", payload.flavor == MilalorSettings.MilalorFlavor.PRODUCTION.value ? "prod" : "stage");
                        mapMeta.put("sdk_version", payload.sdkVersion);
                        // getBytes without a charset uses the platform default, which is UTF-8 on
                        // Android.
                        final byte[] data = owner.jsonEncoder.serialize(payload.toMap()).getBytes();

                        try {
                            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                            final GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
                            gzipStream.write(data);
                            // Closing writes the gzip trailer, so it must happen before the bytes
                            // are read out. Base64.DEFAULT inserts line breaks in the encoded
                            // text.
                            gzipStream.close();
                            mapMeta.put("payload", Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT));
                        } catch (final IOException e) {
                            // Wrapped so the outer catch logs it; the segment is then not queued.
                            throw new RuntimeException(e);
                        }
                        // Only the metadata map, with the compressed payload embedded, is handed
                        // to the network client.
                        owner.networkClient.enqueue(owner.jsonEncoder.serialize(mapMeta));
                    }
                } catch (Exception e) {
                    logger.error("handleSegmentChange_server_sendoff", e);
                }
            }
        }
    }
}
