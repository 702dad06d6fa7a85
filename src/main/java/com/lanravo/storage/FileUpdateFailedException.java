package com.lanravo.storage;

/**
 * Thrown when an over-the-air file could not be downloaded or stored. It is passed back to the
 * caller as a Serializable inside a result Bundle, so it carries only serializable state.
 */
public class FileUpdateFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String mUrl;
    private final int mCode;

    /**
     * A failure that happened before any request was made; the code is -1.
     */
    public FileUpdateFailedException(String message) {
        this(message, null, -1, null);
    }

    /**
     * @param code the HTTP status of the response, or -1 when there was none
     */
    public FileUpdateFailedException(String message, String url, int code, Exception inner) {
        super(message, inner);
        mUrl = url;
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public String getUrl() {
        return mUrl;
    }
}
