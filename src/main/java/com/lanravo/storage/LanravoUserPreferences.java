package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lanravo.model.User;
import com.lanravo.security.CryptoUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * This class <code>LanravoUserPreferences</code> stores the signed-in user and the flags that
 * belong to that user (first-time experience, tutorials seen, badge counters, audio volumes) in
 * its own <code>SharedPreferences</code> file, beside the global {@link LanravoPreferences}.
 */
public class LanravoUserPreferences {
    private static final String USER_SETTINGS_FILE_NAME = "lanravo_user";

    private static final String USER = "user";
    private static final String GENERATED_PASSWORD = "generated_password";

    private static final String HAS_SEEN_FTUE = "has_seen_ftue";
    private static final String HAS_SEEN_FTUE_SSO = "has_seen_ftue_sso";
    private static final String HAS_SEEN_MAIN_TUTORIAL = "has_seen_main_tutorial";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String HAS_SEEN_STORE_TUTORIAL = "has_seen_store_tutorial";
    private static final String HAS_SEEN_TICKETZ = "has_seen_ticketz";
    private static final String HAS_SEEN_TROPHIES = "has_seen_trophies";
    private static final String HAS_SEEN_LEADERBOARDS = "has_seen_leaderboards";
    private static final String HAS_SEEN_STAFF_REFUND = "has_seen_staff_refund";
    private static final String SEEN_LIVE_EVENTS = "seen_live_events";

    private static final String UNREAD_SUPPORT_MESSAGES = "unread_support_messages";
    private static final String UNCLAIMED_TROPHIES = "unclaimed_trophies";
    private static final String SHOULD_SHOW_LTO = "should_show_lto";
    private static final String CURRENTLY_SYNC_MATCHMAKING = "currently_sync_matchmaking";
    private static final String SKIP_WELCOME_BACK = "skip_welcome_back";

    private static final String MOST_RECENT_IP = "most_recent_ip";
    private static final String MOST_RECENT_IP_TIMESTAMP = "most_recent_ip_timestamp";

    private static final String SFX_VOLUME = "sfx_volume";
    private static final String LANRAVO_MUSIC_VOLUME = "lanravo_music_volume";

    private static LanravoUserPreferences sInstance;

    private Context context;
    private SharedPreferences prefs;
    private CryptoUtil crypto;

