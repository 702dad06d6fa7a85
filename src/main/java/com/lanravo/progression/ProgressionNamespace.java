package com.lanravo.progression;

/**
 * Progression data namespaces. name() is the path segment of /v1/progression_user_data/{namespace}.
 */
public enum ProgressionNamespace {
    PlayerData,
    InGameItems,
    DefaultPlayerData
}
