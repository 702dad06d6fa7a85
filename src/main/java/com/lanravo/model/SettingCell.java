package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * One entry of GET /v1/settings: {"key": "...", "value": "..."}.
 */
public class SettingCell {

    @Expose
    private String key;
    @Expose
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
