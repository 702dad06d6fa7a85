package com.lanravo.model;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;

/**
 * Where the game connects for a custom-server sync match, as JS sends it under
 * custom_server_connection, and whether the opponent is a bot. Handed to the game inside MatchInfo.
 */
public class SyncConnectionInfo {

    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String TOKEN = "token";
    private static final String IS_BOT_MATCH = "is_bot_match";

    @Expose
    private String host;
    @Expose
    private int port;
    @Expose
    private String token;
    @Expose
    private boolean isBotMatch;

    /**
     * Absent or JSON-null keys fall back to null, 0 or false.
     */
    public SyncConnectionInfo(ReadableMap p) {
        this.host = p.hasKey(HOST) && !p.isNull(HOST) ? p.getString(HOST) : null;
        this.port = p.hasKey(PORT) && !p.isNull(PORT) ? p.getInt(PORT) : 0;
        this.token = p.hasKey(TOKEN) && !p.isNull(TOKEN) ? p.getString(TOKEN) : null;
        this.isBotMatch = p.hasKey(IS_BOT_MATCH) && !p.isNull(IS_BOT_MATCH) && p.getBoolean(IS_BOT_MATCH);
    }

    public boolean isBotMatch() {
        return this.isBotMatch;
    }
}
