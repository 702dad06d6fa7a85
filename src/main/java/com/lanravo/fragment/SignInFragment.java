/*
 * Shows a full-screen sign-in dialog that submits the typed username and password. On success it
 * loads the user, updates the device account and opens HomeActivity. onAttach sets the
 * preferences, API client and login helper that the click handler uses later, so those fields are
 * ready only after attach. A successful login goes through loginWithAnonymousArchival, then
 * checkDeferredFriendTournament, then getUser, whose callback from mUserCallback stores the user
 * and navigates. The flow state passed to newInstance decides, in onDestroyView, whether the
 * listener set by setListener is told that the screen closed.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.safedk.android.utils.Logger;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SignInErrorDialog;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LoginUtil;
import com.squareup.picasso.Picasso;

import retrofit.LanravoError;
import retrofit.client.Response;

public class SignInFragment extends OverlayDialogFragment {

  private static final String TAG = SignInFragment.class.getSimpleName();
  /**
   * Bundle key that newInstance writes the flow state under and onCreate reads it back from.
   */
  private static final String FTUEStateKey = SignInFragment.class.getClass().getSimpleName() + ".FTUEState";
  public static final String CLEAR_USER_CACHE = "ClearUserCache";
  /**
   * Name of the flow state that opened this screen; it stays null when the fragment is created
   * through show() or when the bundle has no key.
   */
  private String prevState = null;
  /**
   * Cleared after a successful sign-in, so closing the view afterwards does not call it.
   */
  private OnViewDestroyListener handleSignInScreenBackListener = null;
  EditText mUsername;
  EditText mPassword;
  private LoginUtil mLoginUtil;
  private ApiClient mApi;
  private UserApi mUserApi;
  private LanravoUserPreferences mPrefs;
  private AccountAuthController mAccountController;
  /**
   * Password from the latest click, kept so mUserCallback can store it on the device account once
   * the user is fetched.
   */
  private String mSignInPassword;

  /**
   * Use newInstance factory method instead of the Constructor.
   */
  public static SignInFragment newInstance(FTUEFragment.FTUEState prevState) {

    // Each listed state is stored under its constant name, matching the strings compared in
    // onDestroyView; any other state leaves the bundle empty and prevState null.
    Bundle args = new Bundle();
    switch (prevState) {
      case INITIALIZED:
        args.putString(FTUEStateKey, "INITIALIZED");
        break;
      case SHOWING_SLIDES:
        args.putString(FTUEStateKey, "SHOWING_SLIDES");
        break;
      case EDITING_AVATAR:
        args.putString(FTUEStateKey, "EDITING_AVATAR");
        break;
      case SIGN_IN_EXISTING:
        args.putString(FTUEStateKey, "SIGN_IN_EXISTING");
        break;
      default:
        break;
    }
    SignInFragment fragment = new SignInFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Lifecycle methods
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The click handler and mUserCallback both use these services, so they must be set before
    // onCreateView runs.
    mPrefs = LanravoUserPreferences.instance(activity);
    mApi = LanravoApplicationDelegate.getApiClient();
    mUserApi = mApi.user();
    mLoginUtil = LoginUtil.getInstance(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mAccountController = AccountAuthController.getInstance(getActivity());
    // If either check fails, prevState stays null, and onDestroyView then skips the listener call.
    if(getArguments() != null) {
      if(getArguments().getString(FTUEStateKey) != null) {
        prevState = getArguments().getString(FTUEStateKey);
      }
    }
  }

  /**
   * Creates the fragment without arguments, so prevState is null and onDestroyView never calls the
   * listener for this instance; a null manager shows nothing.
   */
  public static void show(FragmentManager fragmentManager) {
    if (fragmentManager != null) {
      SignInFragment signInFragment = new SignInFragment();
      signInFragment.show(fragmentManager, TAG);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    super.onCreateView(inflater, container, savedInstanceState);
    final FragmentActivity activity = getActivity();
    final FragmentManager fragmentManager = getFragmentManager();

    setFullscreen(true);
    View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

    ImageView background = (ImageView) byId(view, R.id.skz_sign_in_bg);
    Picasso.get().load(R.drawable.bg_app).fit().into(background);

    mUsername = (EditText) byId(view, R.id.username_field);
    mPassword = (EditText) byId(view, R.id.password_field);
    final Button signInButton = (Button) byId(view, R.id.sign_in_button);
    TextView forgotPasswordButton = (TextView) byId(view, R.id.sign_in_forgot_password);
    // OR-ing adds the underline flag while keeping the paint flags already set.
    forgotPasswordButton.getPaint().setFlags(forgotPasswordButton.getPaint().getFlags() |
            Paint.UNDERLINE_TEXT_FLAG);
    TextView tosButton = (TextView) byId(view, R.id.sign_in_terms_of_service);

    signInButton.setOnClickListener(v -> {
      final String username = mUsername.getText().toString();
      String password = mPassword.getText().toString();
      mSignInPassword = password;

      // Disabled so repeated taps cannot send parallel logins; only the failure path below enables
      // it again.
      signInButton.setEnabled(false);

      ContraUtils.log("SignInFragment", "d", "Logging into user from SignInFragment");
      mLoginUtil.loginWithAnonymousArchival(username, password, getActivity(), true, false, new LanravoCallback<Activity>(activity, false, false) {
        @Override
        public void failure(LanravoError error) {
          ContraUtils.log("SignInFragment", "d", "Failed to validate credentials, displaying error modal.");

          // When the response marks the app as disabled, the handler returns early, skipping the
          // error dialog and leaving the button disabled.
          if (LoginUtil.checkAppDisabled(error.getResponse()))
            return;

          SignInErrorDialog.newInstance().show(fragmentManager, "sign_in_error_dialog");
          signInButton.setEnabled(true);
        }

        @Override
        public void success(Activity s) {
          AccountAuthController.getInstance(activity).clearPendingAccount(activity);
          mLoginUtil.checkDeferredFriendTournament(new Runnable() {
            @Override
            public void run() {
              // The clear-cache event is sent only when a home screen instance exists.
              if (HomeActivity.getHomeActivity() != null)
                HomeActivity.emitRCTDeviceEvent(CLEAR_USER_CACHE);
              // Clearing here stops onDestroyView from calling the listener once sign-in has
              // succeeded.
              handleSignInScreenBackListener = null;
              // The local database is cleared only when a different user was stored; the
              // comparison is case-sensitive, so a stored "Sam" and a typed "sam" count as
              // different.
              if(mPrefs.getUser() != null && !mPrefs.getUser().getUsername().equals(username))
                LanravoDBHelper.getInstance(activity).clearDBOnExists();
              // The flow continues in mUserCallback, which stores the fetched user and navigates.
              mUserApi.getUser(mUserCallback(activity));
              HomeActivity.setUserDidJustSignIn(true);
            }
          });
        }
      });
    });
    forgotPasswordButton.setOnClickListener(v-> {
      ForgotLoginDialog.newInstance().show(fragmentManager,
              "forgot_login_dialog");
    });
    tosButton.setOnClickListener(v-> {
      Intent intent = new Intent(Intent.ACTION_VIEW,
              Uri.parse(getString(R.string.skz_legal_url)));
      try {
        safedk_DialogFragment_startActivity_0251cb431c6f9594189c235686e2cb6e(this, intent);
      } catch (ActivityNotFoundException e) {
        // No app can view the URL; the screen stays as it is.
      }
    });

    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Forces the keyboard open as the form appears; mUserCallback toggles it again after sign-in.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    return view;
  }

  @Override
  public void onDestroyView() {
    // Example: "INITIALIZED" or "SIGN_IN_EXISTING" with a listener still set calls it;
    // "SHOWING_SLIDES", "EDITING_AVATAR" or null skip it.
    if (prevState != null && !prevState.equals("SHOWING_SLIDES") && !prevState.equals("EDITING_AVATAR")) {
      if (handleSignInScreenBackListener != null)
        handleSignInScreenBackListener.onViewDestroyListener();
    }
    super.onDestroyView();
  }

  public interface OnViewDestroyListener {
    void onViewDestroyListener();
  }

  /**
   * Registers the listener that onDestroyView may call; a later successful sign-in clears it.
   */
  public void setListener(OnViewDestroyListener listener) {
    this.handleSignInScreenBackListener = listener;
  }

  // Logs the call and starts the activity unless the intent is null
  public static void safedk_DialogFragment_startActivity_0251cb431c6f9594189c235686e2cb6e(DialogFragment fragment,
                                                                                          Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/DialogFragment;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    fragment.startActivity(intent);
  }

  /*
    Callback
   */
  private LanravoCallback<User> mUserCallback(final FragmentActivity activity) {

    // The manager is captured when the callback is built and is used by the failure dialog.
    final FragmentManager fragmentManager = getFragmentManager();
    return new LanravoCallback<User>(activity, false, false) {
      @Override
      public void success(User user) {
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("SIGN_IN_SUCCESS");
        LanravoApplicationDelegate.getCognitoTrackManager().addDependentAttributes();
        LanravoPreferences.instance(SignInFragment.this.getContext()).setShouldForceSaveAccount(false);
        // The fetched user is stored before the checkin and navigation steps below.
        mPrefs.updateUser(user);

        // The checkin result is only logged, and the navigation below does not wait for it.
        mUserApi.userCheckin(user.getId(), new UserApi.DummyRequest(),
            new LanravoCallback<Response>(activity) {
              @Override
              public void success(Response response) {
                ContraUtils.log(getClass().getSimpleName(), "i", "getUserCheckin success");
              }

              @Override
              public void failure(LanravoError error) {
                ContraUtils.log(getClass().getSimpleName(), "e", "getUserCheckin failure");
              }
            });

        // Records that the tutorial and first-run flow are done for this signed-in user.
        LanravoUserPreferences.instance(activity).setSeenMainTutorial(true);
        LanravoUserPreferences.instance(activity).setFirstLaunch(false);
        LanravoUserPreferences.instance(activity).setHasSeenFTUE(true);

        // Without an activity, both the account update and the navigation are skipped.
        if (activity != null) {
          final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

          Intent intent = new Intent(activity, HomeActivity.class);
          intent.putExtra("USER_DID_LOGIN", true);

          // The device account password is the one used for this sign-in: an existing account
          // gets it updated, otherwise a new account is added with it.
          String password = mSignInPassword;
          // The lookup uses the username returned by the server, which may differ from the typed
          // text, for example in letter case.
          if (mAccountController.isAccountValid(user.getUsername())) {
            ContraUtils.log("Account", "i", "Account exists on sign in, update password");
            mAccountController.updateAccountPassword(user.getUsername(), password);
          } else {
            ContraUtils.log("Account", "i", "Account does not exist on sign in, create");
            mAccountController.addAccount(user, password);
          }

          // A welcome or home host is finished before a new HomeActivity with USER_DID_LOGIN
          // starts; any other host stays behind it.
          if(activity instanceof WelcomeActivity || activity instanceof HomeActivity)
            activity.finish();
          activity.startActivity(intent);
        }
      }

      @Override
      public void failure(LanravoError lanravoError) {
        // Shows a generic error dialog built from the error; the sign-in button is not enabled
        // again on this path.
        GeneralAlertDialog.newInstance(lanravoError, R.string.skz_friendly_error_msg, false, true).show(fragmentManager);
      }
    };
  }
}
