/*
 * Drives the ApiClient that LanravoApplicationDelegate.initDagger builds, with every request going
 * through a StandInFront placed in front of a StandInServer. setUp starts both servers and writes
 * the front's URL and the game id into the app's metadata. It then clears the SDK's static
 * instances, and only after that builds an activity and calls initDagger, so the client is built
 * from this test's settings. Each test runs the client through call(), which pumps the main looper
 * until the callback fires. It then checks what the server recorded (requests, users, grants) and
 * what the preferences now hold.
 */
package com.lanravo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.PreLaunchCoordinator;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import retrofit.LanravoError;
import retrofit.RetrofitError;
import retrofit.client.Response;
import standin.StandInServer;
import standin.StandInServer.RecordedRequest;

/**
 * The ApiClient the SDK builds at start (LanravoApplicationDelegate.initDagger), talking to the
 * backend stand-in through StandInFront, which can also answer a request itself or drop it.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ApiClientTest {
    private static final String GAME_ID = "4242";
    /**
     * HTTP Basic credentials with the game id as user name and an empty password, encoded without
     * line wraps so the string can be compared byte for byte with the Authorization header.
     */
    private static final String BASIC = "Basic " + Base64.encodeToString((GAME_ID + ":").getBytes(), Base64.NO_WRAP);

    private final Application mApp = RuntimeEnvironment.getApplication();
    private StandInServer mServer;
    private StandInFront mFront;
    private FragmentActivity mActivity;
    private ApiClient mClient;

    @Before
    public void setUp() throws Exception {
        // The server starts first because the front needs its URL to forward to.
        mServer = new StandInServer().start();
        mFront = new StandInFront(mServer.url()).start();
        Bundle metaData = new Bundle();
        // The SDK reads its server URL from this metadata, so pointing it at the front puts every
        // call through the front.
        metaData.putString("lanravo_server_url", mFront.url());
        metaData.putString("lanravo_game_id", GAME_ID);
        metaData.putBoolean("lanravo_production", false);
        // The metadata goes on Robolectric's package info before initDagger runs, so the client is
        // built with it.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo.metaData = metaData;

        // The SDK's singletons outlive a Robolectric test; each test starts like a fresh process.
        LanravoPreferences.clearInstance();
        ReflectionHelpers.setStaticField(LanravoUserPreferences.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AccountAuthController.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LanravoApplicationDelegate.class, "mLanravoApplicationDelegate", null);
        // no screen of an earlier test is still up to start the app-disabled screen from
        ReflectionHelpers.setStaticField(com.lanravo.activity.LoadingActivity.class, "mLoadingActivity", null);
        ReflectionHelpers.setStaticField(com.lanravo.activity.home.HomeActivity.class, "sHomeActivity", null);
        ReflectionHelpers.setStaticField(AppDisabledActivity.class, "isPresented", false);
        // keeps the start-up preloading (which creates a user of its own) out of these calls
        PreLaunchCoordinator.getInstance().markPreloadingCompleted();

        // A started FragmentActivity is needed because initDagger and every LanravoCallback in
        // these tests take one.
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LanravoApplicationDelegate.initDagger(mActivity);
        // The client initDagger just built; each test uses this one instance.
        mClient = LanravoApplicationDelegate.getApiClient();
    }

    @After
    public void tearDown() {
        // Undoes markPreloadingCompleted from setUp so coordination state does not carry into the
        // next test.
        PreLaunchCoordinator.getInstance().resetCoordination();
        // Both servers listen on ports picked per test and are shut down here.
        mFront.stop();
        mServer.stop();
    }

    @Test
    public void newUserIsCreatedAndSignedInWithAPasswordGrant() throws Exception {
        // createUserAndLogIn reports success with no typed body, which call() turns into "ok".
        assertEquals("ok", signIn());

        // The first and only user the server created must be the one the SDK stored.
        String userId = mServer.users().get(0).get("id").getAsString();
        assertEquals(userId, LanravoUserPreferences.instance(mApp).getUser().getId());
        RecordedRequest grantRequest = mServer.requests("POST", "/oauth/token").get(0);
        assertTrue(grantRequest.body.contains("grant_type=password"));
        // The token grant and the user creation both go out with the game's Basic credentials,
        // since no access token exists yet at that point.
        assertEquals(BASIC, grantRequest.header("Authorization"));
        assertEquals(BASIC, mServer.requests("POST", "/v1/users").get(0).header("Authorization"));
        assertEquals(mServer.grants().get(0).get("access_token").getAsString(), grant().accessToken);
        // The synchronous user() call goes out with the new grant and returns the same player.
        assertEquals(userId, mClient.user().getUser().getId());
    }

    @Test
    public void signedInUserIsNotCreatedAgain() throws Exception {
        signIn();

        assertEquals(LanravoUserPreferences.instance(mApp).getUser().getId(),
                ((User) call(callback -> mClient.createUserIfRequiredAndLogIn(callback, mActivity))).getId());
        assertEquals(1, mServer.requests("POST", "/v1/users").size());
    }

    @Test
    public void rejectedPasswordDropsTheStoredGrant() throws Exception {
        signIn();
        String username = LanravoUserPreferences.instance(mApp).getUsername();

        // The server answers a wrong password with 400, and the client then clears the grant it
        // had stored, so grant() returns null.
        Object outcome = call(callback -> mClient.login(username, "wrong password", callback));

        assertEquals(400, ((LanravoError) outcome).getResponse().getStatus());
        assertNull(grant());
    }

    @Test
    public void rejectedTokenIsRefreshedAndTheCallRepeated() throws Exception {
        signIn();
        OAuthApi.Grant revoked = grant();
        revoked.accessToken = "revoked";
        // The stored grant now carries an access token the server never issued, so the synchronous
        // call below can only succeed after a refresh_token grant and a repeat of the call.
        LanravoPreferences.instance(mApp).updateGrant(revoked, System.currentTimeMillis());
        mClient.refreshAuth();

        User user = mClient.user().getUser();

        assertEquals(LanravoUserPreferences.instance(mApp).getUser().getId(), user.getId());
        List<RecordedRequest> grants = mServer.requests("POST", "/oauth/token");
        // The last token request made is the refresh, and the grant stored after it has a new
        // access token.
        assertTrue(grants.get(grants.size() - 1).body.contains("grant_type=refresh_token"));
        assertNotEquals("revoked", grant().accessToken);
    }

    @Test
    public void forbiddenSettingsOpenTheAppDisabledScreen() throws Exception {
        // The front answers the settings call itself. The name of the first error in the JSON list
        // becomes the AppDisabledMode extra, here INVALID_DEVICE_TIME.
        mFront.answer("GET /v1/settings", 403, "[{\"name\":\"INVALID_DEVICE_TIME\",\"message\":\"Check the clock\",\"param\":null}]");

        Object outcome = call(callback -> mClient.api().getSettings(callback));

        assertEquals(403, ((LanravoError) outcome).getResponse().getStatus());
        Intent screen = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AppDisabledActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("INVALID_DEVICE_TIME", screen.getStringExtra("AppDisabledMode"));
    }

    @Test
    public void anyOtherForbiddenSettingsAnswerDisablesTheApp() throws Exception {
        // A body that is not an error list leads to BINARY_DISABLED_MODE instead.
        mFront.answer("GET /v1/settings", 403, "Forbidden");

        call(callback -> mClient.api().getSettings(callback));

        assertEquals("BINARY_DISABLED_MODE", shadowOf(mApp).getNextStartedActivity().getStringExtra("AppDisabledMode"));
    }

    @Test
    public void forbiddenElsewhereOnlyFetchesTheSettingsAgain() throws Exception {
        mFront.answer("GET /v1/ota_version_config", 403, "[{\"name\":\"FORBIDDEN\",\"message\":\"no\",\"param\":null}]");

        call(callback -> mClient.api().getOTAVersionConfig(callback));
        // The settings fetch after a 403 on another path is not tied to the callback, so the test
        // polls for up to 5 seconds in steps of 20 ms.
        long end = System.currentTimeMillis() + 5000;
        while (mServer.requests("GET", "/v1/settings").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        // Exactly one settings fetch is made, and no screen is started.
        assertEquals(1, mServer.requests("GET", "/v1/settings").size());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void droppedConnectionIsRetried() throws Exception {
        // Only the first connection is dropped. The client retries, so the front sees two settings
        // requests and the answer still holds every setting the server has.
        mFront.drop(1);

        SettingCell[] settings = (SettingCell[]) call(callback -> mClient.api().getSettings(callback));

        assertEquals(mServer.settings().size(), settings.length);
        assertEquals(2, mFront.count("GET /v1/settings"));
    }

    @Test
    public void serverThatNeverAnswersEndsAsANetworkError() throws Exception {
        // A hundred drops outlast the client's retries. The failure ends with kind NETWORK after
        // at least three attempts.
        mFront.drop(100);

        Object outcome = call(callback -> mClient.api().getSettings(callback));

        assertEquals(RetrofitError.Kind.NETWORK, ((LanravoError) outcome).getKind());
        assertTrue(mFront.count("GET /v1/settings") >= 3);
    }

    @Test
    public void callsCarryTheGameHeadersAndOAuthKeepsBasic() throws Exception {
        signIn();
        String username = LanravoUserPreferences.instance(mApp).getUsername();

        mClient.user().getUser();
        // The response to verifyCredentials is not checked. The call is made only so its token
        // request can be inspected.
        call(callback -> mClient.verifyCredentials(username, "any", callback));

        RecordedRequest standard = mServer.requests("GET", "/v1/user").get(0);
        assertEquals("Bearer " + grant().accessToken, standard.header("Authorization"));
        assertEquals(GAME_ID, standard.header("X-Lanravo-Game"));
        assertEquals("Android", standard.header("X-Lanravo-Platform"));
        // The User-Agent starts with the app's package name followed by a slash.
        assertTrue(standard.header("User-Agent").startsWith(mApp.getPackageName() + "/"));
        List<RecordedRequest> grants = mServer.requests("POST", "/oauth/token");
        // The newest token request, the one made by verifyCredentials, still carries Basic
        // credentials, not the Bearer token.
        assertEquals(BASIC, grants.get(grants.size() - 1).header("Authorization"));
    }

    /** Creates an account and signs it in, as the first start does; "ok" or the LanravoError. */
    private Object signIn() throws Exception {
        return call(callback -> mClient.createUserAndLogIn(callback, mActivity));
    }

    private OAuthApi.Grant grant() {
        // The grant persisted in LanravoPreferences, or null once none is stored (as after the
        // rejected password).
        return LanravoPreferences.instance(mApp).getGrant();
    }

    @SuppressWarnings("rawtypes")
    private interface Call {
        void run(LanravoCallback callback);
    }

    /**
     * Runs an asynchronous call and returns what its callback got: the body, "ok" for a bare
     * Retrofit response, or the LanravoError. Retrofit posts callbacks to the main looper.
     */
    private Object call(Call call) throws Exception {
        AtomicReference<Object> outcome = new AtomicReference<>();
        call.run(new LanravoCallback<Object>(mActivity, false) {
            @Override
            public void success(Object data) {
                // A null body or a bare Retrofit Response maps to "ok", so a non-null outcome
                // always means the callback ran.
                outcome.set(data == null || data instanceof Response ? "ok" : data);
            }

            @Override
            public void failure(LanravoError error) {
                outcome.set(error);
            }
        });
        // Callbacks are posted to the main looper, which Robolectric runs only when idled. The
        // loop idles it every 20 ms until an outcome arrives or 15 seconds pass.
        long end = System.currentTimeMillis() + 15000;
        while (outcome.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails with "no callback" if the time ran out.
        assertNotNull("no callback", outcome.get());
        return outcome.get();
    }
}
