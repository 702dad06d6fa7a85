package unnamed;

import android.hardware.input.InputManager;
import android.view.InputDevice;

import java.util.HashMap;

/**
 * Keeps a description of every input device seen since it was created, so that a segment can
 * describe the devices its touch and key events came from. A removed device keeps its entry.
 * Device callbacks arrive on the SessionManager handler thread.
 */
public final class DataHub implements InputManager.InputDeviceListener {

    protected final InputManager inputManager;

    /**
     * Descriptions by device id.
     */
    protected final HashMap<Integer, InputDeviceInfo> knownDevices = new HashMap<>();

    public DataHub(InputManager inputManager) {
        this.inputManager = inputManager;
        for (int deviceId : inputManager.getInputDeviceIds()) {
            update(deviceId);
        }
    }

    /**
     * The description of a device, read from the system the first time it is asked for; null
     * when the system does not know the device.
     */
    public synchronized InputDeviceInfo getDeviceInfo(int deviceId) {
        InputDeviceInfo info = knownDevices.get(deviceId);
        if (info == null) {
            info = update(deviceId);
        }
        return info;
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        update(deviceId);
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // Kept: events recorded before the removal may still be sent with a later segment.
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        update(deviceId);
    }

    private synchronized InputDeviceInfo update(int deviceId) {
        final InputDevice device = inputManager.getInputDevice(deviceId);
        if (device == null) {
            return null;
        }
        final InputDeviceInfo info = new InputDeviceInfo(deviceId, device);
        knownDevices.put(deviceId, info);
        return info;
    }
}
