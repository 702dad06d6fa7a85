/*
 * Each constant pairs a configuration key with a default value. Every default is a string,
 * including numbers and booleans, so callers must parse the value themselves. Several entries
 * default to an empty string.
 */
package com.lanravo.util;

public enum GameSetting {
    // Game set settings.
    CASH_ENABLED("cash.enabled", "false"),
    HEARTBEAT_STATUS("heartbeat.status" , "CASH"),
    HEARTBEAT_SECONDS("heartbeat.seconds", "5"),
    VERSUS_END_SECONDS("vs.endseconds", "3"),
    /**
     * Unlike the cash limit below, the default here is "0".
     */
    VERSUS_MAX_PLAY_AGAIN_Z("vs.z_play_again.max", "0"),
    VERSUS_MAX_PLAY_AGAIN_CASH("vs.play_again.max", "1000000"),
    VERSUS_START_BUTTON_INSTANT("vs.start_button.instant", "false"),
    VERSUS_TICKER_TIME("vs.tickertime", "30"),
    OTA_BASE_PACKAGE_URL("theme.base.url", ""),
    CUSTOM_THEME_URL("theme.custom.url", ""),

    //Configuration details not specific to a game
    COGNITO_REGION("cognito.region", "us-east-1"),
    /**
     * Empty default, so the pool id must come from configuration.
     */
    COGNITO_POOL_ID("cognito.poolId", ""),

    DEVELOPER_DATA_SHARING_ID("publisher_data_sharing_id", "");


    /**
     * The key under which the setting is looked up; defaultValue is the fallback string.
     */
    private final String key;
    private final String defaultValue;

    private GameSetting(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getKey() {
        return key;
    }
}
