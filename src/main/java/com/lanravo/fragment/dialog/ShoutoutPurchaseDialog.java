/*
 * Confirms the purchase of one shoutout, which is passed as a Parcelable argument and read in
 * onCreateDialog to build the title from its text and the prompt from its price. onAttach gets the
 * user API client, the stored user and, if the target fragment implements ShoutoutListener, the
 * listener. The confirm button tracks an event and sends a purchase request, and on success the
 * returned shoutout goes to the listener. The cancel button only tracks an event, and the dialog
 * is cancelable.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.Shoutout;
import com.lanravo.model.User;
import com.lanravo.shoutout.ShoutoutListener;
import com.lanravo.storage.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.LanravoError;

public class ShoutoutPurchaseDialog extends DialogFragment {

    public static final String SHOUTOUT_PURCHASE_DIALOG_KEY = "shoutout_purchase_dialog";

    private static final String ARG_SHOUTOUT = ".shoutout";

    private Shoutout mShoutout;
    private ShoutoutListener mListener;
    private UserApi mUserApi;
    private User mUser;

    /**
     * A new callback is built for each purchase and bound to the current activity. Success reaches
     * the listener only if one was found in onAttach.
     */
    private Callback<Shoutout> getPurchaseCallback() {
        return new LanravoCallback<Shoutout>(getActivity()) {
            @Override
            public void success(Shoutout shoutout) {
                if (mListener != null) {
                    mListener.onShoutoutPicked(shoutout);
                }
            }

            @Override
            public void failure(LanravoError lanravoError) {
                // nop
            }
        };
    }

    public static ShoutoutPurchaseDialog newInstance(Shoutout shoutout) {
        ShoutoutPurchaseDialog fragment = new ShoutoutPurchaseDialog();
        Bundle args = new Bundle();
        // The bundle is attached before the shoutout is put into it. This still works because the
        // fragment holds the same Bundle object.
        fragment.setArguments(args);
        args.putParcelable(ARG_SHOUTOUT, shoutout);
        return fragment;
    }

    public ShoutoutPurchaseDialog() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mUserApi = LanravoApplicationDelegate.getApiClient().user();
        mUser = LanravoUserPreferences.instance(activity).getUser();

        // A null target fails instanceof, and then a successful purchase notifies no one.
        if (getTargetFragment() instanceof ShoutoutListener) {
            mListener = (ShoutoutListener) getTargetFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must run before the title and prompt are built, because both read mShoutout.
        mShoutout = getArguments().getParcelable(ARG_SHOUTOUT);

        String title = getString(R.string.skz_shoutout_purchase_title, mShoutout.getText());
        String prompt = getString(R.string.skz_shoutout_purchase_prompt, mShoutout.getPrice());

        return new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setMessage(prompt)
            .setNegativeButton(R.string.skz_sign_in_forgot_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("PROFILE_PURCHASE_SHOUTOUT_CANCEL");
                }
            })
            .setPositiveButton(R.string.skz_shoutout_purchase, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("PROFILE_PURCHASE_SHOUTOUT_FINISH");
                    // Uses the user captured in onAttach and a purchase body from
                    // Shoutout.createBuyShoutOut(). The result arrives asynchronously through the
                    // callback.
                    mUserApi.purchaseShoutout(mUser.getId(), mShoutout.getId(), Shoutout.createBuyShoutOut(), getPurchaseCallback());
                }
            })
            .create();
    }

}
