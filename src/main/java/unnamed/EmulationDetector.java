/*
 * Gathers hardware traits and a set of emulator fingerprints once, in the constructor, and keeps
 * them in public final fields. The generic probes read the CPU count, the machine field of the
 * system libc, os.arch, the MemTotal line of /proc/meminfo, a vendor or hardware line of
 * /proc/cpuinfo and the OpenGL ES version. Ten boolean checks look for files, directories or file
 * contents tied to particular emulators, and their results go to SensorUtils.packBits to form
 * emulationScore. Probes swallow their own errors and fall back to false, 0, an empty string or
 * null, so a missing file only changes that one result.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.os.SystemClock;

import com.milalor.mobile.sdk.utils.MilalorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

@SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression", "unused"})
public final class EmulationDetector {
    protected static transient MilalorLogger.TaggedLogger logger = MilalorLogger.withTag("MilalorEmulationDetection");

    public final long emulationScore;
    public final int cpuCount;
    public final int elfMachine; // e_machine field of the system libc ELF header
    public final long detectionDurationMs;
    public final String memTotal;
    public final String osArch;
    public final String cpuVendor;
    public final String glEsVersion;

    // detectionDurationMs covers only the generic probes and the GL lookup; the ten checks run
    // inside the packBits call after timeEnd is taken, so their cost is not counted.
    public EmulationDetector(Context context) {
        long timeStart = SystemClock.uptimeMillis();
        this.cpuCount = countCpuCores();
        this.elfMachine = readElfMachine();
        this.osArch = readOsArch();
        this.memTotal = readMemTotal();
        this.cpuVendor = readCpuVendor();
        String gl = null;
        try {
            // A null context throws here and is caught, leaving glEsVersion null; a missing
            // ActivityManager or configuration info also leaves it null, without logging.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ConfigurationInfo info = am.getDeviceConfigurationInfo();
                gl = (info != null) ? info.getGlEsVersion() : null;
            }
        } catch (Exception e) {
            logger.error("MilalorEmulationDetection",e);
        }
        this.glEsVersion = gl;
        long timeEnd = SystemClock.uptimeMillis();
        this.detectionDurationMs = (timeEnd - timeStart);
        // packBits receives the ten check results in this fixed order; reordering the arguments
        // changes which position each result takes.
        this.emulationScore = SensorUtils.packBits(
                hasBluestacksData(), hasBstSharedFolder(), hasVirtualBoxDmi(), hasBlissScript(), hasYouwaveDmi(), hasAndyFiles(), hasNoxAppDirectory(), hasNoxCheckXml(), hasMicrovirtFiles(), hasFlashArchiveMarker()
        );
    }

    // Concatenates dir and file directly, so dir must end with a separator, as in "/lib/arm/" +
    // "check.xml". Returns true at the first line containing the text, matched case-sensitively,
    // and false when the file is missing, unreadable or has no match.
    private boolean fileContains(String dir, String file, String contains) {
        boolean result = false;
        BufferedReader buf = null;
        try {
            buf = new BufferedReader(new FileReader(dir + file));
            String line;
            while ((line = buf.readLine()) != null) {
                if (line.contains(contains)) {
                    result = true;
                    break;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    // Bluestacks

    private boolean hasBluestacksData() {
        // Builds three paths under external storage's Android/data directory and returns true if
        // any exists; if external storage cannot be resolved, the exception is swallowed and the
        // result stays false.
        boolean result = false;
        try {
            File f1 = new File(Environment.getExternalStorageDirectory().toString() +
                    File.separatorChar + "Android" + File.separatorChar + "data" +
                    File.separatorChar + "com.bluestacks.home");
            File f2 = new File(Environment.getExternalStorageDirectory().toString() +
                    File.separatorChar + "Android" + File.separatorChar + "data" +
                    File.separatorChar + "com.bluestacks.gamepophome");
            File f3 = new File(Environment.getExternalStorageDirectory().toString() +
                    File.separatorChar + "Android" + File.separatorChar + "data" +
                    File.separatorChar + "com.bluestacks.settings");
            if (f1.exists() || f2.exists() || f3.exists()) {
                result = true;
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    private boolean hasBstSharedFolder() {
        boolean result = false;
        try {
            // Existence alone counts here, with no check of what the path holds.
            File bstFile = new File(Environment.getExternalStorageDirectory().toString() +
                    File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder");
            if (bstFile.exists()) {
                result = true;
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    // MEMU

    private boolean hasMicrovirtFiles() {
        return anyFileExists(new String[]{
                "/system/bin/microvirtd", "/system/etc/init.microvirt.sh",
                "/system/bin/memud", "/system/lib/memuguest.ko"
        });
    }

    // Same line scan as fileContains, applied to one fixed script; a missing script gives false.
    private boolean hasFlashArchiveMarker() {
        boolean result = false;
        BufferedReader buf = null;
        try {
            buf = new BufferedReader(new FileReader("/system/bin/flash-archive.sh"));
            String line;
            while ((line = buf.readLine()) != null) {
                if (line.contains("microvirt")) {
                    result = true;
                    break;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    // Nox

    private boolean hasNoxAppDirectory() {
        try {
            // isDirectory, not exists: a plain file at this path does not count.
            File f = new File("/data/data/com.bignox.appcenter");
            if (f.isDirectory()) return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private boolean hasNoxCheckXml() {
        return fileContains("/lib/arm/", "check.xml", "noxgroup");
    }

    // Generic

    private String readMemTotal() {
        // Returns the text after the first colon of the first line whose lowercase form contains
        // memtotal, trimmed: "MemTotal:  2048000 kB" gives "2048000 kB". With no matching line or
        // an unreadable file the empty string is returned.
        String value = "";
        final String key = "MemTotal";
        BufferedReader buf = null;
        try {
            buf = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = buf.readLine()) != null) {
                if (line.toLowerCase().contains(key.toLowerCase())) {
                    value = line.substring(line.indexOf(":") + 1).trim();
                    break;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (Exception ignored) {
                }
            }
        }
        return value;
    }

    //Generic
    private String readCpuVendor() {
        String result = "";
        BufferedReader buf = null;
        Process process = null;
        try {
            // Reads /proc/cpuinfo through a cat subprocess; the process is destroyed in finally so
            // it does not outlive the call.
            process = Runtime.getRuntime().exec("/system/bin/cat /proc/cpuinfo");
            buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = buf.readLine()) != null) {
                String lower = line.toLowerCase();
                // The first line mentioning vendor or hardware, in any case, wins, so whichever
                // comes first in the file decides: "Hardware\t: foo" yields "foo". With no match
                // the empty string is returned.
                if (lower.contains("vendor") || lower.contains("hardware")) {
                    result = line.substring(line.indexOf(":") + 1).trim();
                    break;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (Exception ignored) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }

    //Bliss
    private boolean hasBlissScript() {
        return anyFileExists(new String[]{"/bin/50-bliss.sh"});
    }

    //VirtualBox
    private boolean hasVirtualBoxDmi() {
        String dmiDir = "/sys/devices/virtual/dmi/id/";
        // The second DMI file is read only when the first gives no match.
        return fileContains(dmiDir, "product_name", "VirtualBox") ||
                fileContains(dmiDir, "sys_vendor", "innotek");
    }

    //Youwave
    private boolean hasYouwaveDmi() {
        String dmiDir = "/sys/devices/virtual/dmi/id/";
        return fileContains(dmiDir, "bios_version", "Youwave") ||
                fileContains(dmiDir, "product_name", "Youwave");
    }

    //Generic
    private String readOsArch() {
        try {
            // System.getProperty returns null when os.arch is unset, so osArch can be null as well
            // as the empty string from the catch.
            return System.getProperty("os.arch");
        } catch (Exception ignored) {
            return "";
        }
    }

    private int readElfMachine() {
        int result = 0;
        RandomAccessFile reader = null;
        try {
            File libc = new File(Environment.getRootDirectory(), "lib/libc.so");
            reader = new RandomAccessFile(libc, "r");
            // Offset 18 is where the two-byte machine field sits in an ELF header; lib/libc.so is
            // resolved under the system root directory.
            reader.seek(18);
            byte[] data = new byte[2];
            reader.readFully(data);
            // The two bytes are joined little-endian: bytes {0x28, 0x00} give 40. A missing file
            // or a header shorter than 20 bytes throws, is caught as Throwable, and leaves 0.
            result = ((data[0] & 0xFF)) | ((data[1] & 0xFF) << 8);
        } catch (Throwable ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    private int countCpuCores() {
        final class CpuFileFilter implements FileFilter {
            @Override
            public final boolean accept(File pathname) {
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }
        try {
            // Returns the processor count the runtime reports, falling back to 1 if that call
            // throws.
            return Runtime.getRuntime().availableProcessors();
        } catch (Exception ignored) {
            return 1;
        }
    }

    // Checks paths in order and stops at the first that exists; an exception on one path moves on
    // to the next.
    private boolean anyFileExists(String[] arr) {
        for (String s : arr) {
            try {
                if ((new File(s).exists())) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    //Andy
    private boolean hasAndyFiles() {
        String[] files = new String[]{
                "/fstab.andy",
                "/init.andy.rc",
                "/ueventd.andy.rc"
        };
        // Unlike anyFileExists, an exception on any path ends the loop and the method returns
        // false without trying the remaining paths.
        for (String s : files) {
            try {
                if ((new File(s).exists())) return true;
            } catch (Exception ignored) {
                break;
            }
        }
        return false;
    }
}
