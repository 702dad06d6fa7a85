package unnamed;

/**
 * Key events of one input device in a segment: the source of its first event, and how many events
 * it sent (counted by the caller).
 */
public final class KeyDeviceSummary {
    public final int source;
    public int eventCount;

    public KeyDeviceSummary(KeySample first) {
        this.source = first.source;
    }
}
