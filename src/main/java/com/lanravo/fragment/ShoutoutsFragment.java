/*
 * Shoutout picker screen: it loads the user's profile header and shoutout list in parallel, then
 * lets the user activate an owned shoutout or start buying one. onAttach reads the stored user and
 * UserApi, onActivityCreated fires both requests behind one progress modal, and the
 * mRequestingProfile and mRequestingShoutouts flags let whichever callback finishes last hide that
 * modal. Activating a shoutout goes through onShoutoutPicked, which reloads the list, patches the
 * user, pops this screen and keeps the fragment busy until the patch answers. onResume refreshes
 * mUser so the balance check in onShoutoutClicked uses current data.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ShoutoutPurchaseDialog;
import com.lanravo.model.Device;
import com.lanravo.model.Shoutout;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.shoutout.ShoutoutAdapter;
import com.lanravo.shoutout.ShoutoutDividerItem;
import com.lanravo.shoutout.ShoutoutItem;
import com.lanravo.shoutout.ShoutoutListener;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.ContraUtils;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class ShoutoutsFragment extends RecyclerViewFragment implements ShoutoutListener, BackStackMonitor {

    /**
     * Profile request callback; both branches clear mRequestingProfile first and hide the modal
     * only when the shoutout request is also done.
     */
    private Callback<UserProfile> mProfileCallback = new Callback<UserProfile>() {
        @Override
        public void failure(RetrofitError error) {
            // Cleared as on success, so a shoutout callback finishing later hides the modal.
            mRequestingProfile = false;
            if (!mRequestingShoutouts) {
                hideProgressModal();
            }
            // The modal is handled before this check, so it is hidden even when the screen has
            // gone; the error dialog needs an attached fragment.
            if (!isAdded()) {
                return;
            }
            GeneralAlertDialog
                    .newInstance(error, R.string.skz_friendly_error_msg, false, true)
                    .show(getFragmentManager());
        }

        @Override
        public void success(UserProfile userProfile, Response response) {
            mRequestingProfile = false;
            // Unlike failure, a detached fragment returns here before touching the modal.
            if (!isAdded()) {
                return;
            }
            // initProfile reads mProfile, so it must be stored first.
            mProfile = userProfile;
            
            initProfile();

            if (!mRequestingShoutouts) {
                hideProgressModal();
            }
        }
    };

    private View mRootView;
    private TextView mTaunt;
    private UserProfile mProfile;
    private boolean mRequestingProfile;
    private boolean mRequestingShoutouts;
    private boolean mIsBusy;
    private User mUser;
    private UserApi mUserApi;

    /**
     * A fresh callback per request; the activity is captured now, so adapters built in success use
     * the activity from when the request started.
     */
    private Callback<Shoutout[]> getShoutoutsCallback() {
        final FragmentActivity activity = getActivity();

        return new LanravoCallback<Shoutout[]>(activity) {
            @Override
            public void failure(LanravoError error) {
                // Failure only clears the flag and possibly the modal; the list keeps its last
                // contents.
                mRequestingShoutouts = false;
                if (!mRequestingProfile) {
                    hideProgressModal();
                }
            }

            @Override
            public void success(Shoutout[] shoutouts) {
                mRequestingShoutouts = false;

                // A reload from onShoutoutPicked can answer after the user update has popped this
                // screen; there is nothing left to show it on then.
                if (!isAdded()) {
                    return;
                }

                initCollectedShoutouts(shoutouts);

                // Shoutout items separated by divider items
                List items = new ArrayList<>();
                // For 3 shoutouts the list is S, D, S, D, S: n items plus n − 1 dividers, and
                // nothing at all for an empty array.
                for (int i = 0; i < shoutouts.length; i++) {
                    if (i > 0) {
                        items.add(new ShoutoutDividerItem());
                    }

                    ShoutoutItem mi = new ShoutoutItem(shoutouts[i]);
                    items.add(mi);
                }

                // A first load sets the adapter and waits for the profile before hiding the modal;
                // a reload, or a list restored in onCreateView, swaps in a new adapter and hides
                // the modal at once.
                if (getAdapter() == null) {
                    setAdapter(new ShoutoutAdapter(activity, items, ShoutoutsFragment.this));
                    if (!mRequestingProfile) {
                        hideProgressModal();
                    }
                } else {
                    swapAdapter(new ShoutoutAdapter(activity, items, ShoutoutsFragment.this));
                    hideProgressModal();
                }
            }
        };
    }

    /**
     * A successful activation goes on to onShoutoutPicked.
     */
    private Callback<Shoutout> getUpdateUserShoutoutCallback() {
        return new LanravoCallback<Shoutout>(getActivity()) {
            @Override
            public void failure(LanravoError error) {

            }

            @Override
            public void success(Shoutout shoutout) {
                onShoutoutPicked(shoutout);
            }
        };
    }

    /**
     * Counts only the leading run of owned shoutouts and stops at the first unowned one: owned,
     * owned, unowned, owned gives 2 of 4. The total is the array length.
     */
    private void initCollectedShoutouts(Shoutout[] shoutouts) {
        int x = 0;

        for (Shoutout shoutout : shoutouts) {
            if (shoutout.isOwned()) {
                x++;
            } else {
                break;
            }
        }

        TextView collectedTv = (TextView) byId(mRootView, R.id.skz_shoutout_collected);
        collectedTv.setText(getString(R.string.skz_shoutout_collected, x, shoutouts.length));
    }

    /**
     * Fills the header from mProfile; mRootView must already be inflated.
     */
    private void initProfile() {
        TextView usernameTv = (TextView) byId(mRootView, R.id.skz_shoutout_username);
        usernameTv.setText(mProfile.getUsername());

        ImageView avatarIv = (ImageView) byId(mRootView, R.id.skz_shoutout_avatar);
        Picasso.get()
                .load(mProfile.getAvatarUrl())
                .fit()
                .into(avatarIv);

        TextView joinedTv = (TextView) byId(mRootView, R.id.skz_shoutout_joined);
        // Short numeric month/day/two-digit-year pattern, formatted with the device locale.
        DateFormat formatter = new SimpleDateFormat("M/d/yy", Locale.getDefault());
        joinedTv.setText(getString(R.string.skz_profile_joined, formatter.format(mProfile.getJoinedDate())));

        mTaunt = (TextView) byId(mRootView, R.id.skz_shoutout_taunt_text);
        mTaunt.setText(mProfile.getShoutout());
    }

    public static ShoutoutsFragment newInstance() {
        return new ShoutoutsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each flag is raised before its request so whichever callback answers first sees the
        // other still pending and leaves the modal up. Both calls need mUser and mUserApi from
        // onAttach.
        mRequestingProfile = true;
        mUserApi.getUserProfile(mUser.getId(), mProfileCallback);

        mRequestingShoutouts = true;
        mUserApi.getShoutouts(mUser.getId(), getShoutoutsCallback());

        showProgressModal();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Needed by onActivityCreated and the click handlers; mUser is later replaced by onResume
        // and onShoutoutPicked.
        mUser = LanravoUserPreferences.instance(activity).getUser();
        mUserApi = LanravoApplicationDelegate.getApiClient().user();
    }

    @Override
    public boolean onBackPressed() {
        // True while onShoutoutPicked waits for its user update, false otherwise.
        return mIsBusy;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_shoutouts, container, false);

        ImageView backgroundIv = (ImageView) byId(mRootView, R.id.skz_shoutouts_bg);
        Picasso.get()
                .load(R.drawable.bg_app)
                .fit()
                .into(backgroundIv);

        setRecyclerView(byId(mRootView, R.id.shoutout_list));
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));

        // With saved state the adapter is rebuilt from the bundle, so the first shoutout callback
        // takes the swap path.
        if (savedInstanceState != null) {
            setAdapter(new ShoutoutAdapter(getActivity(), savedInstanceState, this));
        }

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes mUser, whose balance onShoutoutClicked compares prices against; on failure the
        // older user stays in place.
        mUserApi.getUser(new Callback<User>() {
            @Override
            public void failure(RetrofitError e) {
                ContraUtils.log("Shoutouts:", "d", "updating the user endpoint failed.");
            }

            @Override
            public void success(User aUser, Response anotherResponse) {
                mUser= aUser;
            }
        });
    }

    @Override
    public void onShoutoutClicked(final Shoutout aShoutout) {
        // Checks connectivity first; online there are three branches: owned activates, a price
        // above the balance shows an alert, and anything else opens the purchase dialog.
        if(Device.getNetworkConnectionState(getActivity().getApplicationContext()))
        {
            if (aShoutout.isOwned()) {
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("PROFILE_CHANGE_SHOUTOUT");
                mUserApi.updateUserShoutout(mUser.getId(), aShoutout.getId(), Shoutout.createActivateShoutOut(), getUpdateUserShoutoutCallback());
            } else if (aShoutout.getPrice().intValue() > mUser.getZBalance()) {
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("PROFILE_PURCHASE_SHOUTOUT_START");
                GeneralAlertDialog.newInstance(getString(R.string.skz_shoutout_not_enough_z), getString(R.string.skz_shoutout_earn_more_z), getString(R.string.skz_sign_in_okay)).show(getFragmentManager(), GeneralAlertDialog.TAG);
            } else {
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("PROFILE_PURCHASE_SHOUTOUT_START");
                DialogFragment dialog = ShoutoutPurchaseDialog.newInstance(aShoutout);
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "shoutout_purchase_dialog");
            }
        }else
        {
            GeneralAlertDialog.NoticeDialogListener noConnectionListener= new GeneralAlertDialog.NoticeDialogListener()
            {
                @Override
                public void onDialogPositiveClick(DialogFragment dialog)
                {
                    // The retry runs this whole method again with the same shoutout, connection
                    // check included.
                    onShoutoutClicked(aShoutout);
                }

                @Override
                public void onDialogNegativeClick(DialogFragment dialog)
                {
                }
            };

            DialogFragment dialog= GeneralAlertDialog.newInstance(getString(R.string.skz_connection_problem), getString(R.string.skz_no_internet_connection), null);

            // The listener is set through a static call on GeneralAlertDialog before the dialog is
            // shown.
            GeneralAlertDialog.setListener(noConnectionListener);
            dialog.show(getFragmentManager(), GeneralAlertDialog.TAG);
        }
    }

    @Override
    public void onShoutoutPicked(final Shoutout shoutout) {
        // Stays busy until the user update below answers, either way.
        mIsBusy = true;

        // The taunt text changes at once, ahead of any server reply.
        mTaunt.setText(shoutout.getText());
        showProgressModal();

        mRequestingShoutouts = true;
        // The list reload and the user patch run side by side, so the list callback may come back
        // before or after the pop below.
        mUserApi.getShoutouts(mUser.getId(), getShoutoutsCallback());

        LanravoModule.updateUser();

        // Sends an empty UserPatch and keeps the user the server returns.
        mUserApi.updateUser(mUser.getId(), new UserApi.UserPatch(), new Callback<User>() {
            @Override
            public void failure(RetrofitError e) {
                // On failure the screen stays and only the busy flag clears.
                mIsBusy = false;
            }

            @Override
            public void success(User user, Response response2) {
                mUser = user;
                // The list's reload may answer after the pop below, when it can no longer hide it.
                hideProgressModal();

                // getFragmentManager is null once the fragment is detached, and the pop is skipped
                // then.
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }

                LanravoModule.pushPlayerProfileOTA();

                mIsBusy = false;
            }
        });
    }
}
