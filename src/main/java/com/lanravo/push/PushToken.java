package com.lanravo.push;

import com.google.gson.annotations.Expose;

/**
 * Body and result of POST /v1/users/{id}/notification_tokens. The server's answer adds the id
 * that DELETE .../notification_tokens/{token_id} takes.
 */
public class PushToken {

    @Expose
    private String id;
    @Expose
    private String token;

    public PushToken(String token) {
        this.token = token;
    }
}
