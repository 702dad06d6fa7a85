/*
 * Routes incoming deep links from intents or push payloads to React Native events or HomeActivity
 * destinations, and builds intents that hand a friend-tournament link to another game.
 * processDeepLinkIntent(Intent) reads the link string and strips any tracking tail. It handles
 * skipFTUE at once, parks the intent in pendingDeepLinkIntent while the home screen is not ready,
 * and otherwise tries a fixed chain of regex patterns before falling back to a host-token switch
 * in mapWebLink. Readiness comes from three flags set by outside callers, and pending intents are
 * replayed through a Handler runnable that gives up after three tries. Most handlers call
 * clearIntent once they have dispatched, so a handled link is not replayed.
 */
package com.lanravo.util.deeplink;

import static com.lanravo.activity.home.HomeActivity.emitRCTDeviceEvent;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.safedk.android.utils.Logger;
import com.lanravo.Lanravo;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.push.PushMessage;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * A single shared instance, so the pending intent, pending host, readiness flags and retry counter
 * persist between the separate calls that set and consume them.
 */
@Singleton
public class DeepLinkUtil {

    private static final String TAG = "DeepLinkUtil";

    public static final String CLEVERTAP_TRACKED_FLAG = "clevertap_notification_tracked";
    private static final String PROCESS_PUSH_NOTIFICATION_TRACKING = "ProcessPushNotificationTracking";

    public static final String SKZ_DEEP_LINK_COMPLETED_MATCHES = "showCompletedMatches";
    public static final String SKZ_DEEP_LINK_REMATCH = "showRematch";
    public static final String REMATCH_TRIGGERED = "rematchTriggered";
    private static final Pattern REMATCH_PATTERN = Pattern.compile("\\bshowRematch\\?match-id=\\b");

    private static final String SKZ_DEEP_LINK_FRIEND_TOURNAMENT = "showFriendTournament";
    private static final String SHOW_PLAY_TAB_EVENT = "ShowPlayTab";
    private static final String SKZ_DEEP_LINK_INVITE = "showInviteFriend";
    private static final String SKZ_DEEP_LINK_UPGRADE_ACCOUNT = "upgradeAccount";
    private static final String SKZ_DEEP_LINK_FAST_MATCH = "showFastMatch";
    private static final String SKZ_DEEP_LINK_JOIN_TOURNAMENT = "joinTournament";
    private static final String SKZ_DEEP_LINK_TROPHIES = "showTrophies";
    private static final String SKZ_DEEP_LINK_LEADERBOARDS = "showLeaderboards";
    private static final String SKZ_DEEP_LINK_MATCH_SELECT = "matchSelect";
    private static final String SKZ_DEEP_LINK_SKIP_FTUE = "skipFTUE";
    private static final String SKZ_DEEP_LINK_TICKETZ = "showTicketz";
    private static final String SKZ_DEEP_LINK_HOME = "showHome";
    private static final String SKZ_DEEP_LINK_STORE = "showStore";
    private static final String SKZ_DEEP_LINK_PERSONAL_INFO = "showPersonalInfo";
    private static final String SKZ_DEEP_LINK_NEWS = "showNews";
    private static final String HIGHLIGHT_TOURNAMENT_FROM_DEEP_LINK = "HighlightTournamentFromDeepLink";
    private static final String SKZ_DEEP_LINK_CHAT = "showChat";
    private static final String SKZ_DEEP_LINK_CHAT_FRIENDS = "showChatFriends";

    public static final String JOIN = "join";
    public static final String INVITE = "invite";
    public static final int WRONG_GAME_DEEP_LINK_FT_INVITE = 0;
    public static final int WRONG_GAME_DEEP_LINK_FT_JOIN = 1;
    private static final String TYPE = "type";
    public static final String INVITED_USER_ID = "user_id";
    public static final String INVITED_USER_ID_REACT = "userId";
    public static final String MATCH_ID = "tournament_id";
    public static final String MATCH_ID_REACT = "matchId";
    private static final String MATCH_CODE = "matchCode";

    private static final String GAME_MODE_ID = "gameModeId";
    private static final String CATEGORY_TYPE = "categoryType";

