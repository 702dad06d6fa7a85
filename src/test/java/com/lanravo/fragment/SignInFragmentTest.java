/*
 * Drives the sign-in screen under Robolectric against a local server. Every test starts the SDK at
 * home with one registered account. typeAndSignIn then opens sign-in through the JS module, fills
 * both fields and taps the button, and each test waits for the server's answer before checking the
 * result. A successful sign-in is judged by the next activity started, the stored user id, the
 * credential kept by AccountAuthController and the requests the server recorded. A failed one is
 * judged by the error dialog found by its tag. setUp and tearDown give every test a new session.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.SignInErrorDialog;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.SdkTestEnv;
import com.lanravo.testing.StandInAccounts;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The sign-in screen JS opens from the home screen (LanravoModule.launchSignIn): a player types the
 * username or e-mail and password of an account that exists on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFragmentTest {
    /**
     * Session with the running SDK and its server, opened in setUp and stopped in tearDown for
     * each test.
     */
    private SdkSession sdk;
    /**
     * Server-side id of the account the tests sign in as, compared with the stored user's id after
     * a successful sign-in.
     */
    private String aliceId;

    @Before
    public void setUp() throws Exception {
        sdk = SdkSession.launchToHome();
        // Registers the account on the server before any test types its credentials; the two tests
        // that expect success use this same password.
        aliceId = StandInAccounts.createPlayer(sdk.server, "alice", "alice@example.com", "secret1");
    }

    @After
    public void tearDown() {
        sdk.stop();
    }

    @Test
    public void signInWithEmailAndPasswordStoresTheAccountAndOpensHome() {
        // Id of the anonymous player at home, taken before sign-in so the archive request can be
        // matched against it afterwards.
        String anonymousId = LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).getUser().getId();
        typeAndSignIn("alice@example.com", "secret1");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The answer arrives asynchronously, so the test polls until some activity start is
        // recorded, for up to twenty seconds; peek leaves the intent queued for the get below.
        SdkTestEnv.runUntil(() -> app.peekNextStartedActivity() != null, Duration.ofSeconds(20));

        Intent toHome = app.getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        // The extra's default is false, so a missing login flag fails this assertion just as a
        // false one would.
        assertTrue(toHome.getBooleanExtra("USER_DID_LOGIN", false));
        assertEquals(aliceId, LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).getUser().getId());
        // the account is kept on the device, under its username, for the account picker and SSO
        AccountAuthController accounts = AccountAuthController.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("secret1", accounts.getUserCredential("alice"));
        // the anonymous player it replaces is archived on the server
        assertTrue(sdk.server.requests("PATCH", "/v1/users/" + anonymousId).stream().anyMatch(r ->
                r.path.equals("/v1/users/" + anonymousId) && r.body.contains("\"archive_user\":true")));
    }

    @Test
    public void wrongPasswordShowsTheSignInErrorDialog() {
        // Taken so the test can show that the stored user is still the anonymous one after the
        // rejected attempt.
        String anonymousId = LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).getUser().getId();
        Button signIn = typeAndSignIn("alice", "wrong");
        // A rejected password starts no activity, so the test waits for the error dialog's tag on
        // home's fragment manager instead.
        SdkTestEnv.runUntil(() -> HomeActivity.getHomeActivity().getSupportFragmentManager()
                .findFragmentByTag(SignInErrorDialog.SIGN_IN_ERROR_DIALOG_KEY) != null, Duration.ofSeconds(20));

        assertTrue(HomeActivity.getHomeActivity().getSupportFragmentManager()
                .findFragmentByTag(SignInErrorDialog.SIGN_IN_ERROR_DIALOG_KEY) instanceof SignInErrorDialog);
        // The button must be enabled again after the failure so the player can retry.
        assertTrue(signIn.isEnabled());
        assertEquals(anonymousId, LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).getUser().getId());
        // Nothing is kept on the device for the account when its password is rejected.
        assertNull(AccountAuthController.getInstance(RuntimeEnvironment.getApplication()).getUserCredential("alice"));
    }

    /** Back from sign-in before the server answers: the sign-in still completes and opens home. */
    @Test
    public void leavingSignInBeforeTheAnswerStillOpensHome() {
        typeAndSignIn("alice", "secret1");
        // Pops sign-in right after the tap, before the response is handled; idling the main looper
        // lets the pop take effect before the wait begins.
        HomeActivity.getHomeActivity().getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        SdkTestEnv.runUntil(() -> app.peekNextStartedActivity() != null, Duration.ofSeconds(20));

        assertEquals(HomeActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertEquals(aliceId, LanravoUserPreferences.instance(RuntimeEnvironment.getApplication()).getUser().getId());
    }

    /**
     * Shared by all three tests; it returns the button so a caller can check its state once the
     * answer has come.
     */
    private Button typeAndSignIn(String usernameOrEmail, String password) {
        // A new module on a new React context is enough to call launchSignIn; idling the main
        // looper runs pending main-thread work before the fragment is looked up.
        new LanravoModule(new ReactApplicationContext(RuntimeEnvironment.getApplication())).launchSignIn();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = HomeActivity.getHomeActivity().getSupportFragmentManager().findFragmentById(R.id.contents_container);
        // Fails at once if the contents container holds anything other than the sign-in screen.
        assertTrue(fragment instanceof SignInFragment);
        ((EditText) fragment.requireView().findViewById(R.id.username_field)).setText(usernameOrEmail);
        ((EditText) fragment.requireView().findViewById(R.id.password_field)).setText(password);
        Button signIn = fragment.requireView().findViewById(R.id.sign_in_button);
        assertNotNull(signIn);
        // Only starts the request; callers wait for its outcome themselves.
        signIn.performClick();
        return signIn;
    }
}
