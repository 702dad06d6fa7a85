/*
 * Declares the Retrofit calls for user, match, trophy, support ticket, shoutout and push token
 * endpoints, along with the small request bodies they send. Methods that take a Callback run
 * asynchronously and report through it. Methods that return a value (the getUser overloads without
 * a callback, registerPushToken and getUserIdentity) block the calling thread until the response
 * is parsed. Path placeholders are filled by name from the @Path annotations, not by parameter
 * order.
 */
package com.lanravo.api;

import android.content.Context;

import com.lanravo.model.CognitoIdentity;
import com.lanravo.model.Device;
import com.lanravo.model.FriendInvitation;
import com.lanravo.model.Heartbeat;
import com.lanravo.model.Match;
import com.lanravo.model.Shoutout;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.SupportTicketComment;
import com.lanravo.model.Tournament;
import com.lanravo.model.Trophy;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.push.PushToken;

import java.math.BigDecimal;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Represents the interface that defines the API calls on Lanravo methods related to user operations.
 */
public interface UserApi {

    /**
     * Body for updateUser, holding account fields and the archive_user flag.
     */
    class UserPatch {
        public String username;
        public String avatar_url;
        public String email;
        public String password;
        public String old_password;
        public Boolean email_opt_in;
        public Boolean archive_user;

        /**
         * Prints the two password fields only as their lengths, so the text never contains either
         * password; for example, password "abc123" shows as 6.
         */
        @Override
        public String toString() {
            return String.format("UserPatch - Username: %s, avatar url: %s, email: %s, email_opt_in: %b, " +
                            "password length: %d, old password length: %d, archive user: %b",
                    username, avatar_url, email, email_opt_in, password.length(), old_password.length(), archive_user);
        }
    }

    /**
     * Body whose one value may be an email or a username; toString returns that value unchanged.
     */
    class ResetData {
        public String email_or_username;

        @Override
        public String toString() {
            return email_or_username;
        }
    }

    /**
     * Body for updateNotificationCount; count is a primitive, so it is 0 when never set.
     */
    class NotificationCountPatch {
        public int count;

        @Override
        public String toString() {
            return String.valueOf(count);
        }
    }

    /**
     * Body for updateScore; score and bot_score are BigDecimal, so decimal scores keep their exact
     * digits.
     */
    class MatchPatch {
        public BigDecimal score;
        public String state;
        public String abort_state;
        public String matchmakerMatchId;
        public BigDecimal bot_score;

        @Override
        public String toString() {
            return String.format("MatchPatch - Score: %s, Bot Score: %s, State: %s, Abort State: %s, Matchmaker Match Id: %s",
                                 score.toString(), bot_score.toString(), state, abort_state, matchmakerMatchId);
        }
    }

    /**
     * Body for createHeartbeatScore, carrying a score and the time it was reported, as a string.
     */
    class HeartbeatScore {
        public BigDecimal score;
        public String reportedAt;

        @Override
        public String toString() {
            // Joins the two values with no separator; for example, score 12.5 and reportedAt "T"
            // give "12.5T".
            return score.toString() + reportedAt;
        }
    }

    /**
     * Body for joinMatch, built from a tournament; it records the tournament id and the current
     * device.
     */
    class JoinMatch {
        public final String tournament;
        public final Device device;
        public final String match_code;

        public JoinMatch(Context context, Tournament tournament) {
            this.tournament = tournament.getId();
            this.device = Device.getDevice(context);
            // match_code is null unless the tournament has a live event, in which case it is the
            // code entered for that event.
            match_code = tournament.getLiveEvent() == null ? null :
                    tournament.getLiveEvent().getMatch_code_entered();
        }
    }

    /**
     * Sends the same fields as JoinMatch plus the previous match id and an is_rematch flag that is
     * always true; createRematch posts it to the same matches route that joinMatch uses.
     */
    class Rematch extends JoinMatch {
        public final String previous_match_id;
        public final boolean is_rematch = true;

        public Rematch(Context context, Tournament tournament, Match previous) {
            super(context, tournament);
            this.previous_match_id = previous.getId();
        }

