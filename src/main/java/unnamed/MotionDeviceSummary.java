package unnamed;

/**
 * Touch events of one input device in a segment: the source and tool type of its first event, and
 * how many events it sent (counted by the caller).
 */
public final class MotionDeviceSummary {
    public final int source;
    public final int toolType;
    public int eventCount;

    public MotionDeviceSummary(EventSample first) {
        this.source = first.source;
        this.toolType = first.toolType;
    }
}