    /**
     * Requires "?link=" and later "?code=". parsePromoCodeData searches for "/?code=", so a link
     * without the slash still matches here but yields an empty promo link.
     */
    private static final Pattern PROMO_CODE_PATTERN = Pattern.compile("\\?link=.*\\?code=");
    private static final Pattern CHAT_ROOM_PATTERN = Pattern.compile("\\?link=.*\\?roomName=");
    /**
     * Needs a non-empty link, a non-empty template id and a "&text=" part.
     * highlightTournamentWithDeepLink splits the link on these same markers.
     */
    private static final Pattern TOURNAMENT_TEMPLATE_PATTERN =
            Pattern.compile("\\?link=.+?\\?templateId=.+?\\&text=.*");
    public static final String PRIZE_ID = "prizeId";
    /**
     * The trailing boundary needs a non-word character such as "=" right after "prizeId". A bare
     * "showTicketz" falls through to the host switch in mapWebLink instead.
     */
    private static final Pattern TICKETZ_STORE_TEMPLATE_PATTERN =
            Pattern.compile("\\bshowTicketz/\\?prizeId\\b");

    /**
     * Like the rematch pattern, this needs a word character after "=", so an empty template id
     * does not match.
     */
    public static final Pattern JOIN_TOURNAMENT_PATTERN = Pattern.compile("\\bjoinTournament/\\?templateId=\\b");
    /**
     * Group 1 is the optional "/?category=" part with an alphanumeric value, and group 2 is the
     * optional "&gameMode=" part, which runs to the end of the string. Because both groups are
     * optional, a plain "showPlay" followed by a non-word character also matches, while
     * "showPlayer" does not.
     */
    private static final Pattern SHOW_PLAY_TEMPLATE_PATTERN =
            Pattern.compile("\\bshowPlay(/\\?category=[a-zA-Z0-9]+)?(&gameMode=.+)?\\b");
    public static final String TEMPLATE_ID = "templateId";

    /**
     * Marks where a tracking tail starts inside a link string; getDeepLinkIntentData cuts the link
     * at this text.
     */
    private static final String DEEP_LINK_TRACKING_SUFFIX = "user-id";

    /**
     * Resolved on each use through get(). Other methods read the static
     * HomeActivity.getHomeActivity() instead.
     */
    @Inject
    Provider<HomeActivity> mHomeActivity;
    @Inject
    Context mContext;
    @Inject
    PreferencesManager.UserManager mUserPreferences;
    @Inject
    PreferencesManager.LanravoManager mLanravoPreferences;

    /**
     * This class only ever clears this field; processPendingDeepLinkHost maps it through
     * mapWebLink and then sets it to null.
     */
    public String pendingDeepLinkHost;

    /**
     * Holds an intent that arrived before the home screen was ready. The no-argument
     * processDeepLinkIntent and the retry runnable replay it.
     */
    public Intent pendingDeepLinkIntent;
    private Intent deepLinkIntent;

    /**
     * These three flags are combined by isHomeScreenReadyForDeepLink and are written only through
     * the public setters below.
     */
    private boolean isHomeScreenReady = false;
    private boolean wasWelcomeBackTriggered = false;
    private boolean wasWelcomeBackCompleted = false;

    /**
     * Counts the retry runnable's failed readiness checks. It goes back to 0 when a check succeeds
     * or when tryProcessDeepLinkRunnable gives up.
     */
    private int processDeepLinkAttempts = 0;

    @Inject
    DeepLinkUtil() {
    }

    /**
     * Clearing both fields stops the no-argument processDeepLinkIntent from replaying a link that
     * has already been handled.
     */
    private void clearIntent() {
        this.pendingDeepLinkIntent = null;
        this.deepLinkIntent = null;
    }


    // deep link intent's data can carry a push notification tracking part. this method strips it off
    // and forwards it for tracking
    private String getDeepLinkIntentData(String intentData) {
        if (intentData.contains(DEEP_LINK_TRACKING_SUFFIX)) {
            final String deepLink = intentData.substring(0, intentData.indexOf(DEEP_LINK_TRACKING_SUFFIX) - 1);
            final String clevertapData = intentData.substring(intentData.indexOf(DEEP_LINK_TRACKING_SUFFIX));
            ContraUtils.log(TAG, "d", "Emit Event Push Notification Tracking");
            emitRCTDeviceEvent(PROCESS_PUSH_NOTIFICATION_TRACKING, clevertapData);
            return deepLink;
        } else {
            return intentData;
        }
    }

