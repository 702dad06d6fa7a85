package com.lanravo.model;

import com.lanravo.progression.ProgressionValue;

import java.util.Map;

/**
 * GET /v1/progression_user_data/{namespace}: the namespace and the values by developer key.
 */
public class ProgressionApiResponse {
    public String keyNamespace;
    public Map<String, ProgressionValue> developerKeys;
}
