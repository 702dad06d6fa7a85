package com.lanravo.progression;

import java.util.HashMap;

/**
 * The "meta" object of one progression value, kept as the key/value pairs the server sent.
 */
public class ProgressionMetadata extends HashMap<String, Object> {
}