    /**
     * Builds a view intent for the store's product page of the given application id;
     * handleWrongGameDeepLink uses it when the target game is not installed.
     */
    private Intent getSamsungIntent(String applicationId) {
        final String base = "samsungapps://";
        String directIntentURL = base + "ProductDetail/" + applicationId;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(directIntentURL));

        return intent;
    }

    /**
     * @return An intent with a web link to the given parameters
     */
    private Intent getWebIntent(int httpMethod, String matchId, String matchCode, int type) {
        final String userId = mUserPreferences.getUser().getId();

        // The HTTP method fills the path segment, and the four query values follow in a fixed
        // order. With method 2 and type 1, the path is /invite/2 and the query is
        // user_id=U&tournament_id=M&matchCode=C&type=join.
        final String url = String.format(Locale.getDefault(),
                "https://dl.skillz.com/invite/%d?%s=%s&%s=%s&%s=%s&%s=%s",
                httpMethod, INVITED_USER_ID, userId, MATCH_ID, matchId, MATCH_CODE, matchCode,
                TYPE, getTypeAsString(type));
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return intent;
    }

    /**
     * @return The type string as a string.
     */
    private String getTypeAsString(int type) {
        // Any type other than the two known constants maps to an empty string. A missing type
        // extra of -1 in mapWebLink therefore yields the destination "FT".
        switch (type) {
            case WRONG_GAME_DEEP_LINK_FT_INVITE:
                return INVITE;
            case WRONG_GAME_DEEP_LINK_FT_JOIN:
                return JOIN;
            default:
                return "";
        }
    }

    /**
     * @param link template id and template text separated by templateId and text
     */
    private void highlightTournamentWithDeepLink(String link) {

        // pop all previous fragments
        HomeActivity homeActivity = mHomeActivity.get();
        // Existing fragments are popped before the highlight event, so the tournament is shown
        // over a cleared stack.
        if(homeActivity != null) {
            homeActivity.clearFragments();
        }

        String templateId = "";
        String templateName;

        // The non-greedy group takes the text between "?templateId=" and "&text=". The loop keeps
        // the last match, and templateId stays empty if there is none.
        final Pattern pattern = Pattern.compile(Pattern.quote("?templateId=") + "(.*?)" + Pattern.quote("&text="));
        final Matcher matcher = pattern.matcher(link);
        while (matcher.find()){
            templateId = matcher.group(1);
        }

        // The name is everything after the last "=" in the raw link. For
        // "...?templateId=15&text=Big%20Cup", the id is "15" and the name decodes to "Big Cup".
        templateName = link.substring(link.lastIndexOf("=") + 1);
        try {
            templateName = URLDecoder.decode(templateName, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        int parsedTemplateId;
        try {
            // A missing or non-numeric id, including the empty default, drops the link. It is
            // logged and cleared, and no event is sent.
            parsedTemplateId = Integer.parseInt(templateId);
        } catch (NumberFormatException e) {
            ContraUtils.log(TAG, "e", e, "Invalid tournament template id in deep link");
            clearIntent();
            return;
        }
        WritableMap responseParams = new WritableNativeMap();
        responseParams.putInt("id", parsedTemplateId);
        responseParams.putString("text", templateName);
        emitRCTDeviceEvent(HIGHLIGHT_TOURNAMENT_FROM_DEEP_LINK, responseParams);
        clearIntent();
    }

    private boolean isAppInstalled(Intent intent) {
        final PackageManager packageManager = mContext.getPackageManager();
        // resolveActivity returns null when no installed activity can handle the intent;
        // handleWrongGameDeepLink treats that as "game not installed".
        final ComponentName componentName = intent.resolveActivity(packageManager);
        return (null != componentName);
    }

    /**
     * Ready means a HomeActivity exists and the home screen is mounted. The override skips the
     * welcome-back wait. Otherwise, a triggered welcome-back must also be completed, and if none
     * was triggered, mounting alone is enough.
     */
    private boolean isHomeScreenReadyForDeepLink() {
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        boolean isHomeScreenReadyForDeepLink = homeActivity != null && isHomeScreenReady;
        boolean isOverrideWelcomeBack = HomeActivity.isOverrideWelcomeBack();

        if (isHomeScreenReadyForDeepLink && isOverrideWelcomeBack) {
            return true;
        } else if (wasWelcomeBackTriggered) {
            return isHomeScreenReadyForDeepLink && wasWelcomeBackCompleted;
        } else {
            return isHomeScreenReadyForDeepLink;
        }
    }

    private void launchIntent(String dest) {
        launchIntent(dest, null, null);
    }

    /**
     * Maps the web link to an activity in RN
     * @param hostStr webviewIntentUrl host string
     */
    private void mapWebLink(final String hostStr, final Intent intent) {
        // Each case dispatches one destination or event. Every path except the early return for a
        // friend tournament without an intent then reaches clearIntent below.
        ContraUtils.log(TAG, "d", "Deep link map web link with param: " + hostStr);
        switch (hostStr) {
            case SKZ_DEEP_LINK_PERSONAL_INFO:
                emitRCTDeviceEvent("ShowPersonalInfo");
                break;
            case SKZ_DEEP_LINK_LEADERBOARDS:
                launchIntent("Leagues");
                break;
            case SKZ_DEEP_LINK_TROPHIES:
                LanravoModule.sendShowTrophies(null);
                break;
            case SKZ_DEEP_LINK_MATCH_SELECT:
                launchIntent("Play");
                break;
            case SKZ_DEEP_LINK_UPGRADE_ACCOUNT:
                launchIntent("AccountMenu");
                break;
            case SKZ_DEEP_LINK_FRIEND_TOURNAMENT:
                // This early return skips the clearIntent call at the end of the method.
                if (intent == null) {
                    ContraUtils.log(TAG, "d", "Deep link friend tournament intent is null");
                    return;
                }
                ContraUtils.log(TAG, "d", "Deep link friend tournament");
                // These extras use the keys written by getDirectIntent. Type 0 gives destination
                // "FTinvite", type 1 gives "FTjoin", and a missing type gives "FT".
                int type = intent.getIntExtra(TYPE, -1);
                // Missing extras become empty strings, so the React side always receives all three
                // keys.
                String userId = intent.hasExtra(INVITED_USER_ID) ? intent.getStringExtra(INVITED_USER_ID) : "";
                String matchId = intent.hasExtra(MATCH_ID) ? intent.getStringExtra(MATCH_ID) : "";
                String matchCode = intent.hasExtra(MATCH_CODE) ? intent.getStringExtra(MATCH_CODE) : "";
                WritableMap responseParams = new WritableNativeMap();
                responseParams.putString(INVITED_USER_ID_REACT, userId);
                responseParams.putString(MATCH_ID_REACT, matchId);
                responseParams.putString(MATCH_CODE, matchCode);
                launchIntent("FT" + getTypeAsString(type), null, responseParams);
                break;
            case SKZ_DEEP_LINK_INVITE:
                emitRCTDeviceEvent("DisplayReferralScreen");
                break;
            case SKZ_DEEP_LINK_FAST_MATCH:
                emitRCTDeviceEvent("ShowFastMatch");
                break;
            case SKZ_DEEP_LINK_SKIP_FTUE:
                mUserPreferences.setSeenFTUE(true);
                break;
            case SKZ_DEEP_LINK_TICKETZ:
                if (intent != null && intent.getData() != null) {
                    final String url = intent.getData().toString();
                    if (url.contains("prizeId=")) {
                        String prizeId = url.substring(url.lastIndexOf("=") + 1);
                        WritableMap params = new WritableNativeMap();
                        params.putString("prizeId", prizeId);
                        launchIntent("Ticketz", null, params);
                    } else {
                        launchIntent("Ticketz");
                    }
                } else {
                    launchIntent("Ticketz");
                }
                break;
            case SKZ_DEEP_LINK_HOME:
                launchIntent("Home");
                break;
            case SKZ_DEEP_LINK_STORE:
                launchIntent("Store");
                break;
            case SKZ_DEEP_LINK_NEWS:
                emitRCTDeviceEvent("LaunchLanravoNews");
                break;
            case SKZ_DEEP_LINK_COMPLETED_MATCHES:
                emitRCTDeviceEvent(SKZ_DEEP_LINK_COMPLETED_MATCHES);
                break;

            case SKZ_DEEP_LINK_CHAT:
                WritableMap chatParams = new WritableNativeMap();
                emitRCTDeviceEvent("ShowChatMenu", chatParams);
                break;
            case SKZ_DEEP_LINK_CHAT_FRIENDS:
                WritableMap chatFriendsParams = new WritableNativeMap();
                emitRCTDeviceEvent("ShowChatFriends", chatFriendsParams);
                break;

            default:
                // Forward unknown deeplinks to React Native for handling
                try {
                    // Create the data to send to React Native
                    Uri uri;
                    if (intent != null && intent.getData() != null) {
                        uri = intent.getData();
                    } else {
                        uri = Uri.parse("lanravo://" + hostStr);
                    }

                    WritableMap deepLinkData = new WritableNativeMap();
                    deepLinkData.putString("action", uri.getHost());
                    deepLinkData.putString("url", uri.toString());
                    deepLinkData.putString("scheme", uri.getScheme());
                    deepLinkData.putString("host", uri.getHost());
                    if (uri.getPath() != null) {
                        deepLinkData.putString("path", uri.getPath());
                    }
                    if (uri.getQuery() != null) {
                        deepLinkData.putString("query", uri.getQuery());
                    }

                    if (intent != null && intent.hasExtra("source")) {
                        deepLinkData.putString("source", intent.getStringExtra("source"));
                    } else {
                        deepLinkData.putString("source", "unknown");
                    }

                    // WritableMap has no long setter, so the epoch milliseconds are sent as a
                    // double.
                    deepLinkData.putDouble("timestamp", System.currentTimeMillis());

                    // Send to React Native
                    emitRCTDeviceEvent("HandleDeepLinkReactNative", deepLinkData);

                    ContraUtils.log(TAG, "d", "Forwarded unknown deeplink to React Native: " + hostStr);
                } catch (Exception e) {
                    // Any failure while building or emitting the event sends the user to the home
                    // screen instead.
                    ContraUtils.log(TAG, "e", e, "Error forwarding unknown deeplink to React Native");
                    // Fallback to home if React Native forwarding fails
                    HomeActivity homeActivity = mHomeActivity.get();
                    if (homeActivity != null) {
                        homeActivity.gotoHome();
                    }
                }
                break;
        }

        clearIntent();
    }

    private void parseJoinTournament(String data) {
        String templateId = data.substring(data.lastIndexOf("=") + 1);
        ContraUtils.log(TAG, "d", "Deep link begin join for tournament: " + templateId);
        WritableMap responseParams = new WritableNativeMap();
        responseParams.putString(TEMPLATE_ID, templateId);

        launchIntent("BeginTournamentJoinFlow", null, responseParams);
    }

    private static String parseParam(String intentUrl) {
        if (intentUrl.contains("=")) {
            return intentUrl.substring(intentUrl.lastIndexOf("=") + 1);
        } else {
            return intentUrl.substring(intentUrl.lastIndexOf("/") + 1);
        }
    }

    /**
     * @param intentData    the intent data string containing promo code data in the format
     *                      ?link={promo_link}/?code={promo_code}
     * @return String array containing the promo link in the first and code in second index
     */
    private String[] parsePromoCodeData(String intentData) {
        String[] promoCodes = new String[2];
        String promoLink = "";
        // Captures the link between "?link=" and "/?code=", keeping the last match. For
        // "?link=summer/?code=ABC", the result is {"summer", "ABC"}.
        final Pattern pattern = Pattern.compile(Pattern.quote("?link=") + "(.*?)" + Pattern.quote("/?code="));
        final Matcher matcher = pattern.matcher(intentData);
        while (matcher.find()){
            promoLink = matcher.group(1);
        }
        // The code is whatever follows the last "=" in the whole string, whether or not the link
        // part was found.
        String promoCode = intentData.substring(intentData.lastIndexOf("=") + 1);
        promoCodes[0] = promoLink;
        promoCodes[1] = promoCode;
        return promoCodes;
    }

    /**
     * @param link link in form lanravo://showPlay/?category={enum value}&gameMode={id}
     */
    private void parseShowPlay(String link) {
        String categoryType = null;
        String gameModeId = null;

        final Matcher matcher = SHOW_PLAY_TEMPLATE_PATTERN.matcher(link);
        while (matcher.find()) {
            categoryType = matcher.group(1);
            if (categoryType != null) {
                categoryType = categoryType.substring(categoryType.lastIndexOf("=") + 1);
            }
            gameModeId = matcher.group(2);
            if (gameModeId != null) {
                gameModeId = gameModeId.substring(gameModeId.lastIndexOf("=") + 1);
            }
        }

        ContraUtils.log(TAG, "d", "Deep link to play tab with category: " + categoryType +
                " game mode id: " + gameModeId);
        WritableMap responseParams = new WritableNativeMap();
        responseParams.putString(CATEGORY_TYPE, categoryType);
        responseParams.putString(GAME_MODE_ID, gameModeId);
        emitRCTDeviceEvent(SHOW_PLAY_TAB_EVENT, responseParams);
        clearIntent();
    }

    private void parseTicketzPrizeId(String link) {
        // The prize id is the text after the last "=", which the TICKETZ_STORE_TEMPLATE_PATTERN
        // match places after "prizeId".
        String prizeId = link.substring(link.lastIndexOf("=") + 1);
        WritableMap responseParams = new WritableNativeMap();
        responseParams.putString(PRIZE_ID, prizeId);
        launchIntent("Ticketz", null, responseParams);
    }

    private void showChatMenuWithRoom(String data){
        // The room name is the text after the last "=", which sits after "roomName=" in links
        // matched by CHAT_ROOM_PATTERN.
        String roomName = data.substring(data.lastIndexOf("=") + 1);
        WritableMap responseParams = new WritableNativeMap();
        responseParams.putString("chatRoomName", roomName);
        emitRCTDeviceEvent("ShowChatMenu", responseParams);
        clearIntent();
    }

    private void showPromoCode(String data) {
        // The parsed promo link is used as the event name and the code as its payload. The data is
        // parsed once for each of the two values.
        emitRCTDeviceEvent(parsePromoCodeData(data)[0], parsePromoCodeData(data)[1]);
        clearIntent();
    }

    private void showRematch(String link) {
        // For "showRematch?match-id=42", the match id is "42". It is sent with rematchTriggered
        // set to true.
        String matchId = link.substring(link.lastIndexOf("=") + 1);
        WritableMap responseParams = new WritableNativeMap();
        responseParams.putString(MATCH_ID_REACT, matchId);
        responseParams.putBoolean(REMATCH_TRIGGERED, true);
        emitRCTDeviceEvent(SKZ_DEEP_LINK_REMATCH, responseParams);
        ContraUtils.log(TAG,"d", "Emmited SKZ_DEEP_LINK_REMATCH");
        clearIntent();
    }

    /**
     * Each run checks readiness once. On success it replays the pending intent, and otherwise it
     * counts a failure and asks tryProcessDeepLinkRunnable to schedule another run.
     */
    private Runnable processDeepLinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (isHomeScreenReadyForDeepLink()) {
                processDeepLinkAttempts = 0;
                processDeepLinkIntent();
            } else {
                processDeepLinkAttempts += 1;
                tryProcessDeepLinkRunnable();
            }
        }
    };


    /**
     * Starting from 0, the runnable runs at most three times. After the third failed check the
     * count reaches 3, the chain stops and the count resets. The no-argument Handler binds to the
     * calling thread's Looper, so this needs a thread that has one.
     */
    private void tryProcessDeepLinkRunnable() {
        int maxAttempts = 3;
        if (processDeepLinkAttempts < maxAttempts) {
            ContraUtils.log(TAG, "d", String.format("Trying to process pending deep link, attempt %s", processDeepLinkAttempts));
            // The delay is 1000 ms when the screen is already ready and 3000 ms when it is not.
            long delayMillis = isHomeScreenReadyForDeepLink() ? 1000 : 3000;
            new Handler().postDelayed(processDeepLinkRunnable, delayMillis);
        } else {
            ContraUtils.log(TAG, "d", "Giving up processing pending deep link after 3 attempts. This process will be restarted by the WelcomeBackController.");
            processDeepLinkAttempts = 0;
        }
    }


    /**
     * The scheme is built from the target app id, and the link parameter names the
     * friend-tournament host. The extras carry the type, the current user id, the match id and the
     * match code under the keys that mapWebLink's friend-tournament case reads.
     */
    public Intent getDirectIntent(
            String appId, final String matchId, final String matchCode, int type) {
        final String link = SKZ_DEEP_LINK_FRIEND_TOURNAMENT;
        final String directIntentURL = String.format(Locale.getDefault(),
                "lanravo.gamelinks.%s://lanravo.com/?link=%s", appId, link);
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(directIntentURL));
        intent.putExtra(TYPE, type);
        intent.putExtra(INVITED_USER_ID, mUserPreferences.getUser().getId());
        intent.putExtra(MATCH_ID, matchId);
        intent.putExtra(MATCH_CODE, matchCode);

        return intent;
    }

    /**
     * Tries, in order, a direct link to the other game, then the store page on devices of the
     * matched manufacturer, then a web link.
     */
    public void handleWrongGameDeepLink(final int httpMethod, final String appId, final String matchId,
            final String matchCode, final int type) {
        // First try to link directly to the game
        Intent intent = getDirectIntent(appId, matchId, matchCode, type);
        if (!isAppInstalled(intent)) {
            // AppId not found then link to the app store
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                intent = getSamsungIntent(appId);
            } else {
                intent = getWebIntent(httpMethod, matchId, matchCode, type);
            }
        }

        // Starting an activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(mContext, intent);
        } catch (ActivityNotFoundException e) {
            // No app can open the store or web link; nothing opens.
        }
    }

    public boolean hasPendingDeepLinkHost() {
        return pendingDeepLinkHost != null;
    }

    /**
     * Replays the parked intent only when both the screen is ready and an intent is waiting. The
     * second log shows only the mounted flag, not the full readiness check.
     */
    public void processDeepLinkIntent() {
        if (isHomeScreenReadyForDeepLink() && pendingDeepLinkIntent != null) {
            ContraUtils.log(TAG, "d", "Process pending deep link, home screen is ready and we have an intent");
            processDeepLinkIntent(pendingDeepLinkIntent);
        } else {
            ContraUtils.log(TAG, "d", "Process pending deep link, home screen ready: " + isHomeScreenReady);
            ContraUtils.log(TAG, "d", "Process pending deep link, pending intent is null: " + (pendingDeepLinkIntent == null));
        }
    }


    public void processDeepLinkIntent(Intent intent) {
        // While a match is running, the link is dropped rather than parked, and the app-level
        // pending link is cleared as well.
        if (Lanravo.isMatchInProgress()) {
            Lanravo.clearPendingDeepLink();
            return;
        }
        this.deepLinkIntent = intent;
        String intentData = null;
        if (intent.getDataString() != null) {
            intentData = getDeepLinkIntentData(this.deepLinkIntent.getDataString());
        }
        // Check if this is a local push notification and fetch the deep link from the bundle
        if (intent.getBooleanExtra("LANRAVO_LOCAL_NOTIFICATION", false) || intent.hasExtra("pushMessageBundle")) {
            Bundle pushBundle = intent.getBundleExtra("pushMessageBundle");
            PushMessage pushMessage = PushMessage.unwrapFrom(pushBundle);
            if (pushMessage != null) {
                intentData = getDeepLinkIntentData(pushMessage.deepLinkUrl);
            }
        }
        if (intentData != null) {
            ContraUtils.log(TAG, "d", "Deep link intent data: " + intentData);
        } else {
            ContraUtils.log(TAG, "e", "Trying to process deeplink intent with null data");
            clearIntent();
            Lanravo.clearPendingDeepLink();
            return;
        }
        // don't require home screen to be ready to skip ftue
        String hostString = parseParam(intentData);
        // skipFTUE is applied even before the screen is ready. The method still continues, so the
        // same link may then be parked or mapped again, which sets the same preference once more.
        if (SKZ_DEEP_LINK_SKIP_FTUE.equals(hostString)) {
            ContraUtils.log(TAG, "d", "Deep link skip ftue check");
            mapWebLink(parseParam(intentData), intent);
        }

        // The link is only parked here, and nothing is scheduled. It runs later only when
        // processPendingDeepLinkIntent or the no-argument processDeepLinkIntent is called.
        if (!isHomeScreenReadyForDeepLink()) {
            ContraUtils.log(TAG, "d", "Deep link home screen isn't ready");
            pendingDeepLinkIntent = intent;
            return;
        }

        Lanravo.clearPendingDeepLink();
        // Open modals are closed before any of the navigation or events below.
        emitRCTDeviceEvent("closeOpenModals");

        // The first pattern that matches wins, so a link matching several patterns is handled by
        // the earliest branch in this order.
        if (TOURNAMENT_TEMPLATE_PATTERN.matcher(intentData).find()) {
            ContraUtils.log(TAG, "d", "Deep link tournament template pattern");
            highlightTournamentWithDeepLink(intentData);
        } else if (PROMO_CODE_PATTERN.matcher(intentData).find()) {
            ContraUtils.log(TAG, "d", "Deep link promo code pattern");
            showPromoCode(intentData);
        } else if (CHAT_ROOM_PATTERN.matcher(intentData).find()) {
            ContraUtils.log(TAG, "d", "Deep link chat room pattern");
            showChatMenuWithRoom(intentData);
        } else if (TICKETZ_STORE_TEMPLATE_PATTERN.matcher(intentData).find()) {
            ContraUtils.log(TAG, "d", "Deep link ticketz room with prize pattern");
            parseTicketzPrizeId(intentData);
        } else if (JOIN_TOURNAMENT_PATTERN.matcher(intentData).find()) {
            ContraUtils.log(TAG, "d", "Deep link begin join for tournament");
            parseJoinTournament(intentData);
        } else if (SHOW_PLAY_TEMPLATE_PATTERN.matcher(intentData).find()) {
            ContraUtils.log(TAG, "d", "Deep link pattern for show play");
            parseShowPlay(intentData);
        } else if (REMATCH_PATTERN.matcher(intentData).find()) {
            ContraUtils.log(TAG, "d", "Deep link pattern for show rematch");
            showRematch(intentData);
        } else {
            ContraUtils.log(TAG, "d", "Deep link other pattern");
            mapWebLink(parseParam(intentData), intent);
        }
    }

    /**
     * When showLoading is true, a progress modal stays up for 1000 or 3000 ms before the host is
     * mapped. The host is checked again after the delay because it may have been consumed in the
     * meantime.
     */
    public void processPendingDeepLinkHost(boolean showLoading) {
        if (showLoading) {
            if (pendingDeepLinkHost != null) {
                ProgressModalDialog.show(HomeActivity.getHomeActivity().getHomeFragmentManager());
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ProgressModalDialog.dismiss(HomeActivity.getHomeActivity().getHomeFragmentManager());
                        if (pendingDeepLinkHost != null) {
                            mapWebLink(pendingDeepLinkHost, null);
                            pendingDeepLinkHost = null;
                        }
                    }
                }, isHomeScreenReadyForDeepLink() ? 1000 : 3000);
            }
        } else {
            if (pendingDeepLinkHost != null) {
                mapWebLink(pendingDeepLinkHost, null);
                pendingDeepLinkHost = null;
            }
        }
    }

    /**
     * With showLoading, a parked intent starts the retry chain. Without it, the method makes a
     * single immediate attempt.
     */
    public void processPendingDeepLinkIntent(boolean showLoading) {
        if (showLoading) {
            if (pendingDeepLinkIntent != null) {
                tryProcessDeepLinkRunnable();
            }
        } else {
            processDeepLinkIntent();
        }
    }

    public void setHomeScreenMounted(boolean homeScreenMounted) {
        isHomeScreenReady = homeScreenMounted;
    }

    public void setWelcomeBackWasTriggered(boolean welcomeBackWasTriggered) {
        wasWelcomeBackTriggered = welcomeBackWasTriggered;
    }


    public void setWelcomeBackWasCompleted(boolean welcomeBackWasCompleted) {
        wasWelcomeBackCompleted = welcomeBackWasCompleted;
    }

    /**
     * With a live HomeActivity, the method pops to home first, except for Ticketz, and then
     * navigates. Otherwise it reposts itself every 200 ms until a live HomeActivity exists.
     * clearIntent runs at once even when the navigation is deferred.
     */
    private void launchIntent(String destination, ReadableMap destinationProps, ReadableMap params) {
        if (HomeActivity.getHomeActivity() != null && !HomeActivity.getHomeActivity().isFinishing()) {
            if (!destination.equals("Ticketz")) {
                emitRCTDeviceEvent("popToHome");
            }
            HomeActivity.getHomeActivity().gotoDestination(destination, destinationProps, params);
        } else {
            new Handler().postDelayed(() -> launchIntent(destination, destinationProps, params), 200);
        }
        clearIntent();
    }

    /**
     * Logs through the SafeDK Logger and then starts the activity; a null intent does nothing.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context p0, Intent p1) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (p1 == null) {
            return;
        }
        p0.startActivity(p1);
    }
}
