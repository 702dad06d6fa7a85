package com.lanravo.model;

import com.google.gson.annotations.Expose;

/**
 * One entry of GET /v1/users/{id}/cognito_identities: identity id and its open id token.
 */
public class CognitoIdentity {

    @Expose
    private String id;
    @Expose
    private String token;

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
