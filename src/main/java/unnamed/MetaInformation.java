/*
 * Bundles one device snapshot: build data, version, security and emulation results, plus three
 * input lists. The public constructor builds every part at once, which includes
 * EmulationDetector's file reads and its cpuinfo subprocess, and starts the lists empty. withLists
 * returns a new instance that shares the same four snapshot objects and holds the given lists,
 * leaving the original unchanged.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedList;

public final class MetaInformation {
    public final BuildInfo build;
    public final BuildVersion version;
    public final DeviceSecurity security;
    public final EmulationDetector emulation;
    public final LinkedList<InputDeviceInfo> inputDevices;
    public final LinkedList<Integer[]> inputSourceLists;
    public final LinkedList<Integer[]> keyboardLists;

    public MetaInformation(Context context) {
        this.build = new BuildInfo();
        this.version = new BuildVersion();
        this.security = new DeviceSecurity(context);
        this.emulation = new EmulationDetector(context);
        this.inputDevices = new LinkedList<>();
        this.inputSourceLists = new LinkedList<>();
        this.keyboardLists = new LinkedList<>();
    }

    protected MetaInformation(
            MetaInformation instance,
            LinkedList<InputDeviceInfo> inputDevices,
            LinkedList<Integer[]> inputSourceLists,
            LinkedList<Integer[]> keyboardLists
    ) {
        // Copies references only, so both instances point at the same build, version, security and
        // emulation objects.
        this.build = instance.build;
        this.version = instance.version;
        this.security = instance.security;
        this.emulation = instance.emulation;
        this.inputDevices = inputDevices;
        this.inputSourceLists = inputSourceLists;
        this.keyboardLists = keyboardLists;
    }

    public final MetaInformation withLists(LinkedList<InputDeviceInfo> inputDevices,
                                           LinkedList<Integer[]> inputSourceLists,
                                           LinkedList<Integer[]> keyboardLists) {
        return new MetaInformation(this, inputDevices, inputSourceLists, keyboardLists);
    }

    @Override
    public final String toString() {
        // The three lists are not part of the string.
        return "MilalorMetaInformation{" +
                "build=" + build +
                ", version=" + version +
                ", security=" + security +
                ", emulation=" + emulation +
                '}';
    }
}
