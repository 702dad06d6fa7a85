/*
 * Reads the device's Android ID and Bluetooth-on setting from system settings once, at
 * construction. Each value is kept as a string, which is null if its read throws, and toString
 * prints both.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import com.milalor.mobile.sdk.utils.MilalorLogger;

public final class DeviceSecurity {

    protected static transient MilalorLogger.TaggedLogger logger = MilalorLogger.withTag("MilalorSecurity");

    public final String androidId;
    public final String bluetoothOn;

    public DeviceSecurity(Context context) {
        // Temporaries let each final field be assigned exactly once whether its read succeeds or
        // fails. The two reads are independent, so one failing does not affect the other.
        String _android_id;
        String _bluetooth_on;

        try {
            _android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            logger.error("Security", e);
            _android_id = null;
        }
        androidId = _android_id;

        try {
            _bluetooth_on = Settings.Global.getString(context.getContentResolver(), Settings.Global.BLUETOOTH_ON);
        } catch (Exception e) {
            logger.error("Security", e);
            _bluetooth_on = null;
        }
        bluetoothOn = _bluetooth_on;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("MilalorSecurity{");
        sb.append("android_id='").append(androidId).append('\'');
        sb.append(", bluetooth_on='").append(bluetoothOn).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
