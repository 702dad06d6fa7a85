/*
 * Holds per-request retry state for a POST. advanceBackoff draws a jittered delay from the current
 * backoff and then grows it, recordAttemptTime stamps the boot clock, and isReadyForRetry compares
 * the time since that stamp against the policy's reset interval.
 */
package unnamed;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public abstract class RetryableRequest {
    public final String method = "POST";
    protected HashMap headers = new HashMap();
    protected final RetryPolicy config;
    public final String url;
    public final boolean isSecure = false;
    public final boolean shouldRetry = true;
    public final boolean shouldCache = false;

    //retry stuff
    private long nextDelay;
    private long currentBackoff;
    private long retryCount;
    private long lastAttemptTime;

    public RetryableRequest(RetryPolicy config) {
        this.currentBackoff = config.initialInterval;
        this.url = config.url;
        this.config = config;
    }

    public final void setRetryNum(String retryNum) {
        // Writes into the same map that getHeaders returns.
        headers.put("X-Retry-Num", retryNum);
    }

    public abstract String getUrl() throws Exception;

    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final long getNextDelay() {
        return nextDelay;
    }

    public final long getRetryCount() {
        return retryCount;
    }

    public final boolean isReadyForRetry() {
        // lastAttemptTime is zero until recordAttemptTime runs, so before that delta is the time
        // since boot.
        long delta = SystemClock.elapsedRealtime() - lastAttemptTime;
        //if delta is at least the reset interval, enable retry
        return delta >= this.config.resetInterval;
    }

    /**
     * With the builder defaults, factor falls between 0.6 and 1.4, so a 1000 ms backoff gives a
     * nextDelay of 600 to 1400 ms; the base then becomes 1500 ms, capped at maxInterval.
     */
    public final void advanceBackoff() {
        //Get a random factor
        float factor = this.config.minFactor + ((float) Math.random()) * (this.config.maxFactor - this.config.minFactor);
        //Get a random duration
        this.nextDelay = (long) (factor * (float) this.currentBackoff);
        ++this.retryCount;
        //Adjust backoff time for next invocation
        this.currentBackoff = Math.min(this.config.maxInterval, (long) ((float) this.currentBackoff * this.config.multiplier));
    }

    public final void recordAttemptTime() {
        //Save current elapsed realtime since boot
        this.lastAttemptTime = SystemClock.elapsedRealtime();
    }
}
