/*
 * Registers this object as the listener for hardware sensors chosen by SensorType and hands each
 * reading to the session manager's event recorder. init must run first: it stores the context,
 * sensor manager and session manager, caches the available sensors and starts a background
 * HandlerThread whose Handler receives the callbacks. enableSensors and disableSensors are
 * synchronized and track active types in a map keyed by SensorType ordinal. The battery type goes
 * to BiometricBattery instead of the SensorManager.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.milalor.mobile.sdk.utils.MilalorLogger;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class BiometricSensorsManager implements SensorEventListener {

    /**
     * Sampling periods are in microseconds, as registerListener expects, so 250 ms becomes 250000
     * and 50 ms becomes 50000.
     */
    public static final int DELAY_DEFAULT = (int) TimeUnit.MILLISECONDS.toMicros(250);
    public static final int DELAY_FASTEST = (int) TimeUnit.MILLISECONDS.toMicros(50);
    public static final int DELAY_GAME = (int) TimeUnit.MILLISECONDS.toMicros(500);
    public static final int DELAY_NORMAL = (int) TimeUnit.MILLISECONDS.toMicros(500);
    public static final int DELAY_UI = (int) TimeUnit.MILLISECONDS.toMicros(500);

    protected MilalorLogger.TaggedLogger logger = MilalorLogger.withTag("BiometricSensorsManager");

    protected Context context;
    protected SensorManager sensorManager;
    public List<Sensor> sensors;

    protected HandlerThread handlerThread;
    protected Handler handler;
    protected SessionManager manager;
    /**
     * Keys are boxed SensorType ordinals and values are the SensorType itself. A present key makes
     * enableSensors skip that type.
     */
    private HashMap registeredSensors = new HashMap();

    public synchronized void init(Context context, SensorManager sensorManager, SessionManager sessionManager) {
        try {
            this.context = context;
            this.sensorManager = sensorManager;
            manager = sessionManager;

            // Cached once here. Both enable and disable match only against this list, so they need
            // init to have run.
            sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

            // registerListener is given this thread's Handler, so onSensorChanged runs on this
            // thread rather than on the caller's.
            handlerThread = new HandlerThread("BiometricsManager_Thread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        } catch (Exception e) {
            logger.error("init", e);
        }
    }

    /**
     * Forwards sensor events to the session manager's event recorder while it is initialized.
     */
    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (manager.initialized) {
            manager.eventRecorder.onSensorEvent(event);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public synchronized void enableSensors(Context context, SensorType... sensorTypes) {
        // One try covers the whole loop, so an exception is logged and the remaining types are not
        // processed.
        try {
            for (SensorType sensorType : sensorTypes) {
                if (sensorType == null || sensorType.code == -1) {
                    continue;
                }

                if (registeredSensors.get(sensorType.ordinal()) != null) {
                    continue;
                }

                // Code 0 types have no hardware sensor. BATTERY starts the shared battery receiver
                // and the others do nothing. None of them are recorded in registeredSensors, so
                // repeated battery requests rely on BiometricBattery's own guard.
                if (sensorType.code == 0) {
                    if (sensorType == SensorType.BATTERY) {
                        BiometricBattery.enable(context, manager);
                    }
                    continue;
                }

                // Every cached sensor whose type equals the code is registered, so a type with
                // several matching sensors registers each of them.
                for (Sensor sensor : sensors) {
                    if (sensorType.code != sensor.getType()) {
                        continue;
                    }

                    // sampling period chosen by the sensor type's ordinal
                    int samplingPeriodUs;
                    // Ordinals 2, 5 and 6 map to 500000 microseconds, 4 maps to 50000, 8 maps to
                    // 0, and any other ordinal maps to 250000.
                    switch (SensorType.fromCode(sensorType.code).ordinal()) {
                        case 2:
                            samplingPeriodUs = DELAY_NORMAL;
                            break;
                        case 4:
                            samplingPeriodUs = DELAY_FASTEST;
                            break;
                        case 5:
                            samplingPeriodUs = DELAY_UI;
                            break;
                        case 6:
                            samplingPeriodUs = DELAY_GAME;
                            break;
                        case 8:
                            samplingPeriodUs = 0;
                            break;
                        default:
                            samplingPeriodUs = DELAY_DEFAULT;
                            break;
                    }

                    sensorManager.registerListener(
                            this, sensor, samplingPeriodUs, handler);
                    logger.debug("enableBiometricSensor", "Enabled BiometricSensor = %s", sensor.getName());
                    registeredSensors.put(sensorType.ordinal(), sensorType);
                }
            }
        } catch (Exception e) {
            logger.error("registerSensor", e);
        }
    }

    public synchronized void disableSensors(SensorType... sensorTypes) {
        try {
            if (registeredSensors == null) {
                return;
            }

            // Calling with no types unregisters this listener from every sensor, stops the battery
            // receiver and forgets all tracked types.
            if (sensorTypes.length == 0) {
                sensorManager.unregisterListener(this);
                BiometricBattery.disable(context);
                registeredSensors.clear();
                return;
            }

            // unregister the listener
            for (SensorType sensorType : sensorTypes) {
                // Unlike in enableSensors, null entries are not skipped here. A null entry throws,
                // the outer catch logs it, and later types are left untouched.
                if (sensorType.code == -1) {
                    continue;
                }

                if (sensorType.code == 0) {
                    // BATTERY stops the battery receiver and moves on. Other code 0 types are
                    // removed from the map and then fall through to the sensor loop.
                    registeredSensors.remove(sensorType.ordinal());
                    if (sensorType == SensorType.BATTERY) {
                        BiometricBattery.disable(context);
                        continue;
                    }
                }

                for (Sensor sensor : sensors) {
                    if (sensorType.code != sensor.getType()) {
                        continue;
                    }

                    try {
                        // Each unregister has its own catch, so a failure for one sensor still
                        // lets the remaining matches be tried.
                        sensorManager.unregisterListener(this, sensor);
                        registeredSensors.remove(sensorType.ordinal());
                        logger.debug("disableBiometricSensor", "Disabled BiometricSensor = %s", sensor.getName());
                    } catch (Exception e) {
                        logger.error("disableBiometricSensor", e);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("disableBiometricSensor", e);
        }
    }
}
