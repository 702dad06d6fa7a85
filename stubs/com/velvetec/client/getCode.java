// Stand-in for com.velvetec.client.getCode (an obfuscated name in the VelveTec geolocation compliance client SDK),
// written for this build: only the named member that com.velvetec.internal calls. In the vendor's build it looks
// classes up in an obfuscated table; that table is not part of this build and nothing is decoded here, so the call
// fails.
package com.velvetec.client;

public class getCode {

    public static Object CancelReason(int index, int key, char salt) {
        throw new UnsupportedOperationException("VelveTec class table is not part of this build");
    }
}
