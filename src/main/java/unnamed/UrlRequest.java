package unnamed;

/**
 * Request that only has a URL to POST against.
 */

public final class UrlRequest extends RetryableRequest {

    final String endpoint;

    public UrlRequest(RetryPolicy config, String url) {
        super(config);
        this.endpoint = url;
    }

    /**
     * Returns the URL given to the constructor, not the policy's url field.
     */
    @Override
    public final String getUrl() {
        return this.endpoint;
    }
}