        @Override
        public String toString() {
            // Produces "true" followed by the id, e.g. "trueabc" for previous id "abc".
            return is_rematch + previous_match_id;
        }
    }

    /**
     * Body for sendEmailVerification and userCheckin; it takes no arguments and its only content
     * is the fixed bar field.
     */
    class DummyRequest {
        public final String bar = "kat";

        public DummyRequest() {

        }
    }

    /**
     * Represents a request to accept a rematch offer.
     */
    class AcceptRematch {
        /**
         * Read once, when the request object is built.
         */
        public final Device device;

        public AcceptRematch(Context context) {
            this.device = Device.getDevice(context);
        }

        @Override
        public String toString() {
            return device.toString();
        }
    }

    /**
     * Overloads with an id call /v1/users/{id} and those without call /v1/user; the ones without a
     * Callback return the User directly and block until the call completes.
     */
    @GET("/v1/users/{id}")
    User getUser(@Path(value = "id") String id);

    @GET("/v1/user")
    User getUser();

    @GET("/v1/users/{id}")
    void getUser(@Path("id") String id, Callback<User> callback);

    @GET("/v1/user")
    void getUser(Callback<User> callback);

    @GET("/v1/users/{id}/profile")
    void getUserProfile(@Path("id") String id, Callback<UserProfile> callback);

    @GET("/v1/tournaments/friends/active")
    void getUserDeferredFriendTournament(Callback<DeferredTournamentResponse> callback);

    @GET("/v1/users/{id}/matches/{match_id}")
    void getMatch(@Path("id") String userId, @Path("match_id") String matchId, Callback<Match> callback);

    /**
     * Same route as the three-argument getMatch, plus a Content-Type header and paging queries;
     * Retrofit leaves out query parameters passed as null, so callers set only the ones they need.
     */
    @GET("/v1/users/{id}/matches/{match_id}")
    void getMatch(@Header("Content-Type") String isContentType, @Path("id") String userId,
                  @Path("match_id") String matchId,
                  @Query(value = "limit") Integer limit,
                  @Query(value = "starting_after") String startingAfter,
                  @Query(value = "ending_before") String endingBefore,
                  @Query(value = "centered") Boolean centered,
                  Callback<Match> callback);

    @GET("/v1/users/{id}/matches")
    void getMatches(@Path("id") String id, Callback<Match[]> callback);

    /**
     * Posts JoinMatch to the user's matches; transactionId goes in the query string, not the body.
     */
    @POST("/v1/users/{id}/matches")
    void joinMatch(@Path("id") String userId, @Query("transactionId") final String transactionId, @Body JoinMatch request, Callback<Match>ravenCallback);

    /**
     * Sends DELETE for the user's match; the callback receives the raw Response, with no parsed
     * body.
     */
    @DELETE("/v1/users/{userId}/matches/{matchId}")
    void declineMatch(@Path("userId") String userId, @Path("matchId") String matchId, Callback<Response> callback);

    @PATCH("/v1/users/{userId}/trophies/{trophyId}")
    void claimTrophy(@Path("userId") String userId,@Path("trophyId") String trophyId, @Body Trophy trophy, Callback<Trophy> callback);

    @POST("/v1/users/{id}/matches")
    void createRematch(@Path("id") String id, @Body Rematch request, Callback<Match> callback);

    @POST("/v1/users/{id}/matches/{match}/players/{player}/heartbeats")
    void createHeartbeatScore(@Path("id") String id, @Path("match") String matchId, @Path("player") String matchPlayerId, @Body HeartbeatScore request, Callback<Heartbeat> callback);

    /**
     * Sends the score by PATCH on the player record; the app token travels in a custom header and
     * the reply is parsed loosely into a HashMap.
     */
    @PATCH("/v1/users/{id}/matches/{match}/players/{player}")
    void updateScore(@Path("id") String id, @Path("match") String matchId, @Path("player") String matchPlayerId, @Query("transactionId") final String transactionId, @Header("Lanravo-App-Token-Extended") String appToken, @Body MatchPatch request, Callback<HashMap> ravenCallback);

