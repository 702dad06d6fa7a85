/*
 * Takes a one-time snapshot of the static android.os.Build values, the radio version and the three
 * supported-ABI arrays, copying each into a public final field when the object is built. Each read
 * is wrapped on its own, so a failure is logged and affects only that field: null for strings, 0
 * for time, an empty list for the ABI lists. The other fields are still filled. toString renders
 * the whole snapshot on one line, with the list fields and time after the string fields.
 */
package unnamed;

import android.os.Build;

import com.milalor.mobile.sdk.utils.MilalorLogger;

import java.util.ArrayList;
import java.util.Arrays;

public final class BuildInfo {
    /**
     * Shared by every instance; each failed Build read is logged through it with the label "Build"
     * and the caught exception.
     */
    protected static transient MilalorLogger.TaggedLogger logger = MilalorLogger.withTag("MilalorBuild");

    public final String board;
    public final String bootloader;
    public final String brand;
    public final String cpuAbi;
    public final String cpuAbi2;
    public final String device;
    public final String display;
    public final String fingerprint;
    public final String hardware;
    public final String host;
    public final String id;
    public final String manufacturer;
    public final String model;
    public final String product;
    public final String radio;
    public final ArrayList<String> supportedAbis32;
    public final ArrayList<String> supportedAbis64;
    public final ArrayList<String> supportedAbis;
    public final String tags;
    public final long time;
    public final String type;
    public final String user;

    /**
     * Each field follows the same shape: a local starts at null, the try reads the Build value,
     * the catch logs, and the finally copies the local into the final field. Assigning in finally
     * puts the field's single assignment on every path, so the final field is definitely assigned
     * even when the read throws, and one failed read never stops the later ones.
     */
    public BuildInfo() {
        String tmpA = null;
        try {
            tmpA = android.os.Build.BOARD;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            // Runs whether or not the read threw, so board ends up null when reading Build.BOARD
            // failed.
            board = tmpA;
        }

        String tmpB = null;
        try {
            tmpB = android.os.Build.BOOTLOADER;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            bootloader = tmpB;
        }

        String tmpC = null;
        try {
            tmpC = android.os.Build.BRAND;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            brand = tmpC;
        }

        String tmpD = null;
        try {
            tmpD = android.os.Build.CPU_ABI;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            cpuAbi = tmpD;
        }

        String tmpE = null;
        try {
            tmpE = android.os.Build.CPU_ABI2;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            cpuAbi2 = tmpE;
        }

        String tmpF = null;
        try {
            tmpF = android.os.Build.DEVICE;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            device = tmpF;
        }

        String tmpG = null;
        try {
            tmpG = android.os.Build.DISPLAY;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            display = tmpG;
        }

        String tmpH = null;
        try {
            tmpH = android.os.Build.FINGERPRINT;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            fingerprint = tmpH;
        }

        String tmpI = null;
        try {
            tmpI = android.os.Build.HARDWARE;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            hardware = tmpI;
        }

        String tmpJ = null;
        try {
            tmpJ = android.os.Build.HOST;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            host = tmpJ;
        }

        String tmpK = null;
        try {
            tmpK = android.os.Build.ID;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            id = tmpK;
        }

        String tmpL = null;
        try {
            tmpL = android.os.Build.MANUFACTURER;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            manufacturer = tmpL;
        }

        String tmpM = null;
        try {
            tmpM = android.os.Build.MODEL;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            model = tmpM;
        }

        String tmpN = null;
        try {
            tmpN = android.os.Build.PRODUCT;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            product = tmpN;
        }

        String tmpO = null;
        try {
            // Unlike the neighbouring reads this is a method call, and its result may itself be
            // null when the platform does not know the radio version, so radio can be null without
            // any error being logged.
            tmpO = android.os.Build.getRadioVersion();
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            radio = tmpO;
        }

        // The three lists start empty and each fill runs in its own try, so a failure on one ABI
        // array leaves only that list empty rather than null. A null array makes Arrays.asList
        // throw, which is caught and logged the same way.
        ArrayList<String> tmpFor32 = new ArrayList<>();
        ArrayList<String> tmpFor64 = new ArrayList<>();
        ArrayList<String> tmp = new ArrayList<>();
        try {
            tmpFor32.addAll(Arrays.asList(android.os.Build.SUPPORTED_32_BIT_ABIS));
        } catch (Exception e) {
            logger.error("Build",e);
        }
        try {
            tmpFor64.addAll(Arrays.asList(android.os.Build.SUPPORTED_64_BIT_ABIS));
        } catch (Exception e) {
            logger.error("Build",e);
        }
        try {
            tmp.addAll(Arrays.asList(android.os.Build.SUPPORTED_ABIS));
        } catch (Exception e) {
            logger.error("Build",e);
        }
        // Plain assignments suffice here: the catches above only end their own fill, so control
        // reaches these lines unless a non-Exception throwable leaves the constructor.
        supportedAbis32 = tmpFor32;
        supportedAbis64 = tmpFor64;
        supportedAbis = tmp;

        String tmpP = null;
        try {
            tmpP = android.os.Build.TAGS;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            tags = tmpP;
        }

        // time is a primitive, so a failed read leaves 0 rather than null.
        long tmpV = 0;
        try {
            tmpV = android.os.Build.TIME;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            time = tmpV;
        }

        String tmpQ = null;
        try {
            tmpQ = android.os.Build.TYPE;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            type = tmpQ;
        }

        String tmpR = null;
        try {
            tmpR = android.os.Build.USER;
        } catch (Exception e) {
            logger.error("Build",e);
        } finally {
            user = tmpR;
        }
    }

    @Override
    public final String toString() {
        // Output keys use snake_case names such as cpu_abi that differ from the field names, and a
        // null string field prints as the text null inside the quotes, e.g. radio='null'.
        StringBuilder s = new StringBuilder();
        s.append("MilalorBuild{board='").append(board).append('\'')
                .append(", bootloader='").append(bootloader).append('\'')
                .append(", brand='").append(brand).append('\'')
                .append(", cpu_abi='").append(cpuAbi).append('\'')
                .append(", cpu_abi2='").append(cpuAbi2).append('\'')
                .append(", device='").append(device).append('\'')
                .append(", display='").append(display).append('\'')
                .append(", fingerprint='").append(fingerprint).append('\'')
                .append(", hardware='").append(hardware).append('\'')
                .append(", host='").append(host).append('\'')
                .append(", id='").append(id).append('\'')
                .append(", manufacturer='").append(manufacturer).append('\'')
                .append(", model='").append(model).append('\'')
                .append(", product='").append(product).append('\'')
                .append(", radio='").append(radio).append('\'')
                .append(", tags='").append(tags).append('\'')
                .append(", type='").append(type).append('\'')
                .append(", user='").append(user).append('\'');
        // Each list is turned into an array so Arrays.toString gives the bracketed form: a list
        // holding arm64-v8a prints as [arm64-v8a], an empty list as [].
        s.append(", supported_32_bit_abis=");
        s.append(Arrays.toString(supportedAbis32.toArray()));

        s.append(", supported_64_bit_abis=");
        s.append(Arrays.toString(supportedAbis64.toArray()));

        s.append(", supported_abis=");
        s.append(Arrays.toString(supportedAbis.toArray()));

        // time comes last and unquoted, unlike the string fields above.
        s.append(", time=");
        s.append(time);
        s.append('}');

        return s.toString();
    }
}
