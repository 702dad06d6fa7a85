package com.lanravo.progression;

import java.util.Date;

/**
 * One progression key as returned by the server. dateCached is set when the value enters the
 * local cache.
 */
public class ProgressionValue {
    public String value;
    public String valueType;
    public Date dateUpdated;
    public String displayName;
    public ProgressionMetadata meta;
    public Date dateCached;
}
