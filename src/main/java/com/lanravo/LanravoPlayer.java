/*
 * Wraps one match participant as a flat record of identity, avatar, flag and match-scoped id, plus
 * two flags worked out against the locally stored current user id. One constructor reads a Player,
 * and the other reads a User and looks up its Player in the current match. Both set
 * isCurrentPlayer by comparing the user id with the stored id. Instances are ordered by their
 * match id parsed as a long, so a sorted list follows numeric match-id order.
 */
package com.lanravo;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

public class LanravoPlayer implements Comparable<LanravoPlayer>{
    private String userId;
    private String userName;
    private String avatarUrl;
    private String flagUrl;
    private String playerMatchId;
    private boolean isCurrentPlayer;
    /**
     * Boxed so the User-based constructor can leave it null when given a null opponent; the getter
     * maps null to false.
     */
    private Boolean isNewPayingUser;


    public LanravoPlayer(Player player) {
        String currentUserId = LanravoPreferences.instance().getCurrentUserId();

        this.userId = player.getUserId();
        this.userName = player.getName();
        this.avatarUrl = player.getAvatarUrl();
        this.flagUrl = player.getFlagUrl();
        this.playerMatchId = player.getId();
        // When no current user id is stored (null), every player comes out non-current instead of
        // throwing.
        boolean isCurrentPlayer = currentUserId != null && currentUserId.equals(player.getUserId());
        this.isCurrentPlayer = isCurrentPlayer;

        // Only the current player's paying flag is read from the stored user; every other player
        // built from a Player gets false.
        this.isNewPayingUser = isCurrentPlayer
                ? LanravoUserPreferences.instance(null).getUser().isNewPayingUser()
                : false;
    }

    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    public String getFlagUrl() {
        return this.flagUrl;
    }

    public String getPlayerMatchId() {
        return this.playerMatchId;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public boolean isCurrentPlayer() {
        return this.isCurrentPlayer;
    }

    public boolean isNewPayingUser() {
        // Yields false when the field is null, as after constructing from a null User.
        return Boolean.TRUE.equals(this.isNewPayingUser);
    }

    @Override
    public int compareTo(LanravoPlayer otherLanravoPlayer) {
        long longPlayerId;
        long longOtherPlayerId;
        try {
            // A null id also makes Long.parseLong throw NumberFormatException, so it takes the
            // same fallback as a non-numeric id.
            longPlayerId = Long.parseLong(this.playerMatchId);
            longOtherPlayerId = Long.parseLong(otherLanravoPlayer.playerMatchId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Non-numeric ids are equal to each other and sort before all numeric ids.
            return Boolean.compare(isNumericId(this.playerMatchId), isNumericId(otherLanravoPlayer.playerMatchId));
        }
        // Example: ids "12" and "7" give 5, so this player sorts after the other; only the sign of
        // the difference is returned.
        long subtraction = longPlayerId - longOtherPlayerId;
        if (subtraction == 0) {
            return 0;
        } else {
            return (subtraction > 0) ? 1 : -1;
        }
    }

    private static boolean isNumericId(String id) {
        try {
            Long.parseLong(id);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    LanravoPlayer(User opponent) {
        // With a null opponent every field keeps its default: null strings, isCurrentPlayer false
        // and isNewPayingUser null.
        if (opponent == null) {
            return;
        }
        Match match = LanravoContext.getCurrentMatch();
        String currentUserId = LanravoPreferences.instance().getCurrentUserId();

        this.userId = opponent.getId();
        this.userName = opponent.getUsername();
        this.avatarUrl = opponent.getAvatarUrl();
        this.flagUrl = opponent.getFlagUrl();
        // Without a current match the id is empty, which is non-numeric and so sorts ahead of
        // numeric ids in compareTo.
        this.playerMatchId = match != null ? match.getPlayerByUser(opponent).getId() : "";
        this.isCurrentPlayer = currentUserId != null && currentUserId.equals(opponent.getId());
        this.isNewPayingUser = opponent.isNewPayingUser();
    }
}
