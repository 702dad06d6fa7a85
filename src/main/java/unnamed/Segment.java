/*
 * Records one named segment. Its name, group, owner metadata and display source are fixed at
 * construction, while the start and end times, uptime bounds, event type, value and count stay at
 * default values until assigned. The key-value map starts empty, and toString prints only the
 * name, the map and the four time fields.
 */
package unnamed;

import java.util.HashMap;

/**
 * Holds the segment information
 */
public final class Segment {

    public final String name;

    public final String group;

    public final MetaInformation owner;

    public final HashMap<String, String> mapKeyValues;

    public final DisplayInfo source;

    public long startTime;

    public long endTime;

    public long uptimeStart;

    public long uptimeEnd;

    public String eventType;

    public String value;

    public int count;

    public Segment(String name, String group, MetaInformation info, DisplayInfo source) {
        this.name = name;
        this.group = group;
        this.owner = info;
        mapKeyValues = new HashMap();
        this.source = source;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("MilalorSegment{");
        sb.append("name='").append(name).append('\'');
        sb.append(", mapKeyValues=").append(mapKeyValues);
        sb.append(", startTime=").append(startTime);
        sb.append(", endTime=").append(endTime);
        sb.append(", uptimeStart=").append(uptimeStart);
        sb.append(", uptimeEnd=").append(uptimeEnd);
        sb.append('}');
        return sb.toString();
    }
}
