package unnamed;

import java.security.SecureRandom;

public final class SensorUtils {

    /**
     * Pack the array of boolean into a long representing the bits
     *
     * @return Packed value
     */
    public static long packBits(boolean... bits) {
        // The first argument lands in the highest used bit: packBits(true, false, true) gives
        // 0b101, which is 5. Beyond 64 arguments the earliest bits are shifted out.
        long packed = 0;
        for (boolean bit : bits) {
            packed <<= 1;
            packed += bit ? 1 : 0;
        }
        return packed;
    }

    /**
     * Generate a random number between 1 and 100
     *
     * @return Random number
     */
    public static int randomPercent() {
        // nextInt(100) gives 0 to 99, so the result is 1 to 100 inclusive.
        SecureRandom secureRandom = new SecureRandom();
        return secureRandom.nextInt(100) + 1;
    }

    /**
     * Maps a raw source value to its compact code; unknown values map to 0
     */
    public static int toSensorCode(int code) {
        // Inputs must match a case exactly: 4 gives 14, while 5 or 12 give 0. No two listed inputs
        // share an output.
        switch (code) {
            case 0:
                return 17;
            case 1:
                return 20;
            case 2:
                return 16;
            case -256:
                return 22;
            case 4:
                return 14;
            case 8:
                return 15;
            case 16:
                return 19;
            case 255:
                return 18;
            case 257:
                return 9;
            case 513:
                return 13;
            case 1025:
                return 12;
            case 4098:
                return 2;
            case 8194:
                return 8;
            case 16386:
                return 5;
            case 49154:
                return 21;
            case 65540:
                return 1;
            case 131076:
                return 7;
            case 1048584:
                return 3;
            case 2097152:
                return 4;
            case 4194304:
                return 6;
            case 16777232:
                return 10;
            case 33554433:
                return 11;
            default:
                return 0;
        }
    }

    /**
     * Keeps values from 1 to 4 and maps every other value to 0
     *
     * @param sensorAccuracy The value to convert
     * @return Integer value
     */
    public static int toPrecision(int sensorAccuracy) {
        // Anything outside 1 to 4, such as 0, -1 or 5, gives 0.
        switch (sensorAccuracy) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return 0;
        }
    }
}