    public LanravoUserPreferences(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences(USER_SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
        crypto = new CryptoUtil();
    }

    public static synchronized LanravoUserPreferences instance(Context context) {
        // Only the first caller's context is used; later callers may pass null.
        if (sInstance == null) {
            sInstance = new LanravoUserPreferences(context);
        }
        return sInstance;
    }

    /**
     * Makes sure the global preferences exist for this context.
     */
    public void initLanravoPref() {
        LanravoPreferences.instance(context);
    }

    //
    // User record
    //

    public User getUser() {
        String userJson = prefs.getString(USER, null);
        return userJson != null ? new Gson().fromJson(userJson, User.class) : null;
    }

    /**
     * Stores the user as JSON and records its id as the current user id of the global
     * preferences. A null user removes both.
     */
    public void updateUser(User user) {
        prefs.edit()
                .putString(USER, (user != null) ? new Gson().toJson(user, User.class) : null)
                .putFloat(UNREAD_SUPPORT_MESSAGES, (user != null) ? user.getUnreadSupportMessageCount() : 0)
                .apply();
        LanravoPreferences.instance(context).setCurrentUserId((user != null) ? user.getId() : null);
    }

    public String getUsername() {
        User user = getUser();
        return user != null ? user.getUsername() : null;
    }

    /**
     * The password generated for an anonymous account, stored encrypted with the package name as
     * key (the plain value when encryption fails, as in LanravoPreferences).
     */
    public void setGeneratedPassword(String password) {
        String value = password;
        try {
            value = crypto.encryptPassword(password, context.getPackageName());
        } catch (Exception e) {
            // failing to encrypt shouldn't cause failure; the value is stored unchanged
        }
        prefs.edit()
                .putString(GENERATED_PASSWORD, value)
                .apply();
    }

    /**
     * Logged in means a user record is stored and the global preferences hold an OAuth grant.
     */
    public boolean isLoggedIn() {
        return getUser() != null && LanravoPreferences.instance(context).getGrant() != null;
    }

    public String getAcceptLanguage() {
        return Locale.getDefault().getLanguage();
    }

    //
    // First-time experience
    //

    public boolean hasSeenFTUE() {
        return prefs.getBoolean(HAS_SEEN_FTUE, false);
    }

    public void setSeenFTUE(boolean seenFTUE) {
        prefs.edit()
                .putBoolean(HAS_SEEN_FTUE, seenFTUE)
                .apply();
    }

    /**
     * Same flag as {@link #setSeenFTUE(boolean)}.
     */
    public void setHasSeenFTUE(boolean seenFTUE) {
        setSeenFTUE(seenFTUE);
    }

    /**
     * The intro is the first part of the first-time experience, so it counts as seen together
     * with it.
     */
    public boolean hasSeenFTUEIntro() {
        return hasSeenFTUE();
    }

    public boolean hasSeenFTUESSO() {
        return prefs.getBoolean(HAS_SEEN_FTUE_SSO, false);
    }

    public void setHasSeenFTUESSO(boolean seenFTUESSO) {
        prefs.edit()
                .putBoolean(HAS_SEEN_FTUE_SSO, seenFTUESSO)
                .apply();
    }

    public void setSeenMainTutorial(boolean seen) {
        prefs.edit()
                .putBoolean(HAS_SEEN_MAIN_TUTORIAL, seen)
                .apply();
    }

    public void setFirstLaunch(boolean firstLaunch) {
        prefs.edit()
                .putBoolean(FIRST_LAUNCH, firstLaunch)
                .apply();
    }

    //
    // Tutorials seen
    //

    public void setSeenStoreTutorial(boolean seen) {
        prefs.edit()
                .putBoolean(HAS_SEEN_STORE_TUTORIAL, seen)
                .apply();
    }

    public void setSeenTicketz(boolean seen) {
        prefs.edit()
                .putBoolean(HAS_SEEN_TICKETZ, seen)
                .apply();
    }

    public boolean hasSeenTrophies() {
        return prefs.getBoolean(HAS_SEEN_TROPHIES, false);
    }

    public void setSeenTrophies(boolean seen) {
        prefs.edit()
                .putBoolean(HAS_SEEN_TROPHIES, seen)
                .apply();
    }

    public void setSeenLeaderboards(boolean seen) {
        prefs.edit()
                .putBoolean(HAS_SEEN_LEADERBOARDS, seen)
                .apply();
    }

    public void setSeenStaffRefund(boolean seen) {
        prefs.edit()
                .putBoolean(HAS_SEEN_STAFF_REFUND, seen)
                .apply();
    }

    /**
     * Adds the tournament to the set of live events whose rules were seen.
     */
    public void setSeenLiveEvents(String tournamentId) {
        Set<String> seenLiveEvents = new HashSet<>(prefs.getStringSet(SEEN_LIVE_EVENTS, new HashSet<>()));
        seenLiveEvents.add(tournamentId);
        prefs.edit()
                .putStringSet(SEEN_LIVE_EVENTS, seenLiveEvents)
                .apply();
    }

    //
    // Badge counters (stored as floats)
    //

    public int getUnreadSupportMessages() {
        return (int) prefs.getFloat(UNREAD_SUPPORT_MESSAGES, 0);
    }

    public void setUnreadSupportMessages(float count) {
        prefs.edit()
                .putFloat(UNREAD_SUPPORT_MESSAGES, count)
                .apply();
    }

    public int getUnclaimedTrophies() {
        return (int) prefs.getFloat(UNCLAIMED_TROPHIES, 0);
    }

    public void setUnclaimedTrophies(float count) {
        prefs.edit()
                .putFloat(UNCLAIMED_TROPHIES, count)
                .apply();
    }

    public void decrementUnclaimedTrophiesCount() {
        setUnclaimedTrophies(Math.max(0, getUnclaimedTrophies() - 1));
    }

    public boolean getShouldShowLTO() {
        return prefs.getBoolean(SHOULD_SHOW_LTO, false);
    }

    //
    // Misc
    //

    public boolean isCurrentlySyncMatchmaking() {
        return prefs.getBoolean(CURRENTLY_SYNC_MATCHMAKING, false);
    }

    public boolean getSkipWelcomeBack() {
        return prefs.getBoolean(SKIP_WELCOME_BACK, false);
    }

    public void setSkipWelcomeBack(boolean skip) {
        prefs.edit()
                .putBoolean(SKIP_WELCOME_BACK, skip)
                .apply();
    }

    public String getMostRecentIp() {
        return prefs.getString(MOST_RECENT_IP, "");
    }

    /**
     * Format yyyy-MM-dd'T'HH:mm:ssz (written by ContraUtils.fetchIP); "" until the first fetch.
     */
    public String getMostRecentIpTimeStamp() {
        return prefs.getString(MOST_RECENT_IP_TIMESTAMP, "");
    }

    public void setMostRecentIP(String ip) {
        prefs.edit()
                .putString(MOST_RECENT_IP, ip)
                .apply();
    }

    public void setMostRecentIpTimeStamp(String timeStamp) {
        prefs.edit()
                .putString(MOST_RECENT_IP_TIMESTAMP, timeStamp)
                .apply();
    }

    //
    // Audio volumes, 0.0 (silent) to 1.0 (full volume)
    //

    public float getSFXVolume() {
        return prefs.getFloat(SFX_VOLUME, 1.0f);
    }

    public void setSFXVolume(float volume) {
        prefs.edit()
                .putFloat(SFX_VOLUME, volume)
                .apply();
    }

    public float getLanravoMusicVolume() {
        return prefs.getFloat(LANRAVO_MUSIC_VOLUME, 1.0f);
    }

    public void setLanravoMusicVolume(float volume) {
        prefs.edit()
                .putFloat(LANRAVO_MUSIC_VOLUME, volume)
                .apply();
    }

    //
    // Change listeners (SharedPreferences keeps them weakly)
    //

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
