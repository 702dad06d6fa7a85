/*
 * Lets the user confirm or change their account email and get it verified, then dismisses once the
 * server reports it verified. The send button either patches the user's email, when it is empty or
 * differs from the stored one, or refreshes the user and requests a verification email. Success on
 * either path calls switchToEmailSent, which starts a Timer that re-fetches the user every ten
 * seconds. Before that, polling runs through mEmailPoll, which mUserCallback reposts on the send
 * button. Every fetched user is written to LanravoUserPreferences and read back into mUser. When
 * verified, the target fragment is told through VerifyEmailListener and the dialog closes.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class VerifyEmailDialog extends OverlayDialogFragment {
    /**
     * Poll interval in milliseconds: 10 * 1000 = 10000.
     */
    private static final long TEN_SECONDS = 10 * 1000;

    /**
     * Set only by switchToEmailSent and never cleared; it keeps a second timer task from being
     * scheduled and stops mUserCallback from reposting polls.
     */
    private boolean mEmailSent;

    private LanravoUserPreferences mPrefs;
    /**
     * Replaced by API callbacks and read by the TimerTask on the Timer's own thread; volatile
     * makes each new reference visible to that thread.
     */
    private volatile User mUser;
    private VerifyEmailListener mListener;

    private UserApi mUserApi;

    private EditText mEmailInput;
    private Button mSendButton;
    private Button mOkayButon;

    /**
     * One Timer per dialog. onDestroy cancels it, and java.util.Timer throws IllegalStateException
     * if a cancelled timer is scheduled again.
     */
    private Timer timer = new Timer();

    private TextWatcher mEmailWatcher =  new ViewUtils.TextChangedListener() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mSendButton.setEnabled(Patterns.EMAIL_ADDRESS.matcher(mEmailInput.getText()).matches());
        }
    };

    private View.OnClickListener mSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewUtils.hideKeyboard(mEmailInput);
            // Drops a poll already posted on the button so it does not fire while this request is
            // in flight.
            if (mEmailPoll != null) mSendButton.removeCallbacks(mEmailPoll);
            // The modal stays up until one of the success or failure branches below dismisses it.
            ProgressModalDialog.show(getFragmentManager());

            // If no email is stored or the entered one differs, update the user's email;
            // otherwise send the verification email to the stored address.
            if (mUser.getEmail() == null || mUser.getEmail().length() <= 0 ||
                !TextUtils.equals(mEmailInput.getText(), mUser.getEmail())) {
                // email missing or changed ...

                UserApi.UserPatch patch = new UserApi.UserPatch();
                patch.email = mEmailInput.getText().toString();
                // On success the dialog moves straight to the sent state; the returned user is not
                // written to mPrefs or mUser.
                mUserApi.updateUser(mUser.getId(), patch, new Callback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        ProgressModalDialog.dismiss(getFragmentManager());
                        switchToEmailSent();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ProgressModalDialog.dismiss(getFragmentManager());
                        try {
                            com.lanravo.model.Error e = GeneralAlertDialog.errorFromRetrofitError(error);

                            GeneralAlertDialog gad;

                            // A failure without an error in the body (e.g. no connection) gets the
                            // general alert. Errors tied to the "email" parameter get the email
                            // validation alert; any other error shows the server's message.
                            if (e == null) {
                                gad = GeneralAlertDialog.newInstance(error);
                            } else if (isEmailError(e)) {
                                // the error refers to the email parameter
                                gad = GeneralAlertDialog.newInstance(error, GeneralAlertDialogType.EMAIL_VALIDATION_ERROR);
                            } else {
                                gad = GeneralAlertDialog.newInstance(error, e.message);
                            }

                            // The alert is shown only when newInstance returned one.
                            if (gad != null) {
                                // These static setters configure the alert about to be shown so it
                                // has only an OK button.
                                GeneralAlertDialog.setShowCancelButton(false);
                                GeneralAlertDialog.setShowOkButton(true);
                                gad.show(getActivity().getSupportFragmentManager());
                            }
                        } catch (Exception ex) {
                            // Any exception while building or showing the alert is logged and
                            // swallowed, so the callback does not throw.
                            ContraUtils.log(getClass().getSimpleName(), "e", "Verifying email failed");
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                // email unchanged, send the verification ...

                sendEmailVerification();
            }
        }
    };

    private boolean isEmailError(com.lanravo.model.Error e) {
        // With the constant first, a null param gives false instead of throwing.
        return "email".equals(e.param);
    }

    /**
     * Fetches the user first. If the email is already verified, the listener is notified and the
     * dialog closes without sending anything. Otherwise a verification email is requested.
     */
    private void sendEmailVerification() {
        mUserApi.getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // The user is stored and then read back, so mUser always holds what the
                // preferences hold.
                mPrefs.updateUser(user);
                mUser = mPrefs.getUser();

                if (mUser.isEmailVerified()) {
                    ProgressModalDialog.dismiss(getFragmentManager());
                    if (mListener != null) mListener.onEmailVerified();
                    dismiss();
                } else {
                    mUserApi.sendEmailVerification(mUser.getId(), new UserApi.DummyRequest(),
                            new LanravoCallback<Response>(getActivity()) {
                        @Override
                        public void success(Response userResponse) {
                            ProgressModalDialog.dismiss(getFragmentManager());
                            switchToEmailSent();
                        }

                        @Override
                        public void failure(LanravoError error) {
                            // On failure only the modal is dismissed; the dialog stays in its
                            // current state.
                            ProgressModalDialog.dismiss(getFragmentManager());
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressModalDialog.dismiss(getFragmentManager());
            }
        });
    }

    private void switchToEmailSent() {
        // Repeated successes, such as resend taps, return here, so only one timer task is ever
        // scheduled.
        if (mEmailSent) return;

        mEmailSent = true;
        mSendButton.setText(R.string.skz_verify_email_resend);
        mOkayButon.setVisibility(View.VISIBLE);

        // Runs at once (delay 0) and then every ten seconds with fixed delay. Each run issues
        // getUser from the Timer thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mUser.isEmailVerified()) {
                    // Stops this task and the whole timer once verification is seen; purge drops
                    // the cancelled task from the queue.
                    cancel();
                    timer.cancel();
                    timer.purge();
                } else {
                    mEmailPoll.run();
                }
            }
        }, 0, TEN_SECONDS);
    }

    /**
     * Issues one fetch per run; any rescheduling is left to mUserCallback or the timer.
     */
    private Runnable mEmailPoll = new Runnable() {
        @Override
        public void run() {
            mUserApi.getUser(mUserCallback);
        }
    };

    private Callback<User> mUserCallback = new Callback<User>() {
        @Override
        public void success(User user, Response response) {
            mPrefs.updateUser(user);
            mUser = mPrefs.getUser();
            if (mUser.isEmailVerified()) {
                if (mListener != null) mListener.onEmailVerified();
                dismiss();
            } else if (!mEmailSent) {
                mSendButton.postDelayed(mEmailPoll, TEN_SECONDS);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // A failed fetch is always retried after ten seconds, even once the timer is running.
            mSendButton.postDelayed(mEmailPoll, TEN_SECONDS);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = LanravoUserPreferences.instance(getActivity());
        mUser = mPrefs.getUser();
        mUserApi = LanravoApplicationDelegate.getApiClient().user();
        // Polling starts before the view exists, so a user who is already verified is reported and
        // dismissed.
        mEmailPoll.run();

        // The listener is set only when the target fragment implements VerifyEmailListener;
        // otherwise verification is not reported.
        if (getTargetFragment() instanceof VerifyEmailListener) {
            mListener = (VerifyEmailListener) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setFullscreen(true);
        View content = inflater.inflate(R.layout.skz_fragment_verify_email, container, false);

        mEmailInput = (EditText) byId(content, R.id.skz_verify_email_input);
        mEmailInput.addTextChangedListener(mEmailWatcher);

        mSendButton = (Button) byIdWithClick(content, R.id.skz_verify_email_send, mSendListener);

        // The OK button, made visible by switchToEmailSent, just closes the dialog.
        mOkayButon = (Button) byIdWithClick(content, R.id.skz_verify_email_ok, v -> dismiss());

        // is there a current email?
        if (mUser.getEmail() != null) {
            // if there is, prefill the input with it
            mEmailInput.setText(mUser.getEmail());
        } else {
            // else disable the send button (empty email)
            mSendButton.setEnabled(false);
        }

        return content;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only posted polls stop here; the Timer keeps running while paused.
        mSendButton.removeCallbacks(mEmailPoll);
    }

    @Override
    public void onResume() {
        super.onResume();

        // After an email was sent, a pending poll is dropped and the user is checked at once
        // instead of after up to ten seconds.
        if (mEmailSent) {
            mSendButton.removeCallbacks(mEmailPoll);
            mEmailPoll.run();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the timer thread so no further fetches are issued after destruction.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Implemented by the target fragment; called just before the dialog dismisses itself once the
     * email is verified.
     */
    public interface VerifyEmailListener {
        void onEmailVerified();
    }
}
