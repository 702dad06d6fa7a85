package unnamed;

/**
 * When a segment ran: wall-clock and uptime milliseconds of its start and end, and of the start of
 * the session it belongs to.
 */
public final class TimingInfo {
    public final long startTime;
    public final long endTime;
    public final long uptimeStart;
    public final long uptimeEnd;
    public final long sessionStartMillis;
    public final long sessionStartUptime;

    public TimingInfo(long startTime, long endTime, long uptimeStart, long uptimeEnd,
                      long sessionStartMillis, long sessionStartUptime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.uptimeStart = uptimeStart;
        this.uptimeEnd = uptimeEnd;
        this.sessionStartMillis = sessionStartMillis;
        this.sessionStartUptime = sessionStartUptime;
    }

    @Override
    public final String toString() {
        return "MilalorTiming{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", uptimeStart=" + uptimeStart +
                ", uptimeEnd=" + uptimeEnd +
                ", sessionStartMillis=" + sessionStartMillis +
                ", sessionStartUptime=" + sessionStartUptime +
                '}';
    }
}
