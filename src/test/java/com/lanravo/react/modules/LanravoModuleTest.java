/*
 * Checks the SDK's main bridge module from a launched, signed-in home screen, calling its methods
 * through the harness the way JS does. Results are checked in callbacks and promises, in the
 * harness server's records, in stored preferences, in events sent to JS and in the shown UI. Many
 * methods answer asynchronously, so those tests wait until a callback fires or a stored value
 * changes before asserting. Some tests first create views on the UI thread and then flush the
 * batch so that native view work finishes.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.dialog.PromoClaimedDialog;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.react.packages.LanravoMainReactPackage;
import com.lanravo.react.ReactBridgeHarness.RecordingCallback;
import com.lanravo.react.ReactBridgeHarness.RecordingPromise;
import com.lanravo.react.views.SpotlightMaskedViewManager;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.HomeScreens;
import com.lanravo.testing.SdkTestEnv;
import com.lanravo.testing.StandInMatches;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LanravoModule, the SDK's main JS module, on the home screen of a signed-in player. */
@RunWith(RobolectricTestRunner.class)
public class LanravoModuleTest {
    private static final String MODULE = "LanravoModule";

    private ReactBridgeHarness bridge;
    private LanravoUserPreferences userPrefs;
    private User user;

    @Before
    public void setUp() throws Exception {
        bridge = ReactBridgeHarness.launch();
        userPrefs = LanravoUserPreferences.instance(bridge.activity);
        // The user captured at launch is the reference for checks that the signed-in player did
        // not change.
        user = userPrefs.getUser();
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    private static void await(RecordingCallback callback) {
        // Waits until the callback has been invoked, for methods that answer after a server round
        // trip.
        ReactBridgeHarness.runUntil(callback::invoked);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void constantsDescribeTheServerTheGameAndTheCountries() {
        Map<String, Object> constants = bridge.constants(MODULE);

        assertEquals(bridge.server.url(), constants.get("SERVER_URL"));
        Map<String, Object> app = (Map<String, Object>) constants.get("App");
        // Both sides are turned into strings so the check does not depend on the numeric type of
        // the GameId constant.
        assertEquals(String.valueOf(SdkTestEnv.GAME_ID), String.valueOf(app.get("GameId")));
        assertEquals(bridge.activity.getPackageName(), app.get("PackageId"));
        assertEquals(false, app.get("IsLandscape"));
        assertEquals("native", app.get("IntegrationMode"));
        ReadableMap countries = (ReadableMap) constants.get("SKZCountryList");
        assertEquals("France", countries.getMap("countries").getString("FR"));
        // A sorted copy is compared with the list, so the list must already be in natural order.
        List<Object> sorted = countries.getArray("listSortedByName").toArrayList();
        List<Object> expected = new ArrayList<>(sorted);
        expected.sort(null);
        assertEquals(expected, sorted);
        assertEquals("Logout", ((Map<String, Object>) constants.get("Destinations")).get("Logout"));
    }

    @Test
    public void getUserIdAnswersTheSignedInUserOnItsSecondCallback() {
        RecordingCallback unused = new RecordingCallback();
        RecordingCallback userId = new RecordingCallback();
        // The module answers only on its second callback; the first is never invoked.
        bridge.call(MODULE, "getUserId", unused, userId);

        assertEquals(bridge.server.users().get(0).get("id").getAsString(), userId.arg(0));
        assertFalse(unused.invoked());
    }

    @Test
    public void fetchDynamicDeviceInfoAnswersTheDeviceState() {
        RecordingCallback callback = new RecordingCallback();
        bridge.call(MODULE, "fetchDynamicDeviceInfo", callback);

        ReadableMap device = (ReadableMap) callback.args.getMap(0);
        // The id must match what the SDK's device utilities report for this activity, and the test
        // device reports not rooted.
        assertEquals(LanravoApplicationDelegate.getDeviceUtils().getDeviceId(bridge.activity), device.getString("id"));
        assertFalse(device.getBoolean("rooted"));
    }

    @Test
    public void doesFileExistAtPathLooksForThePackagedDrawable() {
        RecordingCallback found = new RecordingCallback();
        // The answer's second argument is the drawable name without the @2x.png part, and a name
        // with no packaged image answers false.
        bridge.call(MODULE, "doesFileExistAtPath", "ic_ticketz_plow_large_icon_skz@2x.png", found);
        RecordingCallback missing = new RecordingCallback();
        bridge.call(MODULE, "doesFileExistAtPath", "no_such_image.png", missing);

        assertEquals(true, found.arg(0));
        assertEquals("ic_ticketz_plow_large_icon_skz", found.arg(1));
        assertEquals(false, missing.arg(0));
    }

    @Test
    public void storedSaveAccountFlowCompletionRunsOnceWhenJsFinishesTheFlow() {
        int[] runs = {0};
        // The static call stores the completion and emits DisplaySaveAccountFlow once. The counter
        // shows how often finishing the flow from JS runs the completion.
        LanravoModule.displaySaveAccountFlow(Arguments.createMap(), Arguments.createMap(), Arguments.createMap(), () -> runs[0]++, 0);
        RecordingCallback first = new RecordingCallback();
        bridge.call(MODULE, "executeStoredSaveAccountFlowCompletion", first);
        RecordingCallback second = new RecordingCallback();
        // The completion is cleared after its first run, so this second call finds none and
        // answers false.
        bridge.call(MODULE, "executeStoredSaveAccountFlowCompletion", second);

        assertEquals(1, bridge.events("DisplaySaveAccountFlow").size());
        assertEquals(1, runs[0]);
        assertEquals(true, first.arg(0));
        assertEquals(false, second.arg(0));
    }

    @Test
    public void sendDeveloperEventHandsTheEventToTheGamesCallback() {
        List<String[]> received = new ArrayList<>();
        Lanravo.registerReceivedEventCallback(bridge.activity, (name, json) -> received.add(new String[]{name, json}));
        // A mutable copy of the current settings lets the sharing id be added without dropping the
        // other settings.
        Map<String, String> settings = new HashMap<>(LanravoPreferences.instance(bridge.activity).getSettings());

        // no data sharing id in the server's settings: nothing is shared
        bridge.call(MODULE, "sendDeveloperEvent", "LEVEL_UP", JavaOnlyMap.of("level", "3"));
        assertTrue(received.isEmpty());

        // With a sharing id present, the event now reaches the game's callback.
        settings.put("publisher_data_sharing_id", "partner-7");
        LanravoPreferences.instance(bridge.activity).updateSettings(cells(settings));
        bridge.call(MODULE, "sendDeveloperEvent", "LEVEL_UP", JavaOnlyMap.of("level", "3"));

        assertEquals("LEVEL_UP", received.get(0)[0]);
        // The module adds gameID, userID and timestamp to the data JS sent.
        JsonObject data = JsonParser.parseString(received.get(0)[1]).getAsJsonObject();
        assertEquals("3", data.get("level").getAsString());
        assertEquals(String.valueOf(SdkTestEnv.GAME_ID), data.get("gameID").getAsString());
        assertNotNull(data.get("userID"));
        assertNotNull(data.get("timestamp"));
    }

    /** Settings as the server sends them. */
    private static SettingCell[] cells(Map<String, String> settings) {
        // Each entry becomes an object with a key and a value, and Gson maps the array into
        // SettingCell[], the form in which settings arrive from the server.
        JsonArray cells = new JsonArray();
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            JsonObject cell = new JsonObject();
            cell.addProperty("key", entry.getKey());
            cell.addProperty("value", entry.getValue());
            cells.add(cell);
        }
        return new Gson().fromJson(cells, SettingCell[].class);
    }

    @Test
    public void sendForgotPasswordAsksTheServerToMailTheUser() {
        RecordingCallback known = new RecordingCallback();
        // A known username answers true and makes the server record a message for that user; an
        // unknown name answers false.
        bridge.call(MODULE, "sendForgotPassword", user.getUsername(), known);
        await(known);
        RecordingCallback unknown = new RecordingCallback();
        bridge.call(MODULE, "sendForgotPassword", "nobody", unknown);
        await(unknown);

        assertEquals(true, known.arg(0));
        assertEquals(false, unknown.arg(0));
        assertEquals(user.getId(), bridge.server.messagesSent().get(0).get("user_id").getAsString());
    }

    @Test
    public void verifyUserWithPasswordChecksTheCredentialsWithTheServer() throws Exception {
        // Creates a second account on the server for the credential checks.
        bridge.createServerUser("alice", "s3cret");
        RecordingCallback right = new RecordingCallback();
        bridge.call(MODULE, "verifyUserWithPassword", "alice", "s3cret", right);
        await(right);
        RecordingCallback wrong = new RecordingCallback();
        bridge.call(MODULE, "verifyUserWithPassword", "alice", "guess", wrong);
        await(wrong);

        // Correct credentials answer (null, true).
        assertNull(right.arg(0));
        assertEquals(true, right.arg(1));
        // Wrong credentials answer an error map whose responseObject carries a localized
        // description, with nothing in the second argument.
        assertNotNull(((ReadableMap) wrong.args.getMap(0)).getMap("responseObject").getString("localizedDescription"));
        assertNull(wrong.arg(1));
        // only checked: the signed-in user stays
        assertEquals(user.getId(), userPrefs.getUser().getId());
    }

    @Test
    public void loginUserWithUserNameSignsInTheOtherAccountAndRemembersIt() throws Exception {
        bridge.createServerUser("alice", "s3cret");
        RecordingCallback callback = new RecordingCallback();
        bridge.call(MODULE, "loginUserWithUserName", "alice", "s3cret", false, callback);
        await(callback);

        assertEquals(true, callback.arg(0));
        assertEquals("alice", userPrefs.getUser().getUsername());
        // Signing in stores the password for that username in the account store.
        assertEquals("s3cret", AccountAuthController.getInstance(bridge.activity).getUserCredential("alice"));
        // Switching users emits exactly one UserHasChanged event to JS.
        assertEquals(1, bridge.events("UserHasChanged").size());
    }

    @Test
    public void updateNativeUserReloadsTheUserFromTheServer() {
        User stale = userPrefs.getUser();
        // Stores a local balance of 99 that the server doesn't have, so the reload must replace it
        // with the server's 0.
        stale.setZBalance(99);
        userPrefs.updateUser(stale);

        bridge.call(MODULE, "updateNativeUser");
        // Polls until the reload lands, since the new values come from the server.
        ReactBridgeHarness.runUntil(() -> userPrefs.getUser().getZBalance() == 0);

        assertEquals(user.getId(), userPrefs.getUser().getId());
    }

    @Test
    public void updateUserBalanceStoresTheBalancesJsShows() {
        // Cash 12.5 and Z 40 are stored on the user; the third argument isn't checked.
        bridge.call(MODULE, "updateUserBalance", 12.5, 40, 0.0);

        assertEquals(12.5, userPrefs.getUser().getCashBalance(), 0);
        assertEquals(40, userPrefs.getUser().getZBalance());
    }

    @Test
    public void onLaunchDataUpdatedKeepsTheOtaVersionJsReports() {
        // The OTA version JS reports must be kept in both the React controller and the preferences
        // manager.
        bridge.call(MODULE, "onLaunchDataUpdated", "5.2.1");

        assertEquals("5.2.1", LanravoApplicationDelegate.getReactController().getOTAVersion());
        assertEquals("5.2.1", LanravoApplicationDelegate.getLanravoPreferencesManager().getOTAVersion());
    }

    @Test
    public void setPublicApiPatternsKeepsTheNonEmptyPatterns() {
        // The empty pattern is dropped, and the other two keep their order.
        bridge.call(MODULE, "setPublicApiPatterns", JavaOnlyArray.of("^/v1/public/.*", "", "^/status/.*"));

        assertEquals(Arrays.asList("^/v1/public/.*", "^/status/.*"),
                LanravoPreferences.instance(bridge.activity).getPublicApiPatterns());
    }

    @Test
    public void pingTSOnceWithCallbackMeasuresTheWayToTheServer() {
        RecordingCallback reached = new RecordingCallback();
        bridge.call(MODULE, "pingTSOnceWithCallback", reached);
        await(reached);
        // Stopping the server makes the second ping fail to connect.
        bridge.server.stop();
        RecordingCallback unreachable = new RecordingCallback();
        bridge.call(MODULE, "pingTSOnceWithCallback", unreachable);
        await(unreachable);

        int ping = ((ReadableMap) reached.args.getMap(0)).getInt("ping");
        // A reachable server must answer in fewer than 3500 ms, the bound whose square marks
        // failure.
        assertTrue(String.valueOf(ping), ping >= 0 && ping < 3500);
        // no connection: the timeout squared, worse than any real ping
        assertEquals(3500 * 3500, ((ReadableMap) unreachable.args.getMap(0)).getInt("ping"));
    }

    @Test
    public void portraitGameStaysInPortrait() {
        RecordingCallback orientation = new RecordingCallback();
        // The callback gets the upper-case orientation name, while the promise below resolves with
        // the lower-case one.
        bridge.call(MODULE, "gamePresentationOrientation", orientation);
        RecordingPromise enter = new RecordingPromise();
        bridge.call(MODULE, "enterGamePresentationOrientation", enter);

        assertEquals("PORTRAIT", orientation.arg(0));
        assertEquals("portrait", enter.value);
    }

    @Test
    public void setDeviceKeepAwakeKeepsTheScreenOn() {
        bridge.call(MODULE, "setDeviceKeepAwake", true);
        // An always-true condition gives queued work a pass before the window flags are read.
        ReactBridgeHarness.runUntil(() -> true);

        int flags = bridge.activity.getWindow().getAttributes().flags;
        // The keep-screen-on bit must be set among the window's flags.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void onSpotlightMaskTouchStopsTheTouchedSpotlight() {
        // Creates a spotlight view with tag 13 on the UI thread, so the module can find it by that
        // tag.
        bridge.runOnUi(views -> views.createView(bridge.themedContext(), 13, "SpotlightMaskedView",
                new ReactStylesDiffMap(JavaOnlyMap.of("showAnimation", true))));
        // Resets the static touch flag so that a touch from an earlier test can't leak in.
        SpotlightMaskedViewManager.setDidTouchCTA(false);

        RecordingCallback touched = new RecordingCallback();
        bridge.call(MODULE, "onSpotlightMaskTouch", 13, new JavaOnlyMap(), true, touched);
        RecordingCallback gone = new RecordingCallback();
        bridge.call(MODULE, "onSpotlightMaskTouch", 99, new JavaOnlyMap(), true, gone);
        // Flushes the UI batch so the touch callbacks run: tag 13 exists and answers true, while
        // no view has tag 99, which answers false.
        bridge.completeBatch();

        assertEquals(true, touched.arg(0));
        assertEquals(false, gone.arg(0));
    }

    @Test
    public void captureViewShotSavesTheViewAsAFileOrAsData() throws Exception {
        bridge.runOnUi(views -> {
            View view = new View(bridge.activity);
            view.setBackgroundColor(Color.RED);
            view.layout(0, 0, 100, 50);
            // Registers a red 100 by 50 view as root tag 23; tag 25, used below, is never
            // registered.
            views.addRootView(23, view);
        });

        RecordingPromise file = new RecordingPromise();
        bridge.call(MODULE, "captureViewShot", 23, JavaOnlyMap.of("format", "png", "quality", 1.0,
                "result", "tmpfile", "snapshotContentContainer", false), file);
        RecordingPromise data = new RecordingPromise();
        bridge.call(MODULE, "captureViewShot", 23, JavaOnlyMap.of("format", "png", "quality", 1.0,
                "result", "base64", "snapshotContentContainer", false), data);
        RecordingPromise missing = new RecordingPromise();
        bridge.call(MODULE, "captureViewShot", 25, JavaOnlyMap.of("format", "png", "quality", 1.0,
                "result", "base64", "snapshotContentContainer", false), missing);
        bridge.completeBatch();

        // A tmpfile result comes back as a file URI, and the file must sit in the lanravo_images
        // folder of the cache directory.
        File png = new File(Uri.parse((String) file.value).getPath());
        assertEquals(new File(bridge.activity.getCacheDir(), "lanravo_images"), png.getParentFile());
        assertTrue(png.getName().endsWith(".png") && png.length() > 0);
        // A base64 result comes back as encoded image text that must decode to some bytes.
        assertTrue(Base64.decode((String) data.value, Base64.DEFAULT).length > 0);
        // No view has tag 25, so that capture is rejected.
        assertEquals("E_UNABLE_TO_SNAPSHOT", missing.rejectCode);
    }

    @Test
    public void eventsForJsWhileReactBuildsItsInstanceAreDropped() {
        // React makes the package's modules on the new context before giving it its JS instance
        new LanravoMainReactPackage().createNativeModules(new ReactApplicationContext(bridge.activity));

        // the home screen's intent and deep links tell JS meanwhile: nothing is sent, nothing throws
        LanravoModule.pushTicketzOTA();
        LanravoModule.beginTournamentJoinFlow(new JavaOnlyMap());
        LanravoModule.pushPlayerProfileOTA();
        LanravoModule.sendShowTrophies(null);
        // None of the four events may appear among the events the harness recorded.
        for (String event : new String[]{"DisplayTicketz", "BeginTournamentJoinFlow", "ProfileWasUpdated", "showTrophies"}) {
            assertTrue(event, bridge.events(event).isEmpty());
        }
    }

    @Test
    public void cognitoValuesBeforeJsOpenedTheDatasetAnswerNothing() {
        // JS has not called syncCognitoValues in this process
        bridge.call(MODULE, "setCognitoKeyToValue", "musicVolume", "0.5");
        // Without syncCognitoValues, the value set above is not kept, so the lookup answers null.
        RecordingCallback value = new RecordingCallback();
        bridge.call(MODULE, "getCognitoValueForKey", "musicVolume", value);

        assertNull(value.arg(0));
    }

    /** The post-match screen's JS reports the player's score: the server records it for that match. */
    @Test
    public void reportScoreFromJsFinishesThePlayersMatchOnTheServer() throws Exception {
        // Passes this string as given; the test never reads it back.
        bridge.call(MODULE, "setDefaultTabUIColor", "9f2c-defaults");
        // Joins the player to match "1" on the server and returns that match's record.
        JsonObject match = StandInMatches.join(bridge.server, "1");

        // The score is passed to the module as a string.
        bridge.call(MODULE, "reportScore", StandInMatches.readable(match), "42.5");
        ReactBridgeHarness.runUntil(() -> !bridge.server.scores().isEmpty());

        JsonObject report = bridge.server.scores().get(0);
        assertEquals(match.get("id").getAsString(), report.get("match_id").getAsString());
        // compareTo ignores scale, so 42.5 and 42.50 count as equal.
        assertEquals(0, new BigDecimal("42.5").compareTo(report.get("score").getAsBigDecimal()));
        // Reporting the score also moves the match to FINISHED.
        assertEquals("FINISHED", report.get("state").getAsString());
    }

    /** JS opens a native screen by its destination name. */
    @Test
    public void gotoDestinationOpensTheNativeScreenJsNames() {
        // The two optional arguments are left null.
        bridge.call(MODULE, "gotoDestination", "FAQ", null, null);

        // The FAQ fragment must now be shown in the activity.
        assertNotNull(HomeScreens.shown((FragmentActivity) bridge.activity, FAQFragment.class));
    }

    /** JS tells of a granted promo code: the congratulations show and the player's balance is reloaded. */
    @Test
    public void grantedPromoCodeIsCongratulatedAndTheNewBalanceReloaded() {
        // Gives the server's record of the user a Z balance of 500, so the reload has a new value
        // to bring in.
        bridge.server.userRecord(user.getId()).addProperty("z_balance", 500);

        bridge.call(MODULE, "showPromoCodeGrantedCongrats", JavaOnlyMap.of("type", "z", "deposit_required", false,
                "code", "WELCOME", "cash_amount", 0.0, "z_amount", 500, "valid", true));
        // Polls until the reloaded user has 500, which shows the balance came from the server.
        ReactBridgeHarness.runUntil(() -> userPrefs.getUser().getZBalance() == 500);

        // The congratulations dialog must be shown in the activity.
        assertNotNull(HomeScreens.shown((FragmentActivity) bridge.activity, PromoClaimedDialog.class));
    }
}
