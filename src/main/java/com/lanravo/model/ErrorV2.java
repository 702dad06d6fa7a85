package com.lanravo.model;

import com.google.gson.annotations.Expose;
import com.lanravo.Lanravo;
import com.lanravo.util.ContraUtils;

import java.io.InputStreamReader;

import retrofit.client.Response;

/**
 * Second error format, a single object: {"error": "invalid_location"}.
 */
public class ErrorV2 {

    @Expose
    public String error;

    /**
     * Returns null when the response has no body or the body is not such an object.
     */
    public static ErrorV2 fromResponse(Response response) {
        if (response == null || response.getBody() == null) {
            return null;
        }
        try {
            return Lanravo.GSON.fromJson(new InputStreamReader(response.getBody().in()), ErrorV2.class);
        } catch (Exception e) {
            ContraUtils.log("ErrorV2", "d", "Response body holds no error object: " + e.getMessage());
            return null;
        }
    }
}
