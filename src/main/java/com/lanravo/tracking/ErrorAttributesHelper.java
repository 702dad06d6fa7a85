package com.lanravo.tracking;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Builds the attribute maps of error events for {@link CognitoTrackManager}: a flat map of the
 * error's source, type and message, the HTTP status and URL of the response and the attempt
 * count, merged with the caller's own keys and then turned into string attributes.
 */
public class ErrorAttributesHelper
{
    /**
     * Longest attribute value sent; longer values are cut.
     */
    static final int MAX_ATTRIBUTE_LENGTH = 1000;

    private ErrorAttributesHelper()
    {
    }

    /**
     * @param source       where the error was handled, e.g. "ClassName.methodName"
     * @param error        may be null
     * @param response     may be null; taken from a RetrofitError when not given
     * @param attemptCount may be null
     */
    public static Map<String, Object> errorAttributesWithSource(String source, Throwable error, Response response, Integer attemptCount)
    {
        Map<String, Object> result = new HashMap<>();
        result.put("source", source);

        if (error != null)
        {
            result.put("errorType", error.getClass().getSimpleName());
            result.put("errorMessage", error.getMessage());

            if (error instanceof RetrofitError)
            {
                RetrofitError retrofitError = (RetrofitError) error;
                result.put("errorKind", retrofitError.getKind());
                if (response == null)
                {
                    response = retrofitError.getResponse();
                }
                if (retrofitError.getUrl() != null)
                {
                    result.put("url", retrofitError.getUrl());
                }
            }
        }

        if (response != null)
        {
            result.put("httpStatus", response.getStatus());
            result.put("httpReason", response.getReason());
            result.put("url", response.getUrl());
        }

        if (attemptCount != null)
        {
            result.put("attemptCount", attemptCount);
        }

        return result;
    }

    /**
     * Adds the extra keys to result; an extra key replaces a key already there.
     */
    public static void addToResult(Map<String, Object> result, Map<String, Object> extra)
    {
        if (extra != null)
        {
            result.putAll(extra);
        }
    }

    /**
     * Turns every value into a string for the tracker: null becomes "", long values are cut to
     * {@link #MAX_ATTRIBUTE_LENGTH} characters.
     */
    public static Map<String, String> convertToAwsAttributes(Map<String, Object> attributes)
    {
        Map<String, String> result = new HashMap<>();
        if (attributes == null)
        {
            return result;
        }

        for (Map.Entry<String, Object> entry : attributes.entrySet())
        {
            String value = (entry.getValue() != null) ? String.valueOf(entry.getValue()) : "";
            if (value.length() > MAX_ATTRIBUTE_LENGTH)
            {
                value = value.substring(0, MAX_ATTRIBUTE_LENGTH);
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }
}
