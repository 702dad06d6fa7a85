/*
 * Builds progression errors through static factories that each set a readable message. The
 * constructor is private, so every instance comes from one of these factories.
 */
package com.lanravo.progression;

import com.lanravo.util.LanravoConstants;

import java.util.Locale;

import retrofit.client.Response;

/**
 * Reason a progression request was refused before or by the server.
 */
public class ProgressionRequestException extends Exception {

    private ProgressionRequestException(String message) {
        super(message);
    }

    public static ProgressionRequestException status422() {
        return new ProgressionRequestException("Request failed: the server could not process the request (HTTP 422)");
    }

    public static ProgressionRequestException httpError(Response response) {
        // Locale.US keeps the status digits ASCII: status 404 with reason "Not Found" gives
        // "Request failed: HTTP 404 Not Found".
        return new ProgressionRequestException(String.format(Locale.US, "Request failed: HTTP %d %s",
                response.getStatus(), response.getReason()));
    }

    public static ProgressionRequestException noKeysProvided() {
        return new ProgressionRequestException("Request failed: no keys provided");
    }

    public static ProgressionRequestException tooManyKeys() {
        // The limit of 25 appears only in this message; no count is checked here.
        return new ProgressionRequestException("Request failed: more than 25 keys provided");
    }

    public static ProgressionRequestException notLoggedIn() {
        return new ProgressionRequestException("Request failed: user not logged in");
    }

    public static ProgressionRequestException rateLimited() {
        return new ProgressionRequestException("Request failed: rate limited, too many requests");
    }

    public static ProgressionRequestException defaultNamespace() {
        // Unlike the other factories, this one takes its message from a shared constant instead of
        // a literal.
        return new ProgressionRequestException(LanravoConstants.DEFAULT_NAMESPACE_ERROR);
    }
}
