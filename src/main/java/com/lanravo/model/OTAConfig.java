package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * GET /v1/ota_version_config: base URL of the OTA bundle files, base URL of the source images, and
 * whether the bundle must be updated before the app opens.
 */
public class OTAConfig {

    @Expose
    private String bundleUrl;
    @Expose
    private String sourceImageUrl;
    @Expose
    private boolean required;

    public OTAConfig(String bundleUrl, String sourceImageUrl, boolean requiredOnOpen) {
        this.bundleUrl = bundleUrl;
        this.sourceImageUrl = sourceImageUrl;
        this.required = requiredOnOpen;
    }

    public String getOtaDirectory() {
        return bundleUrl;
    }

    public String getSourceImageDirectory() {
        return sourceImageUrl;
    }

    public boolean isRequiredOnOpen() {
        return required;
    }
}
