/*
 * Shows an error dialog whose text comes from a server error body, a Retrofit failure, or plain
 * strings and string resource ids. The static factory methods put the title, message and button
 * text into the fragment's argument Bundle. Button visibility, the exclamation image flag and the
 * listener are kept in static fields shared by every instance, so they must be set before
 * onCreateDialog runs for the dialog they should affect. onCreateDialog reads both sources, wires
 * the buttons to the static listener and then clears the retry flag. Overloads that take a
 * RetrofitError record a tracking event before they delegate, and show() replaces any dialog
 * already added under TAG.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.Error;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.io.InputStreamReader;
import java.util.HashMap;

import retrofit.RetrofitError;

public class GeneralAlertDialog extends DialogFragment {

    /**
     * Fragment tag used by show() both to find a previous dialog and to add this one.
     */
    public static final String TAG = GeneralAlertDialog.class.getName();
    /**
     * Bundle keys come in pairs: the plain key holds a literal string and the ID key holds a
     * resource id. onCreateDialog prefers the string key when both are present.
     */
    private static final String ARG_BUTTON = ".button";
    private static final String ARG_BUTTON_ID = ".buttonID";
    private static final String ARG_MESSAGE = ".message";
    private static final String ARG_MESSAGE_ID = ".messageID";
    private static final String ARG_TITLE = ".title";
    private static final String ARG_TITLE_ID = ".titleID";

    /**
     * Static, so a value set for one dialog carries over to every later one until it is changed
     * again. False hides the cancel button.
     */
    private static boolean allowCancel = true;
    /**
     * Shared by all instances and never cleared here, so a listener set for one dialog also
     * receives clicks from later dialogs.
     */
    private static NoticeDialogListener mListener;
    /**
     * Starts false and is set by several single-message factories. Dialogs created afterwards
     * inherit the last value.
     */
    private static boolean mShowExclamator;
    /**
     * When true, onCreateDialog swaps the retry button for the OK button.
     */
    private static boolean showOkButton;
    /**
     * Reset to false at the end of onCreateDialog and on cancel or OK clicks, so it only applies
     * to the next dialog created.
     */
    private static boolean showRetryButton;
    private boolean showCancelButton = true;
    /**
     * Used only when showOkButton is true; otherwise the layout's own OK label stays.
     */
    private String mOkButtonText = null;

    /**
     * Parses the response body as a JSON array of Error with Gson and returns the first element.
     * It returns null for an empty array ("[]" gives length 0), a null parse result, or any
     * exception, such as a NETWORK failure with no response, where getResponse() throws and the
     * catch absorbs it.
     */
    public static Error errorFromRetrofitError(RetrofitError retrofitError) {
        try {
            Error[] errors = Lanravo.GSON.fromJson(new InputStreamReader(retrofitError.getResponse().getBody().in()), Error[].class);
            if (errors != null && errors.length > 0)
                return errors[0];
        }
        catch (Exception e) {
            // The failure is only logged, and control falls through to return null.
            ContraUtils.log(GeneralAlertDialog.class.getSimpleName(), "e", "Error reading retrofitError");
        }
        return null;
    }

    /**
     * Picks the dialog from the error. If the body parses, the server's message is used. NETWORK
     * and UNEXPECTED failures use the HTTP_CONNECTION_ERROR type, and that overload also calls
     * trackErrorWithAWS. Any other kind becomes a titled dialog.
     */
    public static GeneralAlertDialog newInstance(RetrofitError retrofitError) {
        Error error = errorFromRetrofitError(retrofitError);
        trackErrorWithAWS(retrofitError);
        if (error != null) {
            return newInstance(error.message);
        } else {
            if(retrofitError.getKind() == RetrofitError.Kind.NETWORK ||
                    retrofitError.getKind() == RetrofitError.Kind.UNEXPECTED){
                return newInstance(retrofitError, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
            }
            else {
                // The title is the kind's name plus " ERROR:"; for example, kind HTTP gives "HTTP
                // ERROR:". A null button means no ARG_BUTTON is stored.
                return newInstance(retrofitError.getKind() + " ERROR:", retrofitError.getMessage(),
                        null);
            }
        }
    }

    public static void setListener(NoticeDialogListener mListener) {
        GeneralAlertDialog.mListener = mListener;
    }

    /**
     * Sets allowCancel, not the instance field showCancelButton, despite the method name.
     */
    public static void setShowCancelButton(boolean allowCancel) {
        GeneralAlertDialog.allowCancel = allowCancel;
    }

    public static void setShowOkButton(boolean showOkButton) {
        GeneralAlertDialog.showOkButton = showOkButton;
    }

    public static void setShowRetryButton(boolean showRetryButton) {
        GeneralAlertDialog.showRetryButton = showRetryButton;
    }

    /**
     * Records an "SDK_DISPLAYED_ERROR" event whose "result" property is the error's toString().
     */
    private static void trackErrorWithAWS(RetrofitError retrofitError) {
        HashMap<String, String> customProperties = new HashMap<>();
        customProperties.put("result", retrofitError.toString());
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("SDK_DISPLAYED_ERROR", customProperties, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because it's going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_general_error_message, null);
        // All views are looked up in the freshly inflated layout, so their starting visibility
        // comes from that layout.
        TextView messageTitle = (TextView) ViewUtils.byId(dialogView, R.id.skz_error_title);
        TextView messageText = (TextView) ViewUtils.byId(dialogView, R.id.skz_error_text);
        Button cancelButton = (Button) ViewUtils.byId(dialogView, R.id.skz_error_button_cancel);
        Button retryButton = (Button) ViewUtils.byId(dialogView, R.id.skz_error_button_retry);
        Button okButton = (Button) ViewUtils.byId(dialogView, R.id.skz_error_button_ok);

        if (!allowCancel) {
            cancelButton.setVisibility(View.GONE);
        }
        // OK mode hides retry and shows OK. A custom OK label is applied only on this path.
        if (showOkButton) {
            if (mOkButtonText != null)
                okButton.setText(mOkButtonText);
            retryButton.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
        }
        // This runs after the OK block, so when both flags are true the retry button becomes
        // visible again next to OK.
        if (showRetryButton) {
            retryButton.setVisibility(View.VISIBLE);
        }

        ImageView image_view = (ImageView) ViewUtils.byId(dialogView, R.id.skz_error_exclamatory_image);
        // Loaded through Picasso with fit(); otherwise the image view is removed from the layout.
        if (mShowExclamator) {
            Picasso.get().load(R.drawable.exclamatory_mark).fit().into(image_view);
        }
        else {
            image_view.setVisibility(View.GONE);
        }

        // Relies on arguments set by a factory; a dialog built by the plain constructor has no
        // Bundle to read.
        Bundle args = getArguments();
        // A string title wins over a resource id. With neither, the title view is hidden.
        if (args.containsKey(ARG_TITLE)) {
            messageTitle.setText(args.getString(ARG_TITLE));
            // The title view's id is replaced when the title matches this particular string
            // resource.
            if (args.getString(ARG_TITLE).equals(this.getString(R.string.skz_shoutout_not_enough_z))) {
                messageTitle.setId(R.id.Not_Enough_Z);
            }
        } else if (args.containsKey(ARG_TITLE_ID)) {
            messageTitle.setText(args.getInt(ARG_TITLE_ID));
        } else {
            messageTitle.setVisibility(View.GONE);
        }

        // A string message wins over a resource id. newInstance(String) stores even a null
        // message, so containsKey is true and the text is set to null.
        if (args.containsKey(ARG_MESSAGE)) {
            messageText.setText(args.getString(ARG_MESSAGE));
            // The comparison calls equals on the resource string, so a null message cannot throw
            // here. When it matches, the whole dialog view gets this id.
            if (this.getString(R.string.skz_passwords_do_not_match).equals(args.getString(ARG_MESSAGE))) {
                dialogView.setId(R.id.password_error_modal);
            }
        } else if (args.containsKey(ARG_MESSAGE_ID)) {
            messageText.setText(args.getInt(ARG_MESSAGE_ID));
        }

        // The button label always goes on the retry button. Only the resource-id path also forces
        // the button visible and drops its transformation method, so the text shows exactly as
        // written instead of, for example, all caps.
        if (args.containsKey(ARG_BUTTON)) {
            retryButton.setText(args.getString(ARG_BUTTON));
        } else if (args.containsKey(ARG_BUTTON_ID)) {
            retryButton.setTransformationMethod(null);
            retryButton.setText(args.getInt(ARG_BUTTON_ID));
            retryButton.setVisibility(View.VISIBLE);
        }

        // A second, per-instance check that can hide cancel on top of the static allowCancel.
        if (!showCancelButton) {
            cancelButton.setVisibility(View.GONE);
        }

        // Retry reports a positive click, then dismisses the dialog if it still exists.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onDialogPositiveClick(GeneralAlertDialog.this);
                if ((getDialog() != null)) {
                    getDialog().dismiss();
                }
            }
        });

        // Cancel reports a negative click, dismisses, and clears the shared retry flag.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onDialogNegativeClick(GeneralAlertDialog.this);
                if ((getDialog() != null)) {
                    getDialog().dismiss();
                }
                setShowRetryButton(false);
            }
        });

        // OK reports the same positive callback as retry, so a listener cannot tell the two apart.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onDialogPositiveClick(GeneralAlertDialog.this);
                if ((getDialog() != null)) {
                    getDialog().dismiss();
                }
                setShowRetryButton(false);
            }
        });

        builder.setView(dialogView);
        Dialog dialog = builder.create();
        // A tap outside the dialog does not close it; only the buttons or a back press do.
        dialog.setCanceledOnTouchOutside(false);
        // Clears the retry flag once this dialog has read it. allowCancel, showOkButton and
        // mShowExclamator are not reset.
        setShowRetryButton(false);
        return dialog;
    }

    /**
     * Must be called before the dialog is created, and takes effect only when showOkButton is
     * true.
     */
    public void setOkButtonText(String okButtonText) {
        mOkButtonText = okButtonText;
    }

    /**
     * Returns silently when there is no usable manager. Otherwise it dismisses any dialog already
     * tagged TAG, so only one is added under that tag. commitAllowingStateLoss lets the add go
     * through after state is saved, and any IllegalStateException from the transaction is logged
     * rather than thrown.
     */
    public void show(FragmentManager fragmentManager) {
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            ContraUtils.log(this.getClass().getSimpleName(), "w", "FragmentManager == null, cannot show GeneralAlertDialog!");
            return;
        }
        Fragment dialog = fragmentManager.findFragmentByTag(TAG);
        if (dialog != null && dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismiss();
        }
        try {
            fragmentManager.beginTransaction().add(this, TAG).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            ContraUtils.log(this.getClass().getSimpleName(), "w", e, "FragmentManager == null, cannot show GeneralAlertDialog!");
        }

    }

    /**
     * This is our base definition for a NoticeDialog, derived by any class
     * using this dialog as a way to communicate with them.
     */
    public interface NoticeDialogListener {
        /**
         * Called by both the retry and OK buttons.
         */
        public void onDialogPositiveClick(DialogFragment dialog);

        /**
         * Called by the cancel button.
         */
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * A null type leaves the message id at 0 and leaves the button flags untouched. Otherwise the
     * type supplies the message and the cancel and OK flags. The single-id factory it calls also
     * turns the exclamation image on.
     */
    public static GeneralAlertDialog newInstance(RetrofitError retrofitError, GeneralAlertDialogType alertDialogType) {
        trackErrorWithAWS(retrofitError);
        int errorMessageResourceId = 0;
        if (alertDialogType != null) {
            errorMessageResourceId = alertDialogType.getErrorMessage();
            allowCancel = alertDialogType.isShowCancel();
            showOkButton = alertDialogType.isShowOk();
        }
        return newInstance(errorMessageResourceId);
    }

    /**
     * Stores the listener statically before delegating, and both this method and the delegate
     * record the tracking event.
     */
    public static GeneralAlertDialog newInstance(RetrofitError retrofitError, GeneralAlertDialogType alertDialogType, NoticeDialogListener listener) {
        mListener = listener;
        trackErrorWithAWS(retrofitError);
        return newInstance(retrofitError, alertDialogType);
    }

    public static GeneralAlertDialog newInstance(RetrofitError retrofitError, int titleResourceId, int errorMessageResourceId, int buttonResourceId) {
        trackErrorWithAWS(retrofitError);
        return newInstance(titleResourceId, errorMessageResourceId, buttonResourceId);
    }

    /**
     * Title and button ids of 0 or less are skipped, but the message id is always stored. For
     * example, (0, R.string.x, 0) stores only the message, so the title is hidden and the retry
     * label stays as the layout has it.
     */
    public static GeneralAlertDialog newInstance(int titleResourceId, int errorMessageResourceId, int buttonResourceId) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        if (titleResourceId > 0) {
            args.putInt(ARG_TITLE_ID, titleResourceId);
        }
        args.putInt(ARG_MESSAGE_ID, errorMessageResourceId);
        if (buttonResourceId > 0) {
            args.putInt(ARG_BUTTON_ID, buttonResourceId);
        }
        return dialog;
    }

    public static GeneralAlertDialog newInstance(RetrofitError retrofitError, String title, String errorMessage, String button) {
        trackErrorWithAWS(retrofitError);
        return newInstance(title, errorMessage, button);
    }

    /**
     * Null title and button are omitted, but the message is stored even when null.
     */
    public static GeneralAlertDialog newInstance(String title, String errorMessage, String button) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        if (title != null) {
            args.putString(ARG_TITLE, title);
        }
        args.putString(ARG_MESSAGE, errorMessage);

        if (button != null) {
            args.putString(ARG_BUTTON, button);
        }
        return dialog;
    }

    public static GeneralAlertDialog newInstance(RetrofitError retrofitError, int errorMessageResourceId) {
        trackErrorWithAWS(retrofitError);
        return newInstance(errorMessageResourceId);
    }

    /**
     * Turns the exclamation image on but leaves every button flag as the last caller set it.
     */
    public static GeneralAlertDialog newInstance(int errorMessageResourceId) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        args.putInt(ARG_MESSAGE_ID, errorMessageResourceId);
        mShowExclamator = true;
        return dialog;
    }

    public static GeneralAlertDialog newInstance(RetrofitError retrofitError, int errorMessageResourceId, boolean allowCancelButton, boolean allowOkButton) {
        trackErrorWithAWS(retrofitError);
        return newInstance(errorMessageResourceId, allowCancelButton, allowOkButton);
    }

    /**
     * Delegates with the exclamation image shown.
     */
    public static GeneralAlertDialog newInstance(int errorMessageResourceId, boolean allowCancelButton, boolean allowOkButton) {
        return newInstance(errorMessageResourceId, allowCancelButton, allowOkButton, true);
    }

    public static GeneralAlertDialog newInstance(RetrofitError retrofitError, int errorMessageResourceId, boolean allowCancelButton, boolean allowOkButton, boolean showExclamator) {
        trackErrorWithAWS(retrofitError);
        return newInstance(errorMessageResourceId, allowCancelButton, allowOkButton, showExclamator);
    }

    /**
     * Sets the cancel, OK and image flags together, so dialogs created after this one inherit all
     * three.
     */
    public static GeneralAlertDialog newInstance(int errorMessageResourceId, boolean allowCancelButton, boolean allowOkButton, boolean showExclamator) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        allowCancel = allowCancelButton;
        showOkButton = allowOkButton;
        args.putInt(ARG_MESSAGE_ID, errorMessageResourceId);
        mShowExclamator = showExclamator;
        return dialog;
    }

    public static GeneralAlertDialog newInstance(RetrofitError retrofitError, String errorMessage, boolean allowCancelButton, boolean allowOkButton) {
        trackErrorWithAWS(retrofitError);
        return newInstance(errorMessage, allowCancelButton, allowOkButton);
    }

    /**
     * String-message counterpart of the resource-id version above; it always shows the exclamation
     * image.
     */
    public static GeneralAlertDialog newInstance(String errorMessage, boolean allowCancelButton, boolean allowOkButton) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        allowCancel = allowCancelButton;
        showOkButton = allowOkButton;
        args.putString(ARG_MESSAGE, errorMessage);
        mShowExclamator = true;
        return dialog;
    }

    public static GeneralAlertDialog newInstance(RetrofitError retrofitError, int errorMessageResourceId, boolean allowCancelButton, boolean allowOkButton, NoticeDialogListener listener) {
        trackErrorWithAWS(retrofitError);
        return newInstance(errorMessageResourceId, allowCancelButton, allowOkButton, listener);
    }

    /**
     * The third flag controls the retry button, not OK. showOkButton and mShowExclamator keep
     * their previous values.
     */
    public static GeneralAlertDialog newInstance(int errorMessageResourceId, boolean allowCancelButton, boolean allowRetryButton, NoticeDialogListener listener) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        allowCancel = allowCancelButton;
        setShowRetryButton(allowRetryButton);
        setListener(listener);
        args.putInt(ARG_MESSAGE_ID, errorMessageResourceId);
        return dialog;
    }

    /**
     * Logs a marker line before tracking and delegating.
     */
    public static GeneralAlertDialog newInstance(RetrofitError retrofitError, String errorMessage) {
        ContraUtils.log("***", "e", "error dialog on android triggered");
        trackErrorWithAWS(retrofitError);
        return newInstance(errorMessage);
    }

    /**
     * Changes no button flags, so they keep whatever values earlier calls left.
     */
    public static GeneralAlertDialog newInstance(String errorMessage) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        args.putString(ARG_MESSAGE, errorMessage);
        mShowExclamator = true;
        return dialog;
    }

}
