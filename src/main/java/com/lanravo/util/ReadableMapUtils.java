package com.lanravo.util;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import java.util.ArrayList;

/**
 * Utility class for safely extracting values from React Native ReadableMap and ReadableArray objects
 */
public class ReadableMapUtils {

    private static final String TAG = "ReadableMapUtils";

    /**
     * Safely converts a ReadableArray to an ArrayList<String>
     * 
     * @param array The ReadableArray to convert
     * @return ArrayList of Strings, empty list if input is null; elements that fail to convert are skipped
     */
    public static ArrayList<String> convertReadableArrayToStringList(ReadableArray array) {
        ArrayList<String> result = new ArrayList<>();
        
        if (array == null) {
            return result;
        }
        
        // A failing element is logged and skipped, as is a null one. The result can then be
        // shorter than the array, and its indexes no longer line up with the array's.
        for (int i = 0; i < array.size(); i++) {
            try {
                String value = array.getString(i);
                if (value != null) {
                    result.add(value);
                }
            } catch (Exception e) {
                Log.w(TAG, "Error converting array element at index " + i, e);
            }
        }
        
        return result;
    }

    public static String getLongString(ReadableMap map, String key, String defValue) {
        // map must be non-null. defValue is returned when the key is missing or null.
        if (map.hasKey(key) && !map.isNull(key)) {
            // Handle both number and string types
            if (map.getType(key) == ReadableType.Number) {
                // The number is read as a double and cast to long, which drops any fraction: 12.9
                // becomes "12".
                return String.valueOf((long) map.getDouble(key));
            } else {
                return map.getString(key);
            }
        }
        return defValue;
    }
}
