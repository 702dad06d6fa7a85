/*
 * Holds the signed-in user as Gson fills it from server JSON or as createFromReadableMap builds it
 * from a JS map. The map constructor reads each key with a null, false or 0 fallback and builds a
 * nested TicketzInfo only when ticketz_info is present. Getters expose every field, while a few
 * setters let the stored copy be changed in place.
 */
package com.lanravo.model;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.Expose;
import com.lanravo.util.ReadableMapUtils;

/**
 * The signed-in user. The server sends it as JSON (snake_case names through Lanravo.GSON), and JS
 * sends the same record back as a map with the same keys.
 */
public class User {

    /**
     * These keys must match the map keys JS sends; a mismatch leaves the field at its fallback
     * without any error.
     */
    private static final String ID = "id";
    private static final String USERNAME = "username";
    private static final String EMAIL = "email";
    private static final String EMAIL_VERIFIED = "email_verified";
    private static final String AVATAR_URL = "avatar_url";
    private static final String FLAG_URL = "flag_url";
    private static final String NEW_PAYING_USER = "new_paying_user";
    private static final String CAN_UPDATE_USERNAME = "can_update_username";
    private static final String SHOW_SUPPORT_MESSAGES = "show_support_messages";
    private static final String UNREAD_SUPPORT_MESSAGE_COUNT = "unread_support_message_count";
    private static final String Z_BALANCE = "z_balance";
    private static final String CASH_BALANCE = "cash_balance";
    private static final String BONUS_BALANCE = "bonus_balance";
    private static final String TICKETZ_INFO = "ticketz_info";

    @Expose
    private String id;
    @Expose
    private String username;
    @Expose
    private String email;
    @Expose
    private boolean emailVerified;
    @Expose
    private String avatarUrl;
    @Expose
    private String flagUrl;
    @Expose
    private boolean newPayingUser;
    @Expose
    private boolean canUpdateUsername;
    @Expose
    private boolean showSupportMessages;
    @Expose
    private int unreadSupportMessageCount;
    @Expose
    private int zBalance;
    @Expose
    private double cashBalance;
    @Expose
    private double bonusBalance;
    @Expose
    private TicketzInfo ticketzInfo;

    /**
     * Leaves every field at its Java default: null, false or 0.
     */
    public User() {}

    /**
     * Absent or JSON-null keys fall back to null, false or 0.
     */
    private User(ReadableMap p) {
        // The id uses ReadableMapUtils.getLongString with a null fallback, whereas Tournament uses
        // "", so code that reads getId here must handle null.
        this.id = ReadableMapUtils.getLongString(p, ID, null);
        this.username = p.hasKey(USERNAME) && !p.isNull(USERNAME) ? p.getString(USERNAME) : null;
        this.email = p.hasKey(EMAIL) && !p.isNull(EMAIL) ? p.getString(EMAIL) : null;
        this.emailVerified = p.hasKey(EMAIL_VERIFIED) && !p.isNull(EMAIL_VERIFIED) && p.getBoolean(EMAIL_VERIFIED);
        this.avatarUrl = p.hasKey(AVATAR_URL) && !p.isNull(AVATAR_URL) ? p.getString(AVATAR_URL) : null;
        this.flagUrl = p.hasKey(FLAG_URL) && !p.isNull(FLAG_URL) ? p.getString(FLAG_URL) : null;
        this.newPayingUser = p.hasKey(NEW_PAYING_USER) && !p.isNull(NEW_PAYING_USER) && p.getBoolean(NEW_PAYING_USER);
        this.canUpdateUsername = p.hasKey(CAN_UPDATE_USERNAME) && !p.isNull(CAN_UPDATE_USERNAME) && p.getBoolean(CAN_UPDATE_USERNAME);
        this.showSupportMessages = p.hasKey(SHOW_SUPPORT_MESSAGES) && !p.isNull(SHOW_SUPPORT_MESSAGES) && p.getBoolean(SHOW_SUPPORT_MESSAGES);
        this.unreadSupportMessageCount = p.hasKey(UNREAD_SUPPORT_MESSAGE_COUNT) && !p.isNull(UNREAD_SUPPORT_MESSAGE_COUNT) ? p.getInt(UNREAD_SUPPORT_MESSAGE_COUNT) : 0;
        // zBalance is an int from getInt, while the cash and bonus balances are doubles such as
        // 12.75.
        this.zBalance = p.hasKey(Z_BALANCE) && !p.isNull(Z_BALANCE) ? p.getInt(Z_BALANCE) : 0;
        this.cashBalance = p.hasKey(CASH_BALANCE) && !p.isNull(CASH_BALANCE) ? p.getDouble(CASH_BALANCE) : 0;
        this.bonusBalance = p.hasKey(BONUS_BALANCE) && !p.isNull(BONUS_BALANCE) ? p.getDouble(BONUS_BALANCE) : 0;
        // TicketzInfo is built only when the key is present; otherwise getTicketzInfo returns
        // null, so callers must check it before calling getBalance.
        this.ticketzInfo = p.hasKey(TICKETZ_INFO) && !p.isNull(TICKETZ_INFO) ? new TicketzInfo(p.getMap(TICKETZ_INFO)) : null;
    }

    /**
     * A null map gives null.
     */
    public static User createFromReadableMap(ReadableMap p) {
        // The map constructor is private, so this is the only way to build a User from a
        // ReadableMap.
        return (p != null) ? (new User(p)) : null;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public double getBonusBalance() {
        return bonusBalance;
    }

    public boolean getCanUpdateUsername() {
        return canUpdateUsername;
    }

    public double getCashBalance() {
        return cashBalance;
    }

    public String getEmail() {
        return email;
    }

    public String getFlagUrl() {
        return flagUrl;
    }

    public String getId() {
        return id;
    }

    public TicketzInfo getTicketzInfo() {
        return ticketzInfo;
    }

    public int getUnreadSupportMessageCount() {
        return unreadSupportMessageCount;
    }

    public String getUsername() {
        return username;
    }

    public int getZBalance() {
        return zBalance;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean isNewPayingUser() {
        return newPayingUser;
    }

    /**
     * Only id, username, cash balance, Z balance and the new-paying-user flag have setters; any
     * other field changes only by building a new User.
     */
    public void setCashBalance(double cashBalance) {
        this.cashBalance = cashBalance;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsNewPayingUser(boolean isNewPayingUser) {
        this.newPayingUser = isNewPayingUser;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setZBalance(int zBalance) {
        this.zBalance = zBalance;
    }

    public boolean shouldShowSupportMessages() {
        return showSupportMessages;
    }

    @Override
    public String toString() {
        // Prints only id and username: id "42" with username "player1" gives "User [42] player1",
        // and a null field prints as "null".
        return String.format("User [%s] %s", id, username);
    }

    /**
     * The user's ticketz account.
     */
    public static class TicketzInfo {
        private static final String BALANCE = "balance";

        @Expose
        private int balance;

        /**
         * This constructor is private, so only User builds a TicketzInfo from a map; a missing
         * balance gives 0.
         */
        private TicketzInfo(ReadableMap t) {
            this.balance = t.hasKey(BALANCE) && !t.isNull(BALANCE) ? t.getInt(BALANCE) : 0;
        }

        public int getBalance() {
            return balance;
        }
    }
}
