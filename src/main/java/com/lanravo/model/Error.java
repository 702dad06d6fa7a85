package com.lanravo.model;

import com.google.gson.annotations.Expose;
import com.lanravo.Lanravo;
import com.lanravo.util.ContraUtils;

import okhttp3.Response;

/**
 * One server error. Error bodies are a JSON array of {"name", "message", "param"}.
 */
public class Error {

    @Expose
    public String name;
    @Expose
    public String message;
    @Expose
    public String param;

    /**
     * Reads the first error of the response body. The body is peeked, not consumed, so the caller
     * can still hand the response on. Returns null when the body holds no error array.
     */
    public static Error fromResponse(Response response) {
        try {
            String body = response.peekBody(Long.MAX_VALUE).string();
            Error[] errors = Lanravo.GSON.fromJson(body, Error[].class);
            return (errors != null && errors.length > 0) ? errors[0] : null;
        } catch (Exception e) {
            ContraUtils.log("Error", "d", "Response body holds no error array: " + e.getMessage());
            return null;
        }
    }
}
