/*
 * Retrofit 1 interface for progression seasons and per-namespace user data. Every call hands back
 * the raw Response, so callers parse the body themselves.
 */
package com.lanravo.api;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ProgressionApi {

    /**
     * Both bounds go in the query string, so 1 and 3 give ?min-index=1&max-index=3.
     */
    @GET("/v1/progression-seasons")
    void getSeasons(@Query("min-index") long min_index, @Query("max-index") long max_index
                        , Callback<Response> callback);

    /**
     * The keys are sent as one string value; Retrofit 1 leaves out a query parameter whose value
     * is null.
     */
    @GET("/v1/progression_user_data/{namespace}")
    void getProgressionUserData(@Path("namespace") String namespace,
                                @Query("developer_keys") String developer_keys
                                , Callback<Response> callback);

    /**
     * The map is serialized as the request body and sent with PUT to the given namespace.
     */
    @PUT("/v1/progression_user_data/{namespace}")
    void updateProgressionUserData(@Path("namespace") String namespace,  @Body Map<String, String> params
                                        , Callback<Response> callback);
}