    /**
     * Posts the device body to the match's players list.
     */
    @POST("/v1/users/{id}/matches/{match}/players")
    void acceptMatch(@Path("id") String id, @Path("match") String matchId, @Body AcceptRematch request, Callback<Match> callback);

    /**
     * Multipart upload: the image file is sent as the "avatar" part, and the callback receives the
     * updated User.
     */
    @Multipart
    @POST("/v1/users/{id}/avatar")
    void setAvatar(@Path("id") String id, @Part("avatar") TypedFile photo,
                   Callback<User> userCallback);

    @POST("/v1/users/{id}/email/verification_tokens")
    void sendEmailVerification(@Path("id") String id, @Body DummyRequest request, Callback<Response> callback);

    @POST("/v1/users/{user_id}/checkin")
    void userCheckin(@Path("user_id") String userId, @Body DummyRequest request, Callback<Response> callback);

    /**
     * Synchronous: returns the stored PushToken and blocks the caller until the server answers.
     */
    @POST("/v1/users/{id}/notification_tokens")
    PushToken registerPushToken(@Path("id") String id, @Body PushToken pushToken);

    @PATCH("/v1/users/{user_id}/notifications/count")
    void updateNotificationCount(@Path("user_id") String userId, @Body NotificationCountPatch request, Callback<Response> callback);

    /**
     * Synchronous, like registerPushToken; returns the user's identities as an array.
     */
    @GET("/v1/users/{id}/cognito_identities")
    CognitoIdentity[] getUserIdentity(@Path("id") String id);

    @DELETE("/v1/users/{user_id}/notification_tokens/{token_id}")
    void deletePushToken(@Path("user_id") String userId, @Path("token_id") String tokenId, Callback<Response> callback);

    @PATCH("/v1/users/{id}")
    void updateUser(@Path("id") String id, @Body UserPatch userPatch, Callback<User> callback);

    @GET("/v1/users/{id}/support_tickets")
    void getSupportTickets(@Path("id") String id, Callback<SupportTicket[]> callback);

    @POST("/v1/users/{id}/support_tickets")
    void sendSupportTicket(@Path("id") String id, @Body SupportTicket request, Callback<SupportTicket> ravenCallback);

    @GET("/v1/users/{userId}/support_tickets/{ticketId}/comments")
    void getSupportTicketComments(@Path("userId") String userId, @Path("ticketId") String ticketId, Callback<SupportTicket[]> callback);

    @POST("/v1/users/{userId}/support_tickets/{ticketId}/comments")
    void addSupportTicketComment(@Path("userId") String userId, @Path("ticketId") String ticketId, @Body SupportTicketComment comment, Callback<SupportTicket> callback);

    @GET("/v1/users/{id}/shoutouts")
    void getShoutouts(@Path("id") String id, Callback<Shoutout[]> callback);

    /**
     * purchaseShoutout and updateUserShoutout send the same PATCH to the same route; only the
     * method name differs.
     */
    @PATCH("/v1/users/{userId}/shoutouts/{shoutoutId}")
    void purchaseShoutout(@Path("userId") String userId, @Path("shoutoutId") String shoutoutId, @Body Shoutout shoutout, Callback<Shoutout> ravenCallback);

    @PATCH("/v1/users/{userId}/shoutouts/{shoutoutId}")
    void updateUserShoutout(@Path("userId") String userId, @Path("shoutoutId") String shoutoutId, @Body Shoutout shoutout, Callback<Shoutout> ravenCallback);

    @GET("/v1/users/{id}/friend_invitation")
    void getFriendInvitation(@Path("id") String id, Callback<FriendInvitation> callback);

    @GET("/v1/users/{id}/trophies")
    void getTrophies(@Path("id") String id, Callback<Trophy[]> callback);

    /**
     * Reply of getUserDeferredFriendTournament, carrying a match code and a match id.
     */
    class DeferredTournamentResponse {
        public String match_code;
        public String match_id;
    }
}
