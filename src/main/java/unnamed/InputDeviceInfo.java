/*
 * Copies the identifying fields of one android.view.InputDevice into an immutable record,
 * converting its source mask through SensorUtils.toSensorCode and resolving the external flag by
 * API level.
 */
package unnamed;

import android.os.Build;
import android.view.InputDevice;

import java.lang.reflect.Method;

public final class InputDeviceInfo {
    public final int deviceId;
    public final String name;
    public final int sources;
    public final int keyboardType;
    public final Boolean external;
    public final Boolean virtual;
    public final int vendorId;
    public final int productId;
    public final int controllerNumber;

    public InputDeviceInfo(int deviceId, InputDevice device) {
        this.deviceId = deviceId;
        this.name = device.getName();
        this.sources = SensorUtils.toSensorCode(device.getSources());
        this.keyboardType = device.getKeyboardType();
        // external is null when isExternal cannot be read; virtual is boxed from a primitive and
        // so is never null.
        this.external = isExternalDevice(device);
        this.virtual = device.isVirtual();
        this.vendorId = device.getVendorId();
        this.productId = device.getProductId();

        this.controllerNumber = device.getControllerNumber();
    }

    /**
     * Returns a three-state Boolean: the platform's answer, or null when the direct or reflective
     * call throws, so callers must handle null.
     */
    public static Boolean isExternalDevice(android.view.InputDevice device) {
        try {
            Boolean tmp;
            if (Build.VERSION.SDK_INT >= 29) {
                tmp = device.isExternal();
            } else {
                // Hidden before API 29, reached through reflection
                Class<?> c = InputDevice.class;
                Method m = c.getMethod("isExternal");
                tmp = (Boolean) m.invoke(device);
            }
            return tmp;
        } catch (Exception ignored) {
        }
        return null;
    }
}
