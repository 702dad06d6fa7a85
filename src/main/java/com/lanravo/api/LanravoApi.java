/*
 * Retrofit 1 service interface for game-server reads and promo-code actions. Each method returns
 * void and delivers the parsed response or the failure to its Callback asynchronously.
 */
package com.lanravo.api;

import com.lanravo.model.AppLovinAdUnits;
import com.lanravo.model.OTAConfig;
import com.lanravo.model.PromoCode;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.SupportInfo;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PATCH;
import retrofit.http.Path;
import retrofit.http.Query;

public interface LanravoApi {

    /**
     * The code fills the {code} path segment (for example "ABC" gives /v1/promos/ABC), and the
     * PromoCode object is serialized as the request body.
     */
    @PATCH("/v1/promos/{code}")
    void claimPromoCode(@Path("code") String code, @Body PromoCode promoCode, Callback<PromoCode> callback);

    @GET("/v1/tournament_categories")
    void getTournamentCategories(Callback<TournamentCategory[]> callback);

    @GET("/v1/tournaments/{id}")
    void getTournament(@Path("id") long id , Callback<Tournament> callback);

    /**
     * Same path as the claim call but read with GET; the CharSequence is turned into text for the
     * path segment.
     */
    @GET("/v1/promos/{code}")
    void validatePromoCode(@Path("code") CharSequence code, Callback<PromoCode> callback);

    @GET("/v1/ota_version_config")
    void getOTAVersionConfig(Callback<OTAConfig> callback);

    @GET("/v1/settings")
    void getSettings(Callback<SettingCell[]> callback);

    @GET("/v1/settings/replay")
    void getReplaySettings(Callback<ReplaySettings> callback);

    @GET("/v1/support")
    void getSupportTicketSubjects(Callback<SupportInfo> callback);

    /**
     * Shares its path with getAdUnits and only adds a match query parameter, so "x" requests
     * /v1/ads/mopub?match=x.
     */
    @GET("/v1/ads/mopub")
    void getAdUnitsMatch(@Query("match") String match, Callback<AppLovinAdUnits[]> callback);

    @GET("/v1/ads/mopub")
    void getAdUnits(Callback<AppLovinAdUnits[]> callback);
}
