/*
 * Retrofit 1 interface for OAuth token grants, user creation and password-reset requests. The
 * token endpoint has a blocking overload that returns the Grant and a Callback overload.
 */
package com.lanravo.api;

import com.lanravo.model.User;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

public interface OAuthApi {

    /**
     * Sends the map entries as a form-encoded body; this overload blocks the calling thread and,
     * in Retrofit 1, throws RetrofitError on failure.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    Grant token(@FieldMap Map params);

    @FormUrlEncoded
    @POST("/oauth/token")
    void token(@FieldMap Map params, Callback<Grant> callback);

    /**
     * The entity id travels as a request header while the map is serialized as the body.
     */
    @POST("/oauth/email")
    void emailToken(@Header("lanravo-user-id") String entityId, @Body Map params, Callback<Grant> callback);

    @POST("/oauth/phone")
    void phoneToken(@Body Map params, Callback<Grant> callback);

    @POST("/v1/users")
    void createUser(@Body UserApi.UserPatch user, Callback<User> callback);

    @POST("/v1/users/password/reset_tokens")
    void resetPassword(@Body UserApi.ResetData data, Callback<Response> callback);

    /**
     * Filled by the response converter; expiresIn is a boxed Long, so it can be null when the
     * server omits it.
     */
    public static class Grant {
        public String accessToken;
        public String tokenType;
        public String refreshToken;
        public Long expiresIn;
        public String scope;
    }
}
