package com.lanravo;

/**
 * Carries one sync payload to a LanravoSync.UnitySyncDelegate. The bytes are handed over as
 * received, without a copy.
 */
public class UnitySyncDataWrapper {

    private final byte[] data;

    public UnitySyncDataWrapper(byte[] gameData) {
        this.data = gameData;
    }

    public byte[] getData() {
        return data;
    }
}
