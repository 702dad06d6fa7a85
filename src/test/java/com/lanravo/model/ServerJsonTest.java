/*
 * Checks that Lanravo.GSON fills each model field from a server body written in snake_case. Each
 * test parses one body with a User, a Tournament or a Match and reads it back through the getters.
 * The bodies also include nested objects, numeric ids, a timestamp and a list of seeds.
 */
package com.lanravo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanravo.Lanravo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** REST bodies are read with Lanravo.GSON, which maps the server's snake_case names onto the fields. */
@RunWith(RobolectricTestRunner.class)
public class ServerJsonTest {

    @Test
    public void userBodyFillsEveryField() {
        // The numeric id 1001 in the JSON is read back as the string "1001", and ticketz_info is a
        // nested object whose balance is reached through its own getter.
        User user = Lanravo.GSON.fromJson("{\"id\":1001,\"username\":\"ann\",\"email\":\"ann@example.test\","
                + "\"email_verified\":true,\"avatar_url\":\"http://a/1.png\",\"flag_url\":\"http://f/de.png\","
                + "\"new_paying_user\":true,\"can_update_username\":true,\"show_support_messages\":true,"
                + "\"unread_support_message_count\":4,\"z_balance\":250,\"cash_balance\":12.5,"
                + "\"bonus_balance\":1.25,\"ticketz_info\":{\"balance\":30}}", User.class);

        assertEquals("1001", user.getId());
        assertEquals("ann", user.getUsername());
        assertEquals("ann@example.test", user.getEmail());
        assertTrue(user.isEmailVerified());
        assertEquals("http://a/1.png", user.getAvatarUrl());
        assertEquals("http://f/de.png", user.getFlagUrl());
        assertTrue(user.isNewPayingUser());
        assertTrue(user.getCanUpdateUsername());
        assertTrue(user.shouldShowSupportMessages());
        assertEquals(4, user.getUnreadSupportMessageCount());
        assertEquals(250, user.getZBalance());
        // A delta of 0 works here because 12.5 and 1.25 are exact in binary floating point.
        assertEquals(12.5, user.getCashBalance(), 0);
        assertEquals(1.25, user.getBonusBalance(), 0);
        assertEquals(30, user.getTicketzInfo().getBalance());
    }

    @Test
    public void tournamentBodyFillsFeesPrizesAndLiveEvent() {
        // prizes and custom_prizes are arrays of objects, and live_event is a nested object.
        Tournament tournament = Lanravo.GSON.fromJson("{\"id\":2,\"name\":\"Head to Head\",\"z_fee\":10,"
                + "\"cash_fee\":1.5,\"is_cash\":true,\"is_synchronous\":true,\"tutorial_image_url\":\"http://t.png\","
                + "\"max_players\":2,\"prizes\":[{\"position\":1,\"cash_prize\":2.7}],"
                + "\"custom_prizes\":[{\"position\":1,\"name\":\"Gift card\"}],"
                + "\"live_event\":{\"match_code_entered\":\"ABCD\"}}", Tournament.class);

        assertEquals("2", tournament.getId());
        assertEquals("Head to Head", tournament.getName());
        assertEquals(10, tournament.getZFee());
        assertEquals(1.5, tournament.getCashFee(), 0);
        assertTrue(tournament.isCash() && tournament.isSynchronous());
        assertEquals("http://t.png", tournament.getTutorialImageUrl());
        assertEquals(2, tournament.getMaxPlayers());
        assertEquals(2.7, tournament.getPrizes().get(0).getCashPrize(), 0);
        assertEquals("Gift card", tournament.getCustomPrizes().get(0).getName());
        // The getter on the live event keeps the snake_case name of its JSON key,
        // match_code_entered.
        assertEquals("ABCD", tournament.getLiveEvent().getMatch_code_entered());
    }

    @Test
    public void matchBodyFillsPlayersRulesAndSeeds() {
        // The time ends in Z, which means UTC, so the expected milliseconds do not depend on the
        // time zone of the machine that runs the test.
        Match match = Lanravo.GSON.fromJson("{\"id\":4711,\"name\":\"Head to Head\",\"tournament_id\":2,"
                + "\"started_at\":\"2026-01-02T03:04:05Z\",\"category\":\"COMPLETED\",\"type\":\"VERSUS\","
                + "\"num_players\":2,\"is_rematch\":true,\"can_challenge_rematch\":true,"
                + "\"random_number_seed\":99,\"random_number_strategy\":\"MERSENNE\",\"random_number_seeds\":[4294967297,2],"
                + "\"matchmaker_match_id\":\"mm-1\",\"tie_breaker\":true,\"record_replay\":true,"
                + "\"players\":[{\"id\":11,\"user_id\":1001,\"name\":\"ann\",\"score\":null,\"state\":\"PLAYING\"}],"
                + "\"rules\":[{\"name\":\"rounds\",\"value\":\"3\"}]}", Match.class);

        assertEquals("4711", match.getId());
        assertEquals(2L, match.getTournamentId());
        // The expected value is the UTC instant of started_at in milliseconds since the epoch.
        assertEquals(1767323045000L, match.getStartedAt().getTime());
        assertTrue(match.isCompleted() && match.isRematch() && match.canChallengeRematch());
        assertEquals(2, match.getNumPlayers());
        assertEquals(99L, match.getRandomNumberSeed());
        assertTrue(match.isStrategyMersenne());
        // The first seed is 4294967297, which is 2^32 + 1, and it is expected back as 1.
        assertEquals(1, match.getRandomNumberSeeds()[0]);
        assertEquals("mm-1", match.getMatchmakerMatchId());
        assertTrue(match.isTieBreaker() && match.getRecordReplay());
        // The player's numeric user_id and id come back as the strings "1001" and "11". A score of
        // null in the JSON must not stop the player from being read.
        assertEquals("1001", match.getPlayers().get(0).getUserId());
        assertEquals("11", match.getPlayers().get(0).getId());
        assertEquals("3", match.getRules().get(0).getValue());
    }
}
