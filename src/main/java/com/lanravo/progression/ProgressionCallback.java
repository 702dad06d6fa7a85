package com.lanravo.progression;

import java.util.Map;

/**
 * Result of a progression get or update. An update succeeds with a null map.
 */
public interface ProgressionCallback {
    void success(Map<String, ProgressionValue> values);

    void failure(Exception exception);
}
