package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * The set of rules governing a given request's backoff and retry
 * functionality.
 */
public final class RetryPolicy {
    public final long initialInterval;
    public final float multiplier;
    public final float minFactor;
    public final float maxFactor;
    public final int maxRetries;
    public final long resetInterval;
    public final long maxInterval;
    public final String url;

    /**
     * @return a new Builder instance with default values applied.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Creates a RetryPolicy from the supplied builder's values.
     */
    private RetryPolicy(Builder builder) {
        this.url = builder.url;
        this.multiplier = builder.multiplier;
        this.resetInterval = builder.resetInterval;
        this.maxRetries = builder.maxRetries;
        this.maxInterval = builder.maxInterval;
        this.initialInterval = builder.initialInterval;
        // Randomization r becomes the factor range [1 - r, 1 + r]. The default 0.4 gives 0.6 to
        // 1.4.
        this.minFactor = 1.0f - builder.randomization;
        this.maxFactor = 1.0f + builder.randomization;
    }

    /**
     * A Builder holds the initial values for a RetryPolicy.
     */
    public static final class Builder {
        /**
         * Defaults are in milliseconds: a 1 s first backoff, a 10 min cap and a 90 min reset
         * interval.
         */
        protected long initialInterval = TimeUnit.SECONDS.toMillis(1);
        protected long maxInterval = TimeUnit.MINUTES.toMillis(10);
        /**
         * Stays null unless useDefaultUrl() or withUrl() is called.
         */
        protected String url;
        protected long resetInterval = TimeUnit.MINUTES.toMillis(90);
        protected float multiplier = 1.5f;
        protected int maxRetries = 10;
        protected float randomization = 0.4f;

        /**
         * Private, so builders come only from newBuilder() with these defaults.
         */
        private Builder() {
        }

        /**
         * @return a new RetryPolicy built from this builder.
         */
        public final RetryPolicy build() {
            return new RetryPolicy(this);
        }

        public final Builder useDefaultUrl() {
            this.url = "https://api.sdk.example/v1/record";
            return this;
        }

        /**
         * The https URL requests are posted to, in place of the default.
         */
        public final Builder withUrl(String url) {
            this.url = url;
            return this;
        }
    }
}
